/*
 * Static entry point of the SDK. init stores the application context, domain name and id, phone
 * id, and the mode and region settings; the service calls and the activators read AC.context, so
 * it must run before them. Service calls wrap the caller's callback in an event-reporting
 * PayloadEventCallback and validate the input. They then pick the local socket address or the
 * router address and run an ACServiceClient on AsyncTask's thread pool. Local device calls go to
 * one shared ACDeviceLocalManager. Most manager accessors create their manager on first use and
 * keep it, while the timer accessors build a new one on each call.
 */
package com.bradalin.cloudservice;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACClassDataMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACDataMgr;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceTimerMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedbackMgr;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACProductMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACRankingMgr;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACUserTimerMgr;
import com.bradalin.service.ACWeatherMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class AC {

    public static final int ONLY_LOCAL = 1;
    public static final int ONLY_CLOUD = 2;
    public static final int LOCAL_FIRST = 3;
    public static final int CLOUD_FIRST = 4;

    /**
     * Device Activation Modes
     */
    public static final int DEVICE_AP = -2;

    /**
     * Passed by init to ACConfiguration.setMode; the shorter init overloads use PRODUCTION_MODE.
     */
    public static final int PRODUCTION_MODE = 1;
    public static final int TEST_MODE = 0;

    /**
     * Region codes for init and setRegional, forwarded unchanged to ACConfiguration.setRegional.
     */
    public static final int REGIONAL_CHINA = 0;
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;
    public static final int REGIONAL_EAST_CHINA = 2;
    public static final int REGIONAL_NORTH_AMERICA = 3;
    public static final int REGIONAL_CENTRAL_EUROPE = 4;

    /**
     * Set only by init, to the application context, and null until then.
     */
    public static Context context;
    public static String majorDomain;
    public static long majorDomainId;
    /**
     * Derived from the context by ACUtils.getPhoneId during init.
     */
    public static String phoneId;
    private static String address; //send to local domain socket address

    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 60000;
    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 3000;
    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 3000;
    public static int INIT_APP_DEFAULT_TIMEOUT = 2000;

    /**
     * Created by init and null before it.
     */
    static ACEventManager sEventManager;
    static ACSocketManager sSocketManager = new ACSocketManager();

    /**
     * Shared by every local device method here, so stopFindLocalDevice and stopFindLinkingDevice
     * both call the same stopFind.
     */
    static ACDeviceLocalManager deviceLocalManager = new ACDeviceLocalManager();

    /**
     * Each is created on the first call to its accessor and is never reset here. deviceDataMgr is
     * held as the concrete ACDeviceDataManager, although its accessor returns ACDeviceDataMgr.
     */
    private static ACAccountMgr accountMgr;
    private static ACFeedbackMgr feedbackMgr;
    private static ACBindMgr bindMgr;
    private static ACDeviceMgr deviceMgr;
    private static ACPushMgr pushMgr;
    private static ACNotificationMgr notificationMgr;
    private static ACProductMgr productMgr;
    private static ACClassDataMgr classDataMgr;
    private static ACDeviceDataManager deviceDataMgr;
    private static ACDataMgr customDataMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;
    private static ACWeatherMgr weatherMgr;
    private static ACRankingMgr rankingMgr;

    /**
     * The init method needs to be placed at the onCreate of Application.
     */
    public static void init(Application application, String MajorDomain, long MajorDomainId) {
        // The region defaults to REGIONAL_CHINA.
        init(application, MajorDomain, MajorDomainId, PRODUCTION_MODE);
    }

    /**
     * Keeps the given mode and fills in REGIONAL_CHINA.
     */
    public static void init(Application application, String MajorDomain, long MajorDomainId, int mode) {
        init(application, MajorDomain, MajorDomainId, mode, REGIONAL_CHINA);
    }

    /**
     * Calling it again overwrites all these statics and replaces sEventManager, while managers
     * already created by the accessors are kept.
     */
    public static void init(Application application, String MajorDomain, long MajorDomainId, int mode, int regional) {
        context = application.getApplicationContext();
        majorDomain = MajorDomain;
        majorDomainId = MajorDomainId;
        ACConfiguration.setMode(mode);
        ACConfiguration.setRegional(regional);
        phoneId = ACUtils.getPhoneId(context);
        sEventManager = new ACEventManager(context);
    }

    //Service requests go to this address instead of the router address
    public static void setSendToLocalUDS(String addr) {
        // Both service-call paths use this address when it is non-null; passing null sends them
        // back to ACConfiguration.getRouterAddr().
        address = addr;
    }

    /**
     * Service calls use this only while no local address is set through setSendToLocalUDS.
     */
    public static void setRouterAddress(String routerAddress) {
        ACConfiguration.setRouterAddr(routerAddress);
    }

    public static void setRegional(int regional) {
        ACConfiguration.setRegional(regional);
    }

    /*****************************************************************************/
    /************************** focus on user defined service,********************/
    /*********************** call it like an rpc method **************************/
    /*****************************************************************************/
    public static void sendToService(String serviceName, int version, ACMsg msg, PayloadCallback<ACMsg> callback) {
        // A null serverName is passed on to msg.setContext.
        sendToService(null, serviceName,version, msg, callback);
    }

    public static void sendToService(String serverName, String serviceName,int version, ACMsg msg, PayloadCallback<ACMsg> callback) {
        // Built before validation, so even the error paths report through the wrapper with a
        // "normal" ServiceEvent. A null msg gives a null method name.
        PayloadEventCallback<ACMsg> callbackWrapper = new PayloadEventCallback<>(
                new ServiceEvent("normal", serviceName, version, msg != null ? msg.getName() : null), callback);
        // Parameters are checked before login. serviceName must be non-null (length() is called on
        // it) and non-empty, version must be above 0, and msg must be non-null. For example,
        // version 0 fails with INVALID_PARAMETERS even when nobody is logged in.
        if (serviceName.length() > 0 && version > 0 && msg != null) {
            // The stored user id defaults to -1, so a missing or non-positive id counts as not
            // logged in and yields NO_LOGIN.
            long userId = PreferencesUtils.getLong(context, ACConfiguration.KEY_USERID, -1L);
            if (userId > 0) {
                msg.setContext(serverName);
                // The client also receives the wrapper, and the listener routes the finished reply
                // to wrapper.success. THREAD_POOL_EXECUTOR lets calls run in parallel instead of
                // queueing on AsyncTask's serial default.
                new ACServiceClient(serviceName, version, address == null ? ACConfiguration.getRouterAddr() : address, msg, callbackWrapper, new ACMsgListener() {
                    @Override
                    public void finish(ACMsg msg) {
                        callbackWrapper.success(msg);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            }
        } else {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        }
    }

    //Calls a service without a logged-in user context
    public static void sendToServiceWithoutSign(String serviceName, int version, ACMsg msg, PayloadCallback<ACMsg> callback) {
        sendToServiceWithoutSign(null,serviceName,version,msg,callback);
    }

    public static void sendToServiceWithoutSign(String serverName, String serviceName,int version, ACMsg msg, PayloadCallback<ACMsg> callback) {
        // Follows the same flow as sendToService but has no login check, and the event is tagged
        // "anonymity".
        PayloadEventCallback<ACMsg> callbackWrapper = new PayloadEventCallback<>(
                new ServiceEvent("anonymity", serviceName, version, msg != null ? msg.getName() : null), callback);
        if (serviceName.length() > 0 && version > 0 && msg != null) {
            // This local context shadows the static AC.context. It is built from majorDomain and
            // serverName rather than from a stored user id.
            ACContext context = new ACContext(majorDomain,serverName,0);
            context.setAccessMode("1");
            msg.setContext(context);
            new ACServiceClient(serviceName, version, address == null ? ACConfiguration.getRouterAddr() : address, msg, callbackWrapper, new ACMsgListener() {
                @Override
                public void finish(ACMsg msg) {
                    callbackWrapper.success(msg);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        }
    }
    /*****************************************************************************/
    /**********************end  user defined service******************************/
    /*****************************************************************************/

    /*****************************************************************************/
    /************************** local device interface ***************************/
    /*****************************************************************************/
    public static void findLocalDevice(int time, PayloadCallback<List<ACDeviceFind>> callback) {
        // Results reach callback from deviceLocalManager, and stopFindLocalDevice ends the search.
        deviceLocalManager.findDevice(time, 500, callback);
    }

    public static void stopFindLocalDevice() {
        deviceLocalManager.stopFind();
    }

    public static void findLinkingDevice(int time, PayloadCallback<ACDeviceFind> callback) {
        // Stopped by the same stopFind as findLocalDevice, because both searches run on the shared
        // manager.
        deviceLocalManager.findLinkingDevice(time, 500, callback);
    }

    public static void stopFindLinkingDevice() {
        deviceLocalManager.stopFind();
    }

    public static void registerLocalDataReceiver(LocalDataReceiver localDataReceiver) {
        deviceLocalManager.registerLocalDataReceiver(localDataReceiver);
    }

    public static void unregisterLocalDataReceiver(LocalDataReceiver localDataReceiver) {
        deviceLocalManager.unregisterLocalDataReceiver(localDataReceiver);
    }

    public static void registerLocalDeviceObserver(LocalDeviceObserver observer) {
        deviceLocalManager.registerLocalDeviceObserver(observer);
    }

    public static void unregisterLocalDeviceObserver(LocalDeviceObserver observer) {
        deviceLocalManager.unregisterLocalDeviceObserver(observer);
    }

    public static void getLocalDeviceWifiLinkQuality(List<ACDeviceFind> deviceFindList, int timeout, PayloadCallback<List<ACDeviceFind>> callback) {
        deviceLocalManager.getLocalDeviceWifiLinkQuality(deviceFindList, timeout, callback);
    }

    /**
     * The first call creates the manager, and later calls return the same one; the other cached
     * accessors below work the same way.
     */
    public static ACAccountMgr accountMgr() {
        if (accountMgr==null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    public static ACFeedbackMgr feedbackMgr() {
        if (feedbackMgr==null) {
            feedbackMgr = new ACFeedbackManager();
        }
        return feedbackMgr;
    }

    /**
     * Delegates to ACDeviceActivator.of on every call, and unlike the manager accessors nothing is
     * cached here.
     */
    public static ACDeviceActivator deviceActivator(int type) {
        return ACDeviceActivator.of(type);
    }

    public static ACBindMgr bindMgr() {
        if (bindMgr==null) {
        	bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    public static ACDeviceMgr deviceMgr() {
        if (deviceMgr==null) {
            deviceMgr = new ACDeviceManager();
        }
        return deviceMgr;
    }

    /**
     * notificationMgr, pushMgr and fileMgr are synchronized on AC, so concurrent first calls to
     * them create a single instance.
     */
    @Deprecated
    public static synchronized ACNotificationMgr notificationMgr() {
        if (notificationMgr==null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    public synchronized static ACPushMgr pushMgr() {
        if (pushMgr==null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }
    
    public static ACClassDataMgr classDataMgr() {
    	if (classDataMgr==null) {
    		classDataMgr = new ACClassDataManager();
        }
        return classDataMgr;
    }

    public static ACDeviceDataMgr deviceDataMgr() {
        if (deviceDataMgr==null) {
            deviceDataMgr = new ACDeviceDataManager();
        }
        return deviceDataMgr;
    }

    public static ACDataMgr customDataMgr() {
    	if (customDataMgr==null) {
    		customDataMgr = new ACDataManager();
        }
        return customDataMgr;
    }

    /**
     * Use deviceTimerMgr or userTimerMgr instead.
     */
    @Deprecated
    public static ACTimerMgr timerMgr() {
        // Builds a new manager on each call rather than caching one.
        return new ACTimerManager();
    }

    /**
     * Use deviceTimerMgr or userTimerMgr instead.
     */
    @Deprecated
    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    /**
     * get device timer manager for the given device.
     */
    public static ACDeviceTimerMgr deviceTimerMgr(long deviceId) {
        // Builds a new manager bound to deviceId on each call; the overload below also takes the
        // time zone.
        return new ACDeviceTimerManager(deviceId);
    }

    public static ACDeviceTimerMgr deviceTimerMgr(long deviceId, TimeZone timeZone) {
        return new ACDeviceTimerManager(deviceId, timeZone);
    }

    /**
     * get user timer manager.
     */
    public static ACUserTimerMgr userTimerMgr() {
        // Returns a new instance on each call, like the device timer accessors.
        return new ACUserTimerManager();
    }

    public static ACUserTimerMgr userTimerMgr(TimeZone timeZone) {
        return new ACUserTimerManager(timeZone);
    }

    public static ACOTAMgr otaMgr() {
        if (otaMgr==null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    public static synchronized ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    public static ACWeatherMgr weatherMgr() {
        if (weatherMgr==null) {
            weatherMgr = new ACWeatherManager();
        }
        return weatherMgr;
    }

    public static ACRankingMgr rankingMgr() {
        if (rankingMgr==null) {
            rankingMgr = new ACRankingManager();
        }
        return rankingMgr;
    }

    public static ACProductMgr productMgr() {
        if (productMgr==null) {
            productMgr = new ACProductManager();
        }
        return productMgr;
    }

    /**
     * Implemented by callers and registered through registerLocalDeviceObserver, with
     * deviceLocalManager holding the registration.
     */
    public interface LocalDeviceObserver {
        void onDeviceChanged(ACDeviceFind deviceFind, boolean add);
    }

    /**
     * Registered through registerLocalDataReceiver; each callback carries both deviceId and
     * localDeviceId with the message.
     */
    public interface LocalDataReceiver {
        void onDataReceive(long deviceId, String localDeviceId, ACDeviceMsg msg);
    }

    /**
     * Event named "apm_app_uds_service" that records the service, version and method a call used.
     * The access mode is "normal" from sendToService and "anonymity" from
     * sendToServiceWithoutSign.
     */
    private static class ServiceEvent extends ACEvent {
        private ServiceEvent(String accessMode, String serviceName, int serviceVersion, String method) {
            super("apm_app_uds_service", accessMode, null);
            try {
                data.put("service_name", serviceName);
                data.put("service_version", serviceVersion);
                data.put("method", method);
            } catch (JSONException e) {
                // A JSONException is printed, and the event keeps whatever keys were already put.
                e.printStackTrace();
            }
        }
    }
}
