package com.bradalin.service;

/**
 * Product information.
 */
public interface ACProductMgr {
}
