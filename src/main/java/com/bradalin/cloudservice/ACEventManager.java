// Stand-in for the vendor's analytics (README, "Stand-ins").
package com.bradalin.cloudservice;

import android.content.Context;

import com.bradalin.utils.LogUtil;

/**
 * Records the SDK's analytics events. The vendor's analytics service can't be had, so each event
 * is written to the log.
 */
class ACEventManager {
    private static final String TAG = "ACEventManager";

    /**
     * Nothing is kept from the context; every event only goes to the log.
     */
    ACEventManager(Context context) {
    }

    void track(ACEvent event) {
        LogUtil.d(TAG, event.toJson().toString());
    }
}
