/*
 * Sends device data requests to the cloud and routes pushed device updates to the app. Fast-report
 * tasks resend a notifyFastReport request every 60 seconds on a main-looper Handler until they are
 * disabled or replaced. Topic subscriptions go through the inherited subscribe helpers, and the
 * socket manager delivers pushed TopicData to onReceive, which passes it to the single registered
 * property, status or warning receiver for its type. The fetch methods each send one request and
 * turn the Gson-parsed reply into strings for the callback. mHandler is created by the first
 * enableDeviceFastReport, and until then both disable methods do nothing.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.DeviceTopic;
import com.bradalin.service.QueryOption;
import com.bradalin.service.Receiver;
import com.bradalin.service.TopicData;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class ACDeviceDataManager extends ACAbsDataManager implements ACDeviceDataMgr, Receiver<TopicData> {
    /**
     * This is the data store service for the history and current-property queries; fast report and
     * fault status use zc-device-service instead.
     */
    private final String SERVICE = "zc-dstore";
    private final int SERVICE_VERSION = 1;
    /**
     * Sent as timespan in every fast-report request, and each task renews that request every 60
     * seconds.
     */
    static final int FAST_REPORT_DURATION = 180;
    /**
     * Main-looper handler that runs fast-report tasks and their renewals; run itself only builds
     * the request and hands it to the thread pool.
     */
    private Handler mHandler;
    /**
     * Tasks are equal by subDomain and deviceId, so the set holds one task per device; enabling the
     * same device again stops the earlier task and stores the new one.
     */
    private HashSet<NotifyFastReportTask> mNotifyTasks = new HashSet<>();
    private PropertyReceiver mPropertyReceiver;
    private OnlineStatusListener mOnlineStatusListener;
    private WarningReceiver mWarningReceiver;

    ACDeviceDataManager() {
        AC.sSocketManager.setDeviceDataReceiver(this);
    }

    /**
     * Replaces any task already running for the same subDomain and deviceId. remove comes before
     * add because HashSet.add keeps an existing equal element. Without it, the old stopped task
     * would stay in the set and the new one would run untracked. Example: enabling device 7 with
     * interval 5 and then 10 leaves only the interval 10 task running.
     */
    @Override
    public void enableDeviceFastReport(String subDomain, long deviceId, int interval, VoidCallback callback) {
        // Created lazily; the disable methods test it to see whether any task was ever enabled.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        NotifyFastReportTask notifyTask = new NotifyFastReportTask(subDomain, deviceId, interval, callback);
        for (NotifyFastReportTask task : mNotifyTasks) {
            if (task.equals(notifyTask)) {
                task.stop();
            }
        }
        mNotifyTasks.remove(notifyTask);
        mNotifyTasks.add(notifyTask);
        mHandler.post(notifyTask);
    }

    /**
     * Holds one renewing request per device; equality ignores interval and callback.
     */
    private class NotifyFastReportTask implements Runnable {
        public NotifyFastReportTask(String subDomain, long deviceId, int interval, VoidCallback callback) {
            this.subDomain = subDomain;
            this.deviceId = deviceId;
            this.interval = interval;
            this.callback = callback;
        }

        private final String subDomain;
        private final long deviceId;
        private final int interval;
        /**
         * Not final, because finish clears it after the first reply; callbackDelegate reads it on
         * every reply.
         */
        private VoidCallback callback;
        /**
         * Set by stop, so a request already in flight schedules no renewal.
         */
        private boolean stopped;

        /**
         * Ends the renewals when the task is disabled or replaced: pending posts are removed, and
         * a request already in flight schedules no other.
         */
        void stop() {
            stopped = true;
            mHandler.removeCallbacks(this);
        }

        /**
         * Only finish schedules the next run, so a renewal depends on a reply reaching it. Errors
         * are passed to callbackDelegate instead.
         */
        @Override
        public void run() {
            ACMsg msg = ACMsg.getACMsg(subDomain);
            msg.setName("notifyFastReport");
            msg.put("logicalId", deviceId);
            msg.put("interval", interval);
            msg.put("timespan", FAST_REPORT_DURATION);
            new ACServiceClient("zc-device-service", 1, ACConfiguration.getRouterAddr(), msg, callbackDelegate, new ACMsgListener() {
                @Override
                public void finish(ACMsg resp) {
                    // the caller is notified only once; later renewals run silently
                    callbackDelegate.success();
                    callback = null;
                    // Reading stopped here keeps a task that was stopped while its request was in
                    // flight from posting itself again.
                    if (mHandler != null && !stopped) {
                        mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(60));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Forwards to the current callback, so once it is cleared, errors from renewals are
         * dropped as well.
         */
        private final VoidCallback callbackDelegate = new VoidCallback() {
            @Override
            public void success() {
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void error(ACException error) {
                if (callback != null) {
                    callback.error(error);
                }
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NotifyFastReportTask that = (NotifyFastReportTask) o;
            return deviceId == that.deviceId && subDomain.equals(that.subDomain);
        }

        @Override
        public int hashCode() {
            // Matches equals: the subDomain hash is combined with deviceId folded from its two
            // 32-bit halves, the same way Long.hashCode folds it.
            int result = subDomain.hashCode();
            result = 31 * result + (int) (deviceId ^ (deviceId >>> 32));
            return result;
        }
    }

    /**
     * Before any enable, mHandler is null, so nothing is stopped and callback is not called.
     * Otherwise callback succeeds whether or not a task existed for that device.
     */
    @Override
    public void disableDeviceFastReport(String subDomain, long deviceId, VoidCallback callback) {
        if (mHandler != null) {
            NotifyFastReportTask toBeRemoved = null;
            for (NotifyFastReportTask task : mNotifyTasks) {
                if (task.subDomain.equals(subDomain) && task.deviceId == deviceId) {
                    toBeRemoved = task;
                    task.stop();
                    break;
                }
            }
            if (toBeRemoved != null) {
                mNotifyTasks.remove(toBeRemoved);
            }
            callback.success();
        }
    }

    @Override
    public void disableAllDeviceFastReport() {
        if (mHandler != null) {
            for (NotifyFastReportTask task : mNotifyTasks) {
                task.stop();
            }
            mNotifyTasks.clear();
        }
    }

    @Override
    public void subscribeProperty(String subDomain, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.property(subDomain, deviceId), callback);
    }

    @Override
    public void unSubscribeProperty(String subDomain, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.property(subDomain, deviceId), callback);
    }

    @Override
    public void unSubscribeAllProperty() {
        unSubscribeAllType("zc-property");
    }

    @Override
    public void registerPropertyReceiver(PropertyReceiver receiver) {
        mPropertyReceiver = receiver;
    }

    /**
     * Clears the receiver when it is the one passed, so a screen that stops after the next one
     * registered leaves that one in place.
     */
    @Override
    public void unregisterPropertyReceiver(PropertyReceiver receiver) {
        if (mPropertyReceiver == receiver) {
            mPropertyReceiver = null;
        }
    }

    @Override
    public void subscribeOnlineStatus(String subDomain, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.status(subDomain, deviceId), callback);
    }

    @Override
    public void unSubscribeOnlineStatus(String subDomain, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.status(subDomain, deviceId), callback);
    }

    @Override
    public void unSubscribeAllOnlineStatus() {
        unSubscribeAllType("zc-status");
    }

    @Override
    public void registerOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListener = listener;
    }

    @Override
    public void unregisterOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListener = null;
    }

    @Override
    public void subscribeWarning(String subDomain, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.warning(subDomain, deviceId), callback);
    }

    @Override
    public void unSubscribeWarning(String subDomain, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.warning(subDomain, deviceId),callback);
    }

    @Override
    public void unSubscribeAllWarning() {
        unSubscribeAllType("zc-warning");
    }

    @Override
    public void registerWarningReceiver(WarningReceiver receiver) {
        mWarningReceiver = receiver;
    }

    @Override
    public void unregisterWarningReceiver(WarningReceiver receiver) {
        mWarningReceiver = null;
    }

    @Override
    public void fetchHistoryProperty(final String subDomain, long deviceId, QueryOption queryOption, final PayloadCallback<List<String>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ScanQueryParameter queryParameter = new ScanQueryParameter(deviceId, queryOption);
        queryParameter.setContext(subDomain);
        queryParameter.setName("scanDeviceData");
        new ACServiceClient(SERVICE, SERVICE_VERSION, ACConfiguration.getRouterAddr(), queryParameter, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                Gson gson = new Gson();
                HistoryPropertyResult historyPropertyResult = gson.fromJson(new String(resp.getPayload()), HistoryPropertyResult.class);
                if(historyPropertyResult != null && historyPropertyResult.objects != null) {
                    List<String> records = new ArrayList<>();
                    for (JsonElement json : historyPropertyResult.objects) {
                        records.add(json.toString());
                    }
                    callback.success(records);
                } else {
                    callback.success(null);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void fetchCurrentProperty(final String subDomain, long deviceId, final PayloadCallback<String> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        FindQueryParameter queryParameter = new FindQueryParameter(deviceId);
        queryParameter.setContext(subDomain);
        queryParameter.setName("findDeviceData");
        new ACServiceClient(SERVICE, SERVICE_VERSION, ACConfiguration.getRouterAddr(), queryParameter, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                Gson gson = new Gson();
                CurrentPropertyResult currentPropertyResult = gson.fromJson(new String(resp.getPayload()), CurrentPropertyResult.class);
                // A reply with no object is reported as success(null).
                if(currentPropertyResult != null && currentPropertyResult.object != null) {
                    callback.success(currentPropertyResult.object.toString());
                } else {
                    callback.success(null);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void fetchWarningStatus(final String subDomain, long deviceId, final PayloadCallback<String> callback) {
        // These locals shadow the fields, so this request goes to zc-device-service rather than
        // the data store.
        final String SERVICE = "zc-device-service";
        final int SERVICE_VERSION = 1;
        ACMsg msg = ACMsg.getACMsg(subDomain);
        msg.setName("getDeviceFaultStatus");
        msg.put("logicalId", deviceId);

        new ACServiceClient(SERVICE, SERVICE_VERSION, ACConfiguration.getRouterAddr(), msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                Gson gson = new Gson();
                CurrentWarningResult warningResult = gson.fromJson(new String(resp.getPayload()), CurrentWarningResult.class);
                // Each entry must have a category string; a later entry with the same category
                // overwrites an earlier one, e.g. two "temp" faults keep only the last value.
                // An empty reply or one without a fault list gives an empty object.
                JsonArray jsonArray = warningResult == null || warningResult.faultStatus == null ? new JsonArray() : warningResult.faultStatus;
                // flatten the fault list into a category -> value object
                JsonObject object = new JsonObject();
                for (JsonElement json : jsonArray) {
                    // Example: [{"category":"temp","value":1},{"category":"fan","value":0}]
                    // becomes {"temp":1,"fan":0}. An entry that is not a JSON object makes
                    // getAsJsonObject throw.
                    JsonObject jsonObject = json.getAsJsonObject();
                    String key = jsonObject.get("category").getAsString();
                    JsonElement value = jsonObject.get("value");
                    object.add(key, value);
                }
                callback.success(gson.toJson(object));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReceive(TopicData deviceData) {
        String subDomain = deviceData.getSubDomain();
        Long deviceId = Long.valueOf(deviceData.getKey());
        String value = deviceData.getValue();
        switch (deviceData.getType()) {
            case "zc-property":
                if (mPropertyReceiver != null) {
                    mPropertyReceiver.onPropertyReceive(subDomain, deviceId, value);
                }
                break;
            case "zc-status":
                if (mOnlineStatusListener != null) {
                    // A status value that is not a JSON object, or that lacks online, is dropped
                    // without notifying the listener.
                    JsonElement element = new Gson().fromJson(value, JsonElement.class);
                    if(element.isJsonObject() && element.getAsJsonObject().has("online")) {
                        boolean isOnline = element.getAsJsonObject().get("online").getAsBoolean();
                        mOnlineStatusListener.onStatusChanged(subDomain, deviceId, isOnline);
                    }
                }
                break;
            case "zc-warning": {
                if(mWarningReceiver != null) {
                    Gson gson = new Gson();
                    JsonObject original = gson.fromJson(value, JsonObject.class);
                    JsonObject replacement = new JsonObject();
                    for (Map.Entry<String, JsonElement> entry : original.entrySet()) {
                        // Every "_faults_" substring is removed from the keys, so "_faults_temp"
                        // becomes "temp".
                        replacement.add(entry.getKey().replace("_faults_", ""), entry.getValue());
                    }
                    mWarningReceiver.onWarningReceive(subDomain, deviceId, gson.toJson(replacement));
                }
            }
            break;
        }
    }

    /**
     * Gson fills these fields by name from the reply JSON; a missing field stays null, which the
     * fetch methods check for.
     */
    private static class HistoryPropertyResult {
        JsonElement[] objects;
    }

    private static class CurrentPropertyResult {
        JsonElement object;
    }

    private static class CurrentWarningResult {
        JsonArray faultStatus;
    }

}
