package com.bradalin.service;

/**
 * Device management.
 */
public interface ACDeviceMgr {
}
