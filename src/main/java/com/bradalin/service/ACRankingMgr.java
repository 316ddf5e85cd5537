package com.bradalin.service;

/**
 * Rankings.
 */
public interface ACRankingMgr {
}
