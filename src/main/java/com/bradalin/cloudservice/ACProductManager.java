package com.bradalin.cloudservice;

import com.bradalin.service.ACProductMgr;

/**
 * Product information (no call of it is used).
 */
class ACProductManager implements ACProductMgr {
}
