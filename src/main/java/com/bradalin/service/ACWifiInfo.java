package com.bradalin.service;

/**
 * A Wi-Fi network a device in AP mode sees.
 */
public class ACWifiInfo {
    private final String ssid;
    private final int rssi;

    /**
     * Both values are fixed once built.
     */
    public ACWifiInfo(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }
}
