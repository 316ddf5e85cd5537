/*
 * Reads the SSID and BSSID of the current Wi-Fi connection from WifiManager's connection info,
 * returning null when there is no WifiManager or no connection info.
 */
package com.bradalin.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi the phone is connected to.
 */
public class NetworkUtils {
    public static String getSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        // Android reports UTF-8 SSIDs inside double quotes; every quote character is removed.
        return info == null ? null : info.getSSID().replace("\"", "");
    }

    public static String getBSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
