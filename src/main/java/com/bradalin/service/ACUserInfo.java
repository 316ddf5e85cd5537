package com.bradalin.service;

/**
 * The signed-in user as login, register and resetPassword return it.
 */
public class ACUserInfo {
    private final long userId;
    private final String name;

    /**
     * Both values are final and have no setters, so they are fixed once built.
     */
    public ACUserInfo(long userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
