/*
 * Carries a message code with its byte content, a description and a security mode, for messages
 * sent to or received from a device.
 */
package com.bradalin.service;

/**
 * A message to or from a device: a code and its binary content.
 */
public class ACDeviceMsg {
    private int code;
    private byte[] content;
    private String description;
    /**
     * Starts unencrypted, and with no setter here, messages built by these constructors stay
     * NO_ENCRYPTED.
     */
    private ACDeviceSecurityMode securityMode = ACDeviceSecurityMode.NO_ENCRYPTED;

    public ACDeviceMsg() {
    }

    public ACDeviceMsg(int code, byte[] content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show in the message.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public ACDeviceSecurityMode getSecurityMode() {
        return securityMode;
    }
}
