/*
 * Describes a device seen on the local network: its sub domain, address, LAN and security modes,
 * and link quality. Identity rests only on physicalDeviceId, so sets and maps keep one entry per
 * device even when its ip changes. setIp and setLinkQuality update that entry in place.
 */
package com.bradalin.service;

/**
 * A device found on the local network. Equal by physical device id.
 */
public class ACDeviceFind {
    private final long subDomainId;
    private String ip;
    private final String physicalDeviceId;
    private int lanMode;
    /**
     * -1 remains when the three-argument constructor is used; this value lies outside the
     * ACDeviceSecurityMode ordinals 0 to 2.
     */
    private int securityMode = -1;
    private int linkQuality;

    public ACDeviceFind(long subDomainId, String ip, String physicalDeviceId) {
        this.subDomainId = subDomainId;
        this.ip = ip;
        this.physicalDeviceId = physicalDeviceId;
    }

    public ACDeviceFind(long subDomainId, String ip, String physicalDeviceId, int lanMode, int securityMode) {
        this(subDomainId, ip, physicalDeviceId);
        this.lanMode = lanMode;
        this.securityMode = securityMode;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public int getLanMode() {
        return lanMode;
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public void setLinkQuality(int linkQuality) {
        this.linkQuality = linkQuality;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only physicalDeviceId and ignores ip and modes, which matches hashCode.
        return o instanceof ACDeviceFind && physicalDeviceId.equals(((ACDeviceFind) o).physicalDeviceId);
    }

    @Override
    public int hashCode() {
        return physicalDeviceId.hashCode();
    }
}
