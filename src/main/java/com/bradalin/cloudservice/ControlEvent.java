package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceMsg;

import org.json.JSONException;

/**
 * A message sent to a device, over the LAN or the cloud.
 */
class ControlEvent extends ACEvent {
    ControlEvent(String path, String subDomain, String physicalDeviceId, ACDeviceMsg msg) {
        super("apm_app_device_control", path, null);
        this.subDomain = subDomain;
        this.physicalDeviceId = physicalDeviceId;
        try {
            // With no message, msg_code is null and org.json leaves the key out.
            data.put("msg_code", msg == null ? null : msg.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
