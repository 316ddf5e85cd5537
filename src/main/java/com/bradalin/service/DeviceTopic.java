package com.bradalin.service;

/**
 * The topics of one device: its properties, its online status and its warnings.
 */
public class DeviceTopic {
    /**
     * The key is the device id as decimal text. For example, deviceId 42 gives key "42", the same
     * form TopicData.getKey carries.
     */
    public static Topic property(String subDomain, long deviceId) {
        return new Topic(subDomain, "zc-property", String.valueOf(deviceId));
    }

    public static Topic status(String subDomain, long deviceId) {
        return new Topic(subDomain, "zc-status", String.valueOf(deviceId));
    }

    public static Topic warning(String subDomain, long deviceId) {
        return new Topic(subDomain, "zc-warning", String.valueOf(deviceId));
    }
}
