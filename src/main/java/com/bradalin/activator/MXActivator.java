/*
 * Provisions through the EasyLink library. The constructor builds one EasyLinkAPI from AC.context,
 * so AC.init must have run first. startSmartConfig starts FTC with the ssid and password and logs
 * the device ip and JSON reply when it finishes. stopSmartConfig runs the base stop and then
 * stopEasyLink.
 */
package com.bradalin.activator;

import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;

public class MXActivator extends ACDeviceActivator {

    private EasyLinkAPI easyLinkAPI;

    public MXActivator() {
        easyLinkAPI = new EasyLinkAPI(AC.context);
    }

    @Override
    public void startSmartConfig(String ssid, String password, int timeout_ms) {
        easyLinkAPI.startFTC(ssid, password, new FTCListener() {
            @Override
            public void isSmallMTU(int MTU) {

            }

            @Override
            public void onFTCfinished(String ip, String jsonString) {
                Log.d(TAG, ip + " " + jsonString);
            }
        });
    }

    @Override
    public void stopSmartConfig() {
        super.stopSmartConfig();
        easyLinkAPI.stopEasyLink();
    }
}
