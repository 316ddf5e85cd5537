/*
 * Creates chip-specific Wi-Fi provisioning activators from a mode number and runs the shared
 * linking flows around them. The AbleLink flows start local discovery first and then the
 * subclass's startSmartConfig broadcast, and they report the found device to the caller's callback
 * as an ACDeviceBind. The AP flow instead passes the credentials through setWifiToAP, waits on a
 * separate thread for the phone to rejoin the target network, and then discovers the device. Each
 * flow tracks begin and find analytics events with the password masked. The isAbleLink flag and
 * the scan held in ableFind are per-instance state that stopAbleLink and stopSmartConfig reset.
 */
package com.bradalin.cloudservice;

import com.bradalin.activator.AI6060HActivator;
import com.bradalin.activator.BLActivator;
import com.bradalin.activator.ESP8266Activator;
import com.bradalin.activator.HFActivator;
import com.bradalin.activator.HFV3Activator;
import com.bradalin.activator.HFV8Activator;
import com.bradalin.activator.MXActivator;
import com.bradalin.activator.QCLTLinkActivator;
import com.bradalin.activator.QCSnifferActivator;
import com.bradalin.activator.RealtekActivator;
import com.bradalin.activator.XLWActivator;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACWifiInfo;
import com.bradalin.service.Receiver;
import com.bradalin.utils.NetworkUtils;

import java.util.List;

import org.json.JSONException;

/**
 * Subclasses supply only startSmartConfig; every other step works through AC's shared context,
 * local device manager and event manager.
 */
public abstract class ACDeviceActivator {

    public static final String TAG = "ACDeviceActivator";
    /**
     * These are the mode codes of accepts; any other value, such as 0, 5 or 14, has no case and
     * makes of return null.
     */
    public static final int AP = -2;
    public static final int HF = 1;
    public static final int MX = 2;
    public static final int MX_LEGACY = 3;
    public static final int QCSNIFFER = 4;
    public static final int ESP8266 = 9;
    public static final int REALTEK = 10;
    public static final int AI6060H = 11;
    public static final int MILL = 12;
    public static final int BL = 13;
    public static final int QCLTLINK = 15;
    public static final int HF_V3 = 16;
    public static final int HF_V8 = 17;

    /**
     * Returns a new activator on each call, and MILL maps to XLWActivator. The AP instance throws
     * from startSmartConfig, so both startAbleLink overloads throw on it after discovery has
     * started, which leaves startApLink and searchAvailableWifi as its linking paths.
     */
    public static ACDeviceActivator of(int mode) {
        ACDeviceActivator activator = null;
        switch (mode) {
            case AP:
                activator = new ACDeviceActivator() {
                    @Override
                    public void startSmartConfig(String SSID, String password, int timeout) {
                        throw new RuntimeException("ACDeviceActivator.AP does not support Ablelink");
                    }
                };
                break;
            case MX:
                activator = new MXActivator();
                break;
            case MX_LEGACY:
                activator = new MXLegacyActivator();
                break;
            case QCSNIFFER:
                activator = new QCSnifferActivator();
                break;
            case HF:
                activator = new HFActivator();
                break;
            case REALTEK:
                activator = new RealtekActivator();
                break;
            case AI6060H:
                activator = new AI6060HActivator();
                break;
            case MILL:
                activator = new XLWActivator();
                break;
            case BL:
                activator = new BLActivator();
                break;
            case ESP8266:
                activator = new ESP8266Activator();
                break;
            case QCLTLINK:
                activator = new QCLTLinkActivator();
                break;
            case HF_V3:
                activator = new HFV3Activator();
                break;
            case HF_V8:
                activator = new HFV8Activator();
                break;
        }
        return activator;
    }

    private AbleLinkingFind ableFind;
    /**
     * True from the start of either startAbleLink overload until stopSmartConfig runs; startApLink
     * never sets it.
     */
    private boolean isAbleLink = false;

    public String getSSID() {
        return NetworkUtils.getSSID(AC.context);
    }

    public String getBssid() {
        return NetworkUtils.getBSSID(AC.context);
    }

    public boolean isAbleLink() {
        return isAbleLink;
    }

    /**
     * Discovery is started before the broadcast, so a device that answers while startSmartConfig
     * runs can already be caught. Any device that findLinkingDevice reports is accepted without an
     * id check, unlike the overload below. BeginLinkEvent is tracked only after startSmartConfig
     * returns, so a subclass that throws leaves no begin event.
     */
    public void startAbleLink(final String SSID, final String password, int timeout, final PayloadCallback<ACDeviceBind> callback) {
        isAbleLink = true;
        AC.deviceLocalManager.findLinkingDevice(timeout, 500, new PayloadCallback<ACDeviceFind>() {
            @Override
            public void success(final ACDeviceFind acDeviceFind) {
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                callback.success(new ACDeviceBind(acDeviceFind.getSubDomainId(), acDeviceFind.getPhysicalDeviceId()));
            }

            @Override
            public void error(ACException e) {
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                callback.error(e);
            }
        });
        startSmartConfig(SSID, password, timeout);
        AC.sEventManager.track(new BeginLinkEvent(SSID, password));
    }

