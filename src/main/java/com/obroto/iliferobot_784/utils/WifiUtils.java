/*
 * Reads the phone's Wi-Fi state from system services. isWifiConnected requires a connected active
 * network of Wi-Fi type, and getSsid reads the SSID through the application context, turning a
 * missing manager, missing info or unknown SSID into an empty string.
 */
package com.obroto.iliferobot_784.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi connection.
 */
public class WifiUtils {
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The SSID without quotes, or an empty string when it can't be read.
     */
    public static String getSsid(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // Removes every double quote, so a reported "home" in quotes becomes home; quotes inside
        // the name go too.
        return info.getSSID().replace("\"", "");
    }
}
