// Stand-in for the realtek simple-config jar (README, "Stand-ins").
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import smartlink.standin.LoopbackLink;

/**
 * Stand-in for the realtek simple-config jar: the profile (SSID and password) goes to the robot
 * stand-in on loopback (smartlink.standin.LoopbackLink) for ProfileSendTimeMillis. The handler
 * gets message 1 when the robot answers and 0 at the end of the time. The send timing fields are
 * kept for the callers; the loopback link has its own.
 */
public class SCLibrary {
    public static int ProfileSendTimeMillis = 120000;
    public static int ProfileSendTimeIntervalMs = 100;
    public static int PacketSendTimeIntervalMs = 10;
    public static int EachPacketSendCounts = 1;

    public Handler TreadMsgHandler;

    private final LoopbackLink link = new LoopbackLink();
    private WifiManager wifiManager;
    private String ssid;
    private String password;

    public void rtk_sc_init() {
    }

    public void rtk_sc_exit() {
    }

    public void WifiInit(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public int WifiGetIpInt() {
        return wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
    }

    public void rtk_sc_reset() {
        ssid = null;
        password = null;
    }

    public void rtk_sc_set_default_pin(String pin) {
    }

    public void rtk_sc_set_pin(String pin) {
    }

    public void rtk_sc_set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public void rtk_sc_set_password(String password) {
        this.password = password;
    }

    public void rtk_sc_set_ip(int ip) {
    }

    public void rtk_sc_build_profile() {
    }

    public void rtk_sc_start() {
        link.start(ssid, password, ProfileSendTimeMillis, new LoopbackLink.Listener() {
            @Override
            public void onLinked(String ip, String mac) {
                notifyHandler(1);
            }

            @Override
            public void onTimeOut() {
                notifyHandler(0);
            }
        });
    }

    public void rtk_sc_stop() {
        link.stop();
    }

    private void notifyHandler(int what) {
        if (TreadMsgHandler != null) {
            TreadMsgHandler.sendEmptyMessage(what);
        }
    }
}
