package com.bradalin.service;

/**
 * A cloud timer task that sends a message to the device.
 */
public class ACDeviceTask extends ACTask {
    private String tag;
    /**
     * The message the timer sends to the device when the task runs.
     */
    private ACDeviceMsg deviceMsg;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ACDeviceMsg getDeviceMsg() {
        return deviceMsg;
    }

    public void setDeviceMsg(ACDeviceMsg deviceMsg) {
        this.deviceMsg = deviceMsg;
    }
}
