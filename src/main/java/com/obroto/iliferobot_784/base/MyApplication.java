package com.obroto.iliferobot_784.base;

import android.app.Application;
import android.content.res.Resources;

import com.bradalin.cloudservice.AC;
import com.obroto.iliferobot_784.R;

/**
 * Starts the cloud SDK once for the app. Where the cloud is (mode, router address) and the app's
 * major domain are settings in res/values/cloud.xml.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        // Both init and the test-mode check read the mode from the same resource, so they always
        // agree.
        AC.init(this, res.getString(R.string.cloud_major_domain), res.getInteger(R.integer.cloud_major_domain_id),
                res.getInteger(R.integer.cloud_mode));
        // The router address is only set when cloud_mode is the SDK's test mode.
        if (res.getInteger(R.integer.cloud_mode) == AC.TEST_MODE) {
            AC.setRouterAddress(res.getString(R.string.cloud_router_address));
        }
    }
}
