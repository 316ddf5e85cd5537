// Stand-in for the hiflying smart-link jar (README, "Stand-ins").
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import smartlink.standin.LoopbackLink;

/**
 * Stand-in for the hiflying smart-link jar's linker: sends the credentials to the robot stand-in
 * on loopback (smartlink.standin.LoopbackLink) for up to 60 s. The listener in place when the
 * robot answers gets onLinked and onCompleted; at the end of the time it gets onTimeOut.
 */
public class MulticastSmartLinker {
    private static final long TIMEOUT_MS = 60000;
    private static MulticastSmartLinker instance;

    private final LoopbackLink link = new LoopbackLink();
    private volatile OnSmartLinkListener listener;
    private int mixType;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    public void setMixType(int mixType) {
        this.mixType = mixType;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    public void start(Context context, String password, String ssid) {
        link.start(ssid, password, TIMEOUT_MS, new LoopbackLink.Listener() {
            @Override
            public void onLinked(String ip, String mac) {
                OnSmartLinkListener current = listener;
                if (current != null) {
                    current.onLinked(new SmartLinkedModule(ip, mac));
                    current.onCompleted();
                }
            }

            @Override
            public void onTimeOut() {
                OnSmartLinkListener current = listener;
                if (current != null) {
                    current.onTimeOut();
                }
            }
        });
    }

    public void stop() {
        link.stop();
    }
}
