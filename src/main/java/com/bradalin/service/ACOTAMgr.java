/*
 * Declares asynchronous OTA calls, each naming the target service. checkUpdate answers with an
 * ACOTAUpgradeInfo, and confirmUpdate and otaMediaDone only report success or failure.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Firmware update checks and confirmations.
 */
public interface ACOTAMgr {
    void checkUpdate(String service, ACOTACheckInfo checkInfo, PayloadCallback<ACOTAUpgradeInfo> callback);

    void confirmUpdate(String service, long deviceId, String upgradeVersion, int otaType, VoidCallback callback);

    void otaMediaDone(String service, String phyId, String fromVer, String toVer, VoidCallback callback);
}
