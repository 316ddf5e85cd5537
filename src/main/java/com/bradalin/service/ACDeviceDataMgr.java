/*
 * Declares three parallel push channels per device: properties, online status and warnings. Each
 * channel has subscribe, unsubscribe, unsubscribe-all and a register/unregister pair for its
 * listener. Fast reporting and one-off fetches of history, current property and warning status sit
 * alongside them. Subscribing to a device and registering a receiver are separate calls; the
 * callbacks carry subDomain and deviceId so that one receiver can tell devices apart. Pushed and
 * fetched values arrive as strings.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import java.util.List;

/**
 * Device data: pushed properties, online status and warnings, and stored history.
 */
public interface ACDeviceDataMgr {
    /**
     * interval sets the report period while fast reporting is on; disableDeviceFastReport or
     * disableAllDeviceFastReport turns it off.
     */
    void enableDeviceFastReport(String subDomain, long deviceId, int interval, VoidCallback callback);

    void disableDeviceFastReport(String subDomain, long deviceId, VoidCallback callback);

    /**
     * Takes no callback, unlike the per-device calls, as do the other unsubscribe-all methods.
     */
    void disableAllDeviceFastReport();

    void subscribeProperty(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeProperty(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeAllProperty();

    void registerPropertyReceiver(PropertyReceiver receiver);

    void unregisterPropertyReceiver(PropertyReceiver receiver);

    void subscribeOnlineStatus(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeOnlineStatus(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeAllOnlineStatus();

    void registerOnlineStatusListener(OnlineStatusListener listener);

    void unregisterOnlineStatusListener(OnlineStatusListener listener);

    void subscribeWarning(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeWarning(String subDomain, long deviceId, VoidCallback callback);

    void unSubscribeAllWarning();

    void registerWarningReceiver(WarningReceiver receiver);

    void unregisterWarningReceiver(WarningReceiver receiver);

    /**
     * queryOption narrows which stored values come back, and each list element is one value as a
     * string.
     */
    void fetchHistoryProperty(String subDomain, long deviceId, QueryOption queryOption, PayloadCallback<List<String>> callback);

    void fetchCurrentProperty(String subDomain, long deviceId, PayloadCallback<String> callback);

    void fetchWarningStatus(String subDomain, long deviceId, PayloadCallback<String> callback);

    interface PropertyReceiver {
        void onPropertyReceive(String subDomain, long deviceId, String value);
    }

    interface OnlineStatusListener {
        /**
         * online carries the new state itself, not a change flag.
         */
        void onStatusChanged(String subDomain, long deviceId, boolean online);
    }

    interface WarningReceiver {
        void onWarningReceive(String subDomain, long deviceId, String value);
    }
}
