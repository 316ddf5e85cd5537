/*
 * Carries one bound device's identity fields, its key and its physical id as public fields with
 * matching getters, plus a status, attributes and profiles that setters fill in after
 * construction.
 */
package com.bradalin.service;

/**
 * A device bound to the user. Status: 0 offline, 1 online (cloud), 2 local only, 3 both.
 */
public class ACUserDevice {
    /**
     * Public and not final, so callers may change it directly, and the getter then returns the new
     * value.
     */
    public long deviceId;
    public long owner;
    public String name;
    public long subDomainId;
    public String subDomain;
    public String aesKey;
    public String physicalDeviceId;
    /**
     * Not set by the constructor, so it reads 0 until setStatus is called.
     */
    private int status;
    private ACObject attributes;
    private ACObject profiles;

    /**
     * Takes only the identity fields; status, attributes and profiles stay at 0 and null until
     * their setters run.
     */
    public ACUserDevice(long deviceId, long owner, String name, long subDomainId, String subDomain,
                        String aesKey, String physicalDeviceId) {
        this.deviceId = deviceId;
        this.owner = owner;
        this.name = name;
        this.subDomainId = subDomainId;
        this.subDomain = subDomain;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAttributes(ACObject attributes) {
        this.attributes = attributes;
    }

    public void setProfiles(ACObject profiles) {
        this.profiles = profiles;
    }
}
