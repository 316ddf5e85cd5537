package com.bradalin.service;

/**
 * How local messages to a device are encrypted; the ordinal is the mode a device announces.
 */
public enum ACDeviceSecurityMode {
    /**
     * The ordinal is what a device announces, so the constants must not be reordered and new ones
     * must not be inserted.
     */
    NO_ENCRYPTED,
    STATIC_ENCRYPTED,
    DYNAMIC_ENCRYPTED
}
