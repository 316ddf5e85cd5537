package com.bradalin.service;

/**
 * A device that joined the network during activation and can now be bound.
 */
public class ACDeviceBind {
    /**
     * Pairs the sub domain id with the physical id the device reported; both are fixed at
     * construction.
     */
    private final long subDomainId;
    private final String physicalDeviceId;

    public ACDeviceBind(long subDomainId, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }
}
