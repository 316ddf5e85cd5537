package com.bradalin.cloudservice;

import com.bradalin.service.ACDataMgr;

/**
 * Custom data of the application (no call of it is used).
 */
class ACDataManager implements ACDataMgr {
}
