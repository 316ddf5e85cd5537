/*
 * Holds, read-only, one user's link to a device: ids, user type, contact details, nickname and
 * profile, with no getters declared.
 */
package com.bradalin.service;

/**
 * A user bound to a device; userType 1 is the owner.
 */
public class ACDeviceUser {
    private final long userId;
    private final long deviceId;
    /**
     * Kept as a long, although the only value the class comment names is 1.
     */
    private final long userType;
    private final String phone;
    private final String email;
    private final String nickName;
    private final ACObject profile;

    public ACDeviceUser(long userId, long deviceId, long userType, String phone, String email,
                        String nickName, ACObject profile) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
        this.profile = profile;
    }
}