    /**
     * Devices whose physical id differs from physicalDeviceId are ignored and the scan keeps
     * running until it times out. physicalDeviceId must be non-null, because equals is called on
     * it.
     */
    public void startAbleLink(final String SSID, final String password,final String physicalDeviceId, int timeout, final PayloadCallback<ACDeviceBind> callback) {
        isAbleLink = true;
        // Each call replaces ableFind, so stopFind and stopAbleLink cancel only the most recent
        // scan.
        ableFind = new AbleLinkingFind(timeout, 500, new Receiver<ACDeviceFind>() {
            @Override
            public void onReceive(ACDeviceFind localDevice) {
                if(physicalDeviceId.equals(localDevice.getPhysicalDeviceId())){
                    stopFind();
                    AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                    callback.success(new ACDeviceBind(localDevice.getSubDomainId(), localDevice.getPhysicalDeviceId()));
                }
            }
        });
        ableFind.execute(new VoidCallback() {
            @Override
            public void success() {
                // The scan was cancelled: by a match, already reported, or by stopAbleLink. A
                // scan that ends without a match reports its timeout through error.
                stopFind();
            }

            @Override
            public void error(ACException e) {
                stopFind();
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                callback.error(e);
            }
        });
        startSmartConfig(SSID, password, timeout);
        AC.sEventManager.track(new BeginLinkEvent(SSID, password));
    }
     /**
      * timeout is in milliseconds, because the wait loop subtracts 1000 for each one-second sleep.
      * linkCallback may be null and hears only whether the setWifiToAP hand-off worked; callback
      * gets the bound device or any error, including one from that hand-off.
      */
     public void startApLink(final String SSID, final String password, final int timeout, final PayloadCallback<Boolean> linkCallback,final PayloadCallback<ACDeviceBind> callback) {
         // Runs on its own thread because it blocks in Thread.sleep while waiting for the network
         // change.
         Runnable findLinkTask = new Runnable() {
             @Override
             public void run() {
                 // Example: with timeout 60000 and the phone back on SSID at the eleventh check,
                 // ten sleeps leave countDown at 50000, and discovery gets those 50000. The extra
                 // 3000 wait after rejoining is not deducted. A timeout of 0 or less reports
                 // TIMEOUT without any check.
                 int countDown = timeout;
                 // wait until the phone has switched back to the target network
                 while (countDown > 0) {
                     if (!SSID.equals(getSSID())) {
                         try {
                             Thread.sleep(1000);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                         countDown -= 1000;
                     } else {
                         try {
                             Thread.sleep(3000);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                         break;
                     }
                 }
                 if (countDown<=0){
                     callback.error(new ACException(ACException.TIMEOUT, "timeout"));
                 }else {
                     AC.deviceLocalManager.findLinkingDevice(countDown, 500, new PayloadCallback<ACDeviceFind>() {
                         @Override
                         public void success(final ACDeviceFind acDeviceFind) {
                             AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                             callback.success(new ACDeviceBind(acDeviceFind.getSubDomainId(), acDeviceFind.getPhysicalDeviceId()));
                         }

                         @Override
                         public void error(ACException e) {
                             AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                             callback.error(e);
                         }
                     });
                 }
             }
         };
        // The wait thread and the begin event start only after the hand-off succeeds; on failure
        // both callbacks get the same exception.
        AC.deviceLocalManager.setWifiToAP(SSID, password, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new VoidCallback() {
            @Override
            public void success() {
                if (linkCallback != null) {
                    linkCallback.success(true);
                }
                new Thread(findLinkTask).start();
                AC.sEventManager.track(new BeginLinkEvent(SSID, password));
            }

            @Override
            public void error(ACException e) {
                if (linkCallback != null) {
                    linkCallback.error(e);
                }
                callback.error(e);
            }
        });
    }

    public void searchAvailableWifi(int timeout, PayloadCallback<List<ACWifiInfo>> callback) {
        AC.deviceLocalManager.getWifiFromAP(timeout, callback);
    }

    public abstract void startSmartConfig(String SSID, String password, int timeout);

    /**
     * Stops the shared local discovery, the scan started by the physicalDeviceId overload and the
     * smart config, which resets the AbleLink flag.
     */
    public void stopAbleLink() {
        AC.deviceLocalManager.stopFind();
        stopFind();
        stopSmartConfig();
    }
    /**
     * May be called before any scan or more than once; it does nothing while ableFind is null.
     */
    void stopFind() {
        if (ableFind != null) {
            ableFind.cancel();
        }
    }

    public void stopSmartConfig() {
        isAbleLink = false;
    }





    /**
     * count is 1 for a found device and 0 for a failure, which also carries the exception.
     */
    private class FindDeviceEvent extends ACEvent {
        private FindDeviceEvent(String SSID, String password, int count) {
            this(SSID, password, count, null);
        }

        private FindDeviceEvent(String SSID, String password, int count, ACException error) {
            super("apm_app_dist_network", "find", error);
            try {
                data.put("ssid", SSID);
                // only the first and last characters of the password are reported
                String maskedPassword = "";
                if (password != null&&password.length()!=0) {
                    // For "secret1" this gives "s******1", and a one-character password "x" gives
                    // "x******x".
                    maskedPassword = password.charAt(0) + "******" + password.charAt(password.length() - 1);
                }
                data.put("password", maskedPassword);
                data.put("count", count);

            } catch (JSONException e) {
                // The event is still tracked and keeps whatever fields were put before the
                // failure.
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same masking as FindDeviceEvent and is tracked with no error and no count.
     */
    private class BeginLinkEvent extends ACEvent {
        private BeginLinkEvent(String SSID, String password) {
            super("apm_app_dist_network", "begin", null);
            try {
                data.put("ssid", SSID);
                String maskedPassword = "";
                if (password != null&&password.length()!=0 ) {
                    maskedPassword = password.charAt(0) + "******" + password.charAt(password.length() - 1);
                }
                data.put("password", maskedPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
