/*
 * Declares the asynchronous calls for listing a user's devices, binding and unbinding them
 * (directly, by share code or for another account), handing over ownership, replacing the physical
 * device, naming and profiling them, and sending them messages. Every call except
 * isDeviceLocalOnline reports its outcome through a PayloadCallback or VoidCallback rather than
 * returning a value. isDeviceLocalOnline is the one synchronous query, and it takes only a
 * physical device id.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import java.util.List;

/**
 * Binding of devices to users, sharing, and messages to devices.
 */
public interface ACBindMgr {
    void listDevices(PayloadCallback<List<ACUserDevice>> callback);

    void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback);

    void getDeviceCount(int subDomainId, PayloadCallback<Integer> callback);

    /**
     * offset and limit page through the devices of one sub domain, while getDeviceCount takes the
     * same subDomainId and returns a single count.
     */
    void getDevices(int subDomainId, int offset, int limit, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * Returns its answer directly, with no callback, unlike every other call in this interface.
     */
    boolean isDeviceLocalOnline(String physicalDeviceId);

    void listUsers(String subDomain, long deviceId, PayloadCallback<List<ACDeviceUser>> callback);

    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback);

    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback);

    void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback);

    /**
     * Same as the overload above, with an explicit timeout; fetchShareCode and refreshShareCode
     * also take a timeout but name the device by id alone, without a sub domain.
     */
    void getShareCode(String subDomain, long deviceId, int timeout, PayloadCallback<String> callback);

    void fetchShareCode(long deviceId, int timeout, PayloadCallback<String> callback);

    void refreshShareCode(long deviceId, int timeout, PayloadCallback<String> callback);

    void changeOwner(String subDomain, long deviceId, long userId, VoidCallback callback);

    void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback);

    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    /**
     * Takes both the cloud deviceId and the physicalDeviceId, whereas isDeviceBound identifies a
     * device by its physical id, optionally with a sub domain.
     */
    void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void isDeviceBound(String physicalDeviceId, PayloadCallback<Boolean> callback);

    void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void resetDeviceToken(String subDomain, long deviceId, VoidCallback callback);

    void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback);

    void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback);

    /**
     * option is a plain int passed with the message, and the reply arrives as another ACDeviceMsg.
     */
    void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
