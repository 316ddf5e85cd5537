package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * A query of a device's current data record.
 */
class FindQueryParameter extends ACMsg {
    FindQueryParameter(long deviceId) {
        // The device id is the only parameter of this query.
        put("deviceId", deviceId);
    }
}
