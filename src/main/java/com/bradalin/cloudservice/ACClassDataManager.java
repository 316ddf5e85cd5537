/*
 * Subscriptions to pushed class data; unSubscribeAll passes a null type, which matches every
 * subscribed topic.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACClassDataMgr;

/**
 * Subscriptions to pushed class data.
 */
class ACClassDataManager extends ACAbsDataManager implements ACClassDataMgr {
    @Override
    public void unSubscribeAll() {
        unSubscribeAllType(null);
    }
}
