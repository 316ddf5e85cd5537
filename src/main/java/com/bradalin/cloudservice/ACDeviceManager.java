package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceMgr;

/**
 * Device management (no call of it is used).
 */
class ACDeviceManager implements ACDeviceMgr {
}
