/*
 * Holds the inputs of an OTA check. The device id and OTA type are fixed at construction. Physical
 * id, version, channel and batch have getters but no setters, so in an object built by the
 * constructor they read null or 0.
 */
package com.bradalin.service;

/**
 * What an OTA check asks about: a device and the OTA type (1 system, 2 MCU).
 */
public class ACOTACheckInfo {
    private final long deviceId;
    /**
     * A plain int: the class comment names 1 and 2, and nothing here rejects other values.
     */
    private final int otaType;
    private String physicalDeviceId;
    private String version;
    private int channel;
    private String batch;

    public ACOTACheckInfo(long deviceId, int otaType) {
        this.deviceId = deviceId;
        this.otaType = otaType;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public int getOtaType() {
        return otaType;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getVersion() {
        return version;
    }

    public int getChannel() {
        return channel;
    }

    public String getBatch() {
        return batch;
    }
}
