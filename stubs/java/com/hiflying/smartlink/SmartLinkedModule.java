// Stand-in for the hiflying smart-link jar (README, "Stand-ins").
package com.hiflying.smartlink;

/**
 * Stand-in for the hiflying smart-link jar's linked module: the address and MAC of a module
 * that joined the Wi-Fi.
 */
public class SmartLinkedModule {
    private final String ip;
    private final String mac;

    public SmartLinkedModule(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
