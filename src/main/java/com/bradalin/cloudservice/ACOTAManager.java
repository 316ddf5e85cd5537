/*
 * Sends requests to the OTA service to check for, confirm and report device updates, and records
 * analytics events. checkUpdate validates its input and sends only the identifiers that are
 * present. It turns the reply into an ACOTAUpgradeInfo with its file list and tracks a CHECK event
 * on success and on error. confirmUpdate sends the chosen target version through a callback
 * wrapped with a CONFIRM event. otaMediaDone reports a finished update for a physical device. All
 * three require a non-empty service and a logged-in account before any request is sent.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAFileInfo;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ACOTAManager extends ACBaseManager implements ACOTAMgr {
    public ACOTAManager() {
        super(ACConfiguration.OTA_SERVICE_NAME, ACConfiguration.OTA_SERVICE_VERSION, true);
    }

    @Override
    public void checkUpdate(String service, final ACOTACheckInfo checkInfo, final PayloadCallback<ACOTAUpgradeInfo> callback) {
        // The error path records a CHECK event with the caller's version and no target, then
        // forwards; validation and login failures below go through it too.
        BaseCallback checkUpdateCallback = new BaseCallback() {
            @Override
            public void error(ACException e) {
                AC.sEventManager.track(new OTAEvent(OTAEvent.CHECK, checkInfo.getPhysicalDeviceId(), checkInfo.getDeviceId(), checkInfo.getVersion(), null));
                callback.error(e);
            }
        };
        if (service.length() <= 0) {
            checkUpdateCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            checkUpdateCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(service);
        req.setName("checkUpdate");
        // A device id of 0, a null physical id and a null version are left out; otaType, channel
        // and batch are always sent.
        if (checkInfo.getDeviceId() != 0) {
            req.put("deviceId", checkInfo.getDeviceId());
        }
        if (checkInfo.getPhysicalDeviceId() != null) {
            req.put("physicalDeviceId", checkInfo.getPhysicalDeviceId());
        }
        if (checkInfo.getVersion() != null) {
            req.put("version", checkInfo.getVersion());
        }
        req.put("otaType", checkInfo.getOtaType());
        req.put("channel", checkInfo.getChannel());
        req.put("batch",checkInfo.getBatch());
        sendReq(req, checkUpdateCallback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                int update = resp.getInt("update");
                // An update value of 0 means no update: the result is built with false and a
                // message, and the event has no target version.
                if (update == 0) {
                    AC.sEventManager.track(new OTAEvent(OTAEvent.CHECK, checkInfo.getPhysicalDeviceId(), checkInfo.getDeviceId(), checkInfo.getVersion(), null));
                    callback.success(new ACOTAUpgradeInfo(false, "you have not OTA update"));
                } else {
                    String from = resp.getString("currentVersion");
                    String to = resp.getString("targetVersion");
                    int status = resp.getInt("status");
                    int otaMode = resp.getInt("otaMode");
                    String upgradeLog = resp.getString("upgradeLog");
                    // A missing files list gives an empty list; each entry supplies name, type,
                    // checksum and download URL.
                    List<ACObject> fileObjects = resp.get("files");
                    List<ACOTAFileInfo> files = new ArrayList<>();
                    if (fileObjects != null) {
                        for (ACObject file : fileObjects) {
                            String fileName = file.getString("name");
                            String fileUrl = file.getString("downloadUrl");
                            int fileType = file.getInt("type");
                            int fileChecksum = file.getInt("checksum");
                            files.add(new ACOTAFileInfo(fileName, fileType, fileChecksum, fileUrl));
                        }
                    }
                    // Here the event takes its versions from the reply, not from the caller.
                    AC.sEventManager.track(new OTAEvent(OTAEvent.CHECK, checkInfo.getPhysicalDeviceId(), checkInfo.getDeviceId(), from, to));
                    callback.success(new ACOTAUpgradeInfo(from, to, otaMode, upgradeLog, status, files));
                }
            }
        });
    }

    @Override
    public void confirmUpdate(String service, long deviceId, String upgradeVersion, int otaType, VoidCallback callback) {
        // Wrapped first, so the validation and login errors below also go through the wrapper that
        // carries the CONFIRM event for this device and target.
        callback = new VoidEventCallback(new OTAEvent(OTAEvent.CONFIRM, null, deviceId, null, upgradeVersion), callback);
        // The version and the service must be non-empty and the device id must be positive.
        if (upgradeVersion.length() <= 0 || service.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(service);
        req.setName("confirmUpdate");
        req.put("deviceId", deviceId);
        req.put("targetVersion", upgradeVersion);
        req.put("otaType",otaType);
        sendReq(req, callback);
    }

    @Override
    public void otaMediaDone(String service, String phyId,String fromVer,String toVer, VoidCallback callback){
        // Only the target version, service and physical id are checked; the origin version is sent
        // as given, otaType is always 1, and no event is recorded.
        if (toVer.length() <= 0 || service.length() <= 0 || phyId.length() <=0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(service);
        req.setName("otaMediaDone");
        req.put("physicalDeviceId", phyId);
        req.put("currentVersion",fromVer);
        req.put("otaType",1);
        req.put("targetVersion",toVer);
        sendReq(req, callback);
    }

    private class OTAEvent extends ACEvent {
        private static final String CHECK = "check";
        private static final String CONFIRM = "confirm";

        private OTAEvent(String name, String physicalDeviceId, long deviceId, String from, String to) {
            // Always built with "apm_app_device_ota" and the given name; the physical id is stored
            // even when null.
            super("apm_app_device_ota", name, null);
            try {
                this.physicalDeviceId = physicalDeviceId;
                // A device id of 0 or less is not stored, and null versions are left out of the
                // data.
                if (deviceId > 0) {
                    this.deviceId = deviceId;
                }
                if (from != null) {
                    data.put("origin_version", from);
                }
                if (to != null) {
                    data.put("dest_version", to);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
