/*
 * Starts smart-link provisioning through the multicast smart linker with mix type 1, sending the
 * ssid and password using AC.context. startSmartConfig posts the work to the main looper and
 * returns at once. The posted task takes the linker from getInstance, starts it, and then attaches
 * a listener that only logs linked modules, completion and time-out. stopSmartConfig runs the base
 * stop and, once a start has run, detaches the listener and stops the linker.
 */
package com.bradalin.activator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

public class HFV3Activator extends ACDeviceActivator {

    /**
     * Null until the posted task first runs, so a stop called before then only runs the base stop.
     */
    private MulticastSmartLinker smartLinker;

    @Override
    public void startSmartConfig(String ssid, String password, int timeout_ms) {
        // Because the work is posted, startSmartConfig returns before the linker has started.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                try {
                    smartLinker = MulticastSmartLinker.getInstance();
                    smartLinker.setMixType(1);
                    smartLinker.start(AC.context, password, ssid);
                    smartLinker.setOnSmartLinkListener(new OnSmartLinkListener() {
                        @Override
                        public void onLinked(SmartLinkedModule smartLinkedModule) {
                            Log.d(TAG, "onLinked ip:" + smartLinkedModule.getIp() + ", MAC:" + smartLinkedModule.getMac());
                        }

                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "onCompleted");
                        }

                        @Override
                        public void onTimeOut() {
                            Log.d(TAG, "onTimeOut");
                        }
                    });
                } catch (Exception e) {
                    // Any failure in the task is printed and dropped, and the caller is not told.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stopSmartConfig() {
        super.stopSmartConfig();
        if (smartLinker != null) {
            smartLinker.setOnSmartLinkListener(null);
            smartLinker.stop();
        }
    }
}
