/*
 * Holds a pushed change read-only: the class name, the operation code and the changed data as an
 * ACObject, with no getters declared.
 */
package com.bradalin.service;

/**
 * A pushed change of a watched table.
 */
public class ACPushReceive {
    private final String className;
    private final int opType;
    private final ACObject payload;

    public ACPushReceive(String className, int opType, ACObject payload) {
        this.className = className;
        this.opType = opType;
        this.payload = payload;
    }
}
