package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;
import com.bradalin.service.QueryOption;

/**
 * A scan of a device's stored data records, within the option's window if one is given.
 */
class ScanQueryParameter extends ACMsg {
    ScanQueryParameter(long deviceId, QueryOption option) {
        put("deviceId", deviceId);
        // Without an option only the device id is sent; the window and limit always go together.
        if (option != null) {
            put("startTime", option.getStartTime());
            put("endTime", option.getEndTime());
            put("limit", option.getLimit());
        }
    }
}
