// Stand-in for the mxchip EasyLink jar (README, "Stand-ins").
package com.mxchip.easylink;

import android.content.Context;

import smartlink.standin.LoopbackLink;

/**
 * Stand-in for the mxchip EasyLink jar: sends the credentials to the robot stand-in on loopback
 * (smartlink.standin.LoopbackLink) until stopped; the robot's answer finishes FTC with its
 * address and {"mac": ...}.
 */
public class EasyLinkAPI {
    private final LoopbackLink link = new LoopbackLink();

    public EasyLinkAPI(Context context) {
    }

    public void startFTC(String ssid, String password, final FTCListener listener) {
        link.start(ssid, password, Long.MAX_VALUE / 2, new LoopbackLink.Listener() {
            @Override
            public void onLinked(String ip, String mac) {
                listener.onFTCfinished(ip, "{\"mac\":\"" + mac + "\"}");
            }

            @Override
            public void onTimeOut() {
            }
        });
    }

    public void stopEasyLink() {
        link.stop();
    }
}
