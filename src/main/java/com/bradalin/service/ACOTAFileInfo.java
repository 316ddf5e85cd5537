/*
 * Holds one firmware file's name, type, checksum and download URL, all final and set once by the
 * constructor, with no getters declared.
 */
package com.bradalin.service;

/**
 * One firmware file of an OTA update.
 */
public class ACOTAFileInfo {
    private final String name;
    private final int type;
    private final int checksum;
    private final String downloadUrl;

    public ACOTAFileInfo(String name, int type, int checksum, String downloadUrl) {
        this.name = name;
        this.type = type;
        this.checksum = checksum;
        this.downloadUrl = downloadUrl;
    }
}
