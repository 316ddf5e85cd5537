package com.bradalin.service;

/**
 * Custom data of the application.
 */
public interface ACDataMgr {
}
