/*
 * Drives simple-config provisioning through one SCLibrary per activator, with its native library
 * loaded when the class loads. The constructor initialises the library and registers a main-looper
 * handler for its messages. startSmartConfig initialises the library again after a previous stop,
 * then runs a background thread. That thread waits for a phone Wi-Fi IP and builds a profile from
 * ssid, password and that IP. It sends fast for up to 30 seconds, then slower until timeout_ms.
 * TimesupFlag_cfg is shared by that thread, the handler and stopSmartConfig, and setting it ends
 * the sending.
 */
package com.bradalin.activator;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.realtek.simpleconfiglib.SCLibrary;

public class RealtekActivator extends ACDeviceActivator {

    private SCLibrary SCLib;
    /**
     * Setting this to true ends both send loops. The thread sets it at timeout_ms, the handler
     * sets it in case 0, and stopSmartConfig sets it.
     */
    private volatile boolean TimesupFlag_cfg;
    /**
     * Set by stopSmartConfig, which shuts the library down; the next start initialises it again.
     */
    private boolean exited;

    static {
        // Runs once when the class loads, before any constructor touches SCLib.
        System.loadLibrary("simpleconfiglib");
    }

    public RealtekActivator() {
        SCLib = new SCLibrary();
        // Runs only here and in startSmartConfig after an exit, because rtk_sc_exit in
        // stopSmartConfig undoes it.
        SCLib.rtk_sc_init();
        SCLib.WifiInit(AC.context);
        // The handler runs on the main looper while the config thread reads TimesupFlag_cfg, so
        // the flag is volatile.
        SCLib.TreadMsgHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Both -1 and 0 stop sending, but only 0 sets the flag, so after -1 the config
                    // thread keeps waiting until its own time limit.
                    case -1:
                        SCLib.rtk_sc_stop();
                        break;
                    case 0:
                        /*config time out*/
                        SCLib.rtk_sc_stop();
                        TimesupFlag_cfg = true;
                        break;
                    case 1:
                        Log.d(TAG, "DiscoverACK");
                        break;
                    case 3:
                        Log.d(TAG, "Del Profile ACK");
                        break;
                    case 4:
                        Log.d(TAG, "Rename Device ACK");
                        break;
                    case -2:
                        Log.d(TAG, "Discovery timeout.");
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void startSmartConfig(final String ssid, final String password, final int timeout_ms) {
        if (exited) {
            SCLib.rtk_sc_init();
            SCLib.WifiInit(AC.context);
            exited = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls WifiGetIpInt up to 200 more times with no pause. If every call returns 0,
                // the thread ends without building or sending anything.
                int connect_count = 200;
                int wifiIP = SCLib.WifiGetIpInt();
                while ((connect_count-- > 0) && (wifiIP == 0)) {
                    wifiIP = SCLib.WifiGetIpInt();
                }
                if (wifiIP != 0) {
                    SCLib.rtk_sc_reset();
                    SCLib.rtk_sc_set_default_pin("");
                    /*Profile configuration*/
                    SCLib.rtk_sc_set_pin(null);
                    SCLib.rtk_sc_set_ssid(ssid);
                    SCLib.rtk_sc_set_password(password);
                    SCLib.rtk_sc_set_ip(wifiIP);
                    SCLib.rtk_sc_build_profile();
                    // These are static SCLibrary settings, so they apply to every instance. Each
                    // start resets them to the fast-phase values, and exception_action below may
                    // override them.
                    SCLibrary.ProfileSendTimeMillis = 120000;
                    SCLibrary.ProfileSendTimeIntervalMs = 50;
                    SCLibrary.PacketSendTimeIntervalMs = 0;
                    SCLibrary.EachPacketSendCounts = 1;

                    // Cleared before starting, so a flag left true by an earlier stop or timeout
                    // does not end this run at once.
                    TimesupFlag_cfg = false;
                    /*Configuration*/
                    exception_action();
                    // By here exception_action has already replaced the defaults above wherever
                    // the device model or link speed matched, so it must stay between them and the
                    // start.
                    SCLib.rtk_sc_start();
                    // Fast phase with one check per second. With timeout_ms 20000, the flag is set
                    // at 20000 ms and the loop ends. With 60000, the flag is still false at 30000
                    // ms, so the loop breaks into the slow phase.
                    int elapsed_time = 0;
                    while (!TimesupFlag_cfg) {
                        try {
                            Thread.sleep(1000);
                            elapsed_time += 1000;
                            if (elapsed_time >= timeout_ms) {
                                TimesupFlag_cfg = true;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt leaves the loop with the flag as it stands, and if the
                            // flag is false the slow phase still runs.
                            break;
                        }
                        if ((elapsed_time >= 30000) && (!TimesupFlag_cfg)) {
                            break;
                        }
                    }
                    // The slow phase counts whole seconds in elapsed_time, not milliseconds.
                    elapsed_time = 0;
                    if (!TimesupFlag_cfg) {
                        /*slower sending for the remaining time*/
                        SCLibrary.ProfileSendTimeIntervalMs = 200;
                        SCLibrary.PacketSendTimeIntervalMs = 10;
                        SCLibrary.EachPacketSendCounts = 1;
                        while (true) {
                            try {
                                Thread.sleep(1000);
                                elapsed_time++;
                            } catch (InterruptedException e) {
                                break;
                            }
                            // stopSmartConfig has already stopped the library
                            if (TimesupFlag_cfg) {
                                return;
                            }
                            // Counts the seconds left after the fast phase. For timeout_ms 60000
                            // that is 30, and the loop breaks once elapsed_time reaches 31, about
                            // 31 more seconds.
                            int timeout = (timeout_ms - 30000) / 1000;
                            if (timeout - elapsed_time < 0) {
                                break;
                            }
                        }
                        // Reached on the slow-phase timeout or an interrupt. A stop from
                        // stopSmartConfig makes the loop return above instead, since that method
                        // has already stopped the library.
                        SCLib.rtk_sc_stop();
                        return;
                    } else {
                        // The flag was set during the fast phase, by timeout_ms, the handler or
                        // stopSmartConfig, and no further stop call is made here.
                        return;
                    }
                } else {
                    // No Wi-Fi IP was found, so nothing was started.
                    return;
                }
            }
        }).start();
    }

    /**
     * Sets the packet interval for some Samsung, Xiaomi and Sony models by manufacturer and model
     * string. Then, when the current link speed is above 78, it sets both intervals whatever the
     * model, overriding any model-specific value.
     */
    private void exception_action() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            if (Build.MODEL.equalsIgnoreCase("G9008")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (Build.MODEL.contains("SM-G9208")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (Build.MODEL.contains("N900")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            } else if (Build.MODEL.contains("SM-N910U")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            if (Build.MODEL.equalsIgnoreCase("MI 4W")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
            if (Build.MODEL.indexOf("Xperia") > 0) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }

        // Reads the Wi-Fi service through AC.context, so AC.init must have run.
        WifiManager manager = (WifiManager) AC.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = manager.getConnectionInfo();
        if (wifiinfo.getLinkSpeed() > 78) {
            /*802.11n*/
            SCLibrary.ProfileSendTimeIntervalMs = 100;
            SCLibrary.PacketSendTimeIntervalMs = 15;
        }

    }

    @Override
    public void stopSmartConfig() {
        super.stopSmartConfig();
        // ends the config thread's wait
        TimesupFlag_cfg = true;
        SCLib.rtk_sc_stop();
        // After exit the shared SCLib is shut down until the next start initialises it again.
        SCLib.rtk_sc_exit();
        exited = true;
    }
}
