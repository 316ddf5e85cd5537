package com.bradalin.service;

/**
 * Data pushed on a topic: its type, key (the device id) and value (JSON), read with Gson.
 */
public class TopicData {
    /**
     * Gson fills these fields from the pushed JSON.
     */
    private String type;
    private String key;
    private String value;
    private String subDomain;

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getSubDomain() {
        return subDomain;
    }

    /**
     * This is the only setter; the other fields come only from the parsed JSON.
     */
    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }
}
