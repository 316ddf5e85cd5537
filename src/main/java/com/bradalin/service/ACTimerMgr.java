package com.bradalin.service;

/**
 * The former timer tasks; use ACDeviceTimerMgr or ACUserTimerMgr.
 */
public interface ACTimerMgr {
}
