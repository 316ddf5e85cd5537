/*
 * Client-side device binding manager that talks to a remote bind service: each public operation
 * checks its arguments and the login state, builds an ACMsg naming a remote operation, sends it
 * with the inherited sendReq and turns the response fields into the value handed to the caller's
 * callback. A successful device listing also writes every device into preferences under per-index
 * keys plus a count. listDevicesFromCacheWithStatus, resetDeviceToken and getAESKey read or update
 * that cache, so it only holds data after a listing has succeeded. Status mapping and local-online
 * checks consult the shared ACConstant.deviceFinds list of locally discovered devices. Binding,
 * sharing, unbinding, owner changes and cloud control wrap the callback with one of the nested
 * ACEvent subclasses describing the action.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements ACBindMgr on top of ACBaseManager; instances hold no state of their own, since the
 * device cache lives in preferences reached through AC.context.
 */
public class ACBindManager extends ACBaseManager implements ACBindMgr {

    /**
     * 本地存储用户设备个数的键值
     */
    private static final String KEY_DEVICE_NUM = "ablecloud_privatedevices_num";

    /**
     * Binds this manager to the bind service name and version from ACConfiguration; the third
     * base-class argument is fixed to false for every instance.
     */
    public ACBindManager() {
        super(ACConfiguration.BIND_SERVICE_NAME, ACConfiguration.BIND_SERVICE_VERSION, false);
    }

    /**
     * 查询用户绑定的设备列表，需要登录
     */
    @Override
    public void listDevices(final PayloadCallback<List<ACUserDevice>> callback) {
        // The plain listing passes the caller's callback straight to sendReq, so a failed request
        // reaches the caller without any fallback to cached devices.
        listDevices(callback, false);
    }

    @Override
    public void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback) {
        // Asks the server for per-device status and, on most failures, falls back to the cached
        // list; see the private listDevices for the error-code rule.
        listDevices(callback, true);
    }


    /**
     * Only a positive subDomainId is added to the request, as a string; zero or a negative value
     * sends no subDomainId field at all.
     */
    @Override
    public void getDeviceCount(int subDomainId, final PayloadCallback<Integer> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("getDeviceCountOfUser");
        if (subDomainId > 0) {
            req.put("subDomainId", String.valueOf(subDomainId));
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The count comes from the response's "count" field via getInt and is passed on
                // unchanged.
                callback.success(resp.getInt("count"));
            }
        });
    }

    /**
     * Paged device query; offset and limit are sent as given without range checks, and unlike
     * listDevices the result is not written to the preferences cache.
     */
    @Override
    public void getDevices(int subDomainId, int offset, int limit, final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getDevicesOfUserExt");
        if (subDomainId > 0) {
            req.put("subDomainId", String.valueOf(subDomainId));
        }
        req.put("offset", offset);
        req.put("limit", limit);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // Each entry of the response's "devices" list becomes one ACUserDevice, in
                // response order.
                List<ACObject> objects = resp.getList("devices");
                final List<ACUserDevice> devices = new ArrayList<>();
                for (ACObject object : objects) {
                    ACUserDevice userDevice = new ACUserDevice(object.getLong("deviceId"), object.getLong("owner"),
                            object.getString("name"), object.getLong("subDomainId"),
                            object.getString("subDomainName"), object.getString("aesKey"),
                            object.getString("physicalDeviceId"));
                    userDevice.setAttributes(object.getACObject("attributes"));
                    userDevice.setProfiles(object.getACObject("profiles"));
                    // The server's status is a long narrowed to int, with no local-discovery
                    // adjustment as listDevices applies.
                    userDevice.setStatus((int) object.getLong("status"));
                    devices.add(userDevice);
                }
                callback.success(devices);
            }
        });
    }

    /**
     * The flag plays two roles: it is sent as the request's "status" field, and it selects whether
     * errors go straight to the caller (false) or through the cache-fallback wrapper (true). Both
     * modes rewrite the preferences cache on success.
     */
    private void listDevices(final PayloadCallback<List<ACUserDevice>> callback, final boolean isListDevicesExt) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listDevicesExt");
        req.put("status", isListDevicesExt);
        // With status requested, an error code in 3000..10000 inclusive is passed through;
        // anything else, for example 2999 or 10001, is answered from the cache instead. onFinish
        // is forwarded so the caller still sees completion.
        sendReq(req, !isListDevicesExt ? callback : new BaseCallback() {
            @Override
            public void error(ACException e) {
                // 错误码在3000~10000之间直接返回错误，其余错误从缓存中读取
                if (e.getErrorCode() >= 3000 && e.getErrorCode() <= 10000) {
                    callback.error(e);
                } else {
                    listDevicesFromCacheWithStatus(callback);
                }
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        }, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                List<ACObject> userDevices = resp.getList("devices");
                List<ACUserDevice> devices = new ArrayList<>();
                ACUserDevice userDevice;
                long status;
                // The count is saved before the entries. If the previous listing had 5 devices and
                // this one has 3, entries 3 and 4 stay in preferences but are never read, because
                // every reader stops at the stored count.
                final int deviceNum = userDevices.size();
                PreferencesUtils.putInt(AC.context, KEY_DEVICE_NUM, deviceNum);
                for (int i = 0; i < deviceNum; i++) {
                    ACObject device = userDevices.get(i);
                    userDevice = new ACUserDevice(device.getLong("deviceId"), device.getLong("owner"),
                            device.getString("name"), device.getLong("subDomainId"),
                            device.getString("subDomainName"), device.getString("aesKey"),
                            device.getString("physicalDeviceId"));
                    userDevice.setAttributes(device.getACObject("attributes"));
                    userDevice.setProfiles(device.getACObject("profiles"));
                    // Status is adjusted only when status was requested; otherwise the device
                    // keeps whatever status ACUserDevice starts with.
                    if (isListDevicesExt) {
                        status = device.getLong("status");
                        // A device also found locally is remapped: a server status of 0 becomes 2,
                        // any other server status becomes 3; devices not found locally keep the
                        // server value.
                        if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                            for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                                if (deviceFind.getPhysicalDeviceId().equals(userDevice.getPhysicalDeviceId())) {
                                    if (status == 0) {
                                        status = 2;
                                    } else {
                                        status = 3;
                                    }
                                }
                            }
                        }
                        userDevice.setStatus((int) status);
                    }
                    devices.add(userDevice);
                    // Cache index i matches the position in the returned list, which is what
                    // restoreUserDevice and getAESKey later iterate over.
                    saveUserDevice(userDevice, i);
                }
                callback.success(devices);
            }
        });
    }

    /**
     * Writes seven fields under keys built from a shared prefix, the index and a suffix;
     * attributes, profiles and status are not stored, so devices rebuilt from the cache lack them.
     */
    private void saveUserDevice(ACUserDevice acUserDevice, int i) {
        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", acUserDevice.getAesKey());
        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", acUserDevice.getDeviceId());
        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_owner", acUserDevice.getOwner());
        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId", acUserDevice.getPhysicalDeviceId());
        PreferencesUtils.putLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", acUserDevice.getSubDomainId());
        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_subDomain", acUserDevice.getSubDomain());
        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_deviceName", acUserDevice.getName());
    }

    /**
     * Rebuilds one cached device from its index; missing long fields read as 0L, and string fields
     * come from PreferencesUtils.getString without an explicit default.
     */
    private ACUserDevice restoreUserDevice(final int i) {
        long deviceId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0L);
        long owner = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_owner", 0L);
        String name = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_deviceName");
        long subDomainId = PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_subDomainId", 0L);
        String subDomain = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_subDomain");
        String aesKey = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_aesKey");
        String physicalDeviceId = PreferencesUtils.getString(AC.context, "ablecloud_privatedevice" + i + "_physicalDeviceId");
        return new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId);
    }

    /**
     * Serves the cached listing synchronously on the calling thread. With no stored count the
     * default of 0 yields a successful empty list rather than an error.
     */
    public void listDevicesFromCacheWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        List<ACUserDevice> devices = new ArrayList<>();
        final int deviceNumCache = PreferencesUtils.getInt(AC.context, KEY_DEVICE_NUM, 0);
        for (int i = 0; i < deviceNumCache; i++) {
            ACUserDevice userDevice = restoreUserDevice(i);
            // Cached devices have no server status, so only locally discovered ones get status 2;
            // all others keep the ACUserDevice default.
            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                    if (userDevice.getPhysicalDeviceId().equals(deviceFind.getPhysicalDeviceId())) {
                        userDevice.setStatus(2);
                    }
                }
            }
            devices.add(userDevice);
        }
        // Only success is invoked here; onFinish is not called by this method itself.
        callback.success(devices);
    }

    /**
     * Returns true only for a non-empty id that equals the physical id of some entry in
     * ACConstant.deviceFinds; an empty id, a null list or an empty list all give false.
     */
    @Override
    public boolean isDeviceLocalOnline(String physicalDeviceId) {
        if (physicalDeviceId.length() > 0) {
            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                    if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 列出用户列表，设备主人调用，需要登录
     *
     * @param deviceId 设备ID
     * @return 用户列表，第一个用户是设备主人
     */
    @Override
    public void listUsers(String subDomain, long deviceId, final PayloadCallback<List<ACDeviceUser>> callback) {

        // Arguments are checked before login, so a non-positive deviceId reports
        // INVALID_PARAMETERS even when nobody is logged in.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("listUsers");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // Each "users" entry maps field by field to an ACDeviceUser; the list order is the
                // server's order.
                List<ACObject> acObjects = resp.getList("users");
                List<ACDeviceUser> acDeviceUsers = new ArrayList<>();
                for (ACObject binding : acObjects) {
                    long userId = binding.getLong("userId");
                    long deviceId = binding.getLong("deviceId");
                    long userType = binding.getLong("userType");
                    String phone = binding.getString("phone");
                    String email = binding.getString("email");
                    String nickName = binding.getString("nickName");
                    ACObject profile = binding.getACObject("profile");

                    ACDeviceUser deviceUser = new ACDeviceUser(userId, deviceId, userType, phone, email, nickName, profile);
                    acDeviceUsers.add(deviceUser);
                }
                callback.success(acDeviceUsers);
            }
        });
    }

    /**
     * 将设备绑定到用户账户下，需要登录
     *
     * @param physicalDeviceId 设备物理id
     * @param name             自定义的设备名字 (可为null)
     * @return 所绑定的设备
     */
    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, String name, final PayloadCallback<ACUserDevice> callback) {
        // The wrapper is built before validation so that even argument and login errors pass
        // through the bind event; the event's deviceId is null because it is not known until the
        // server answers.
        final PayloadEventCallback<ACUserDevice> callbackWrapper = new PayloadEventCallback<>(new BindEvent(subDomain, physicalDeviceId, null), callback);

        // A null physicalDeviceId is not handled here; an empty one is rejected.
        if (physicalDeviceId.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bindDevice");
        req.put("physicalDeviceId", physicalDeviceId);
        // The name field is sent only when non-null, leaving naming to the server otherwise.
        if (name != null) {
            req.put("name", name);
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // A response without a "device" object is turned into INTERNAL_ERROR instead of a
                // device built from missing fields.
                ACObject device = resp.get("device");
                if (device == null) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR));
                } else {
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String name = device.getString("name");
                    long subDomainId = device.getLong("subDomainId");
                    String subDomain = device.getString("subDomainName");
                    String aesKey = device.getString("aesKey");
                    String physicalDeviceId = device.getString("physicalDeviceId");

                    // The caller is told of success first; then a local discovery with a 1500
                    // argument is started whose callbacks ignore both outcomes.
                    callbackWrapper.success(new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId));
                    AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                        @Override
                        public void success(List<ACDeviceFind> deviceFinds) {

                        }

                        @Override
                        public void error(ACException e) {

                        }
                    });
                }
            }

        });
    }

    /**
     * 将设备绑定到用户账户下，需要登录
     *
     * @param shareCode 分享码
     * @return 所绑定的设备
     */
    @Override
    public void bindDeviceWithShareCode(String shareCode, final PayloadCallback<ACUserDevice> callback) {
        // This event records user_type "normal" and does not carry the share code or any device
        // identifiers.
        final PayloadEventCallback<ACUserDevice> callbackWrapper = new PayloadEventCallback<>(new BindEvent(shareCode), callback);

        if (shareCode.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // The request uses an empty sub-domain because the share code alone identifies the device.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("bindDeviceWithShareCode");
        req.put("shareCode", shareCode);
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                ACObject device = resp.get("device");
                if (device == null) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR));
                } else {
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String name = device.getString("name");
                    long subDomainId = device.getLong("subDomainId");
                    String subDomain = device.getString("subDomainName");
                    String aesKey = device.getString("aesKey");
                    String physicalDeviceId = device.getString("physicalDeviceId");

                    callbackWrapper.success(new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId));
                    // As in bindDevice, success is reported before a local discovery whose results
                    // this callback discards.
                    AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                        @Override
                        public void success(List<ACDeviceFind> deviceFinds) {

                        }

                        @Override
                        public void error(ACException e) {

                        }
                    });
                }
            }

        });
    }

    /**
     * 将设备共享到另外的账户名下，需要已登录且是设备主人
     *
     * @param subDomain 子域名
     * @param deviceId  设备id
     * @param account   对方账号
     */
    @Override
    public void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback) {
        // Shares a device with another account; both a positive deviceId and a non-empty account
        // are required, and with no response listener only success or failure is reported.
        VoidEventCallback callbackWrapper = new VoidEventCallback(new ShareEvent(subDomain, deviceId, account), callback);

        if (deviceId <= 0 || account.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bindDeviceWithUser");
        req.put("deviceId", deviceId);
        req.put("account", account);
        sendReq(req, callbackWrapper);
    }

    /**
     * 将设备从用户名下解绑，需要登录
     *
     * @param deviceId 设备ID
     */
    @Override
    public void unbindDevice(String subDomain, long deviceId, VoidCallback callback) {
        // Unbinding oneself is logged with user_type "normal", while UnshareEvent logs the owner
        // removing another user.
        VoidEventCallback callbackWrapper = new VoidEventCallback(new UnbindEvent(subDomain, deviceId, "normal"), callback);

        if (deviceId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("unbindDevice");
        req.put("deviceId", deviceId);
        sendReq(req, callbackWrapper);
    }

    /**
     * 将设备从另外的用户名下解绑，需要已登录且是设备主人
     *
     * @param subDomain 子域名
     * @param deviceId  设备id
     * @param userId    用户id
     */
    @Override
    public void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback) {
        // The signature takes userId before deviceId while the event constructor takes deviceId
        // first; both ids must be positive.
        VoidEventCallback callbackWrapper = new VoidEventCallback(new UnshareEvent(subDomain, deviceId, userId), callback);

        if (deviceId <= 0 || userId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("unbindDeviceWithUser");
        req.put("deviceId", deviceId);
        req.put("userId", userId);
        sendReq(req, callbackWrapper);
    }

    /**
     * 获取设备分享码，将此码分享给其他用户，其他用户可使用此分享码绑定设备，需要登录
     *
     * @param subDomain 子域名
     * @param deviceId  设备ID
     * @return 设备分享码
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, final PayloadCallback<String> callback) {
        // Passing 0 as the timeout makes the full overload omit the "timeout" field.
        getShareCode(subDomain, deviceId, 0, callback);
    }

    /**
     * 获取设备分享码，将此码分享给其他用户，其他用户可使用此分享码绑定设备，需要登录
     *
     * @param subDomain 子域名
     * @param deviceId  设备ID
     * @return 设备分享码
     */
    @Override
    public void getShareCode(String subDomain, long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("getShareCode");
        req.put("deviceId", deviceId);
        // Only a positive timeout is sent; zero or negative leaves the expiry to the server.
        if (timeout > 0) {
            req.put("timeout", timeout);
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                String shareCode = resp.getString("shareCode");
                callback.success(shareCode);
            }
        });
    }

    /**
     * <p>
     * 获取设备分享码，将此码分享给其他用户，其他用户可使用此分享码绑定设备，需要登录
     * </p>
     * <p>
     * 如果服务器端已存在分享码且分享码未过期，则返回已存在的分享码，如果不存在或过期则重新生成一个
     * </p>
     *
     * @param deviceId 设备ID
     * @return 设备分享码
     */
    @Override
    public void fetchShareCode(long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Unlike getShareCode, the timeout is always sent, including zero or negative values.
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("fetchDeviceShareCode");
        req.put("deviceId", deviceId);
        req.put("timeout", timeout);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp.getString("shareCode"));
            }
        });
    }

    /**
     * <p>
     * 获取设备分享码，将此码分享给其他用户，其他用户可使用此分享码绑定设备，需要登录
     * </p>
     * 刷新分享码(重新生成分享码)
     *
     * @param deviceId 设备ID
     * @return 设备分享码
     */
    @Override
    public void refreshShareCode(long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Same shape as fetchShareCode but names the operation that generates a new code; the
        // timeout is likewise always sent.
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("refreshDeviceShareCode");
        req.put("deviceId", deviceId);
        req.put("timeout", timeout);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp.getString("shareCode"));
            }
        });
    }

    /**
     * 更改绑定该设备的主人，需要登录
     *
     * @param subDomain 子域名
     * @param deviceId  设备id
     * @param userId    用户id
     */
    @Override
    public void changeOwner(String subDomain, long deviceId, long userId, VoidCallback callback) {
        // Owner changes are logged with a ChangeEvent recording the new user id; both ids must be
        // positive.
        VoidEventCallback callbackWrapper = new VoidEventCallback(new ChangeEvent(subDomain, deviceId, userId), callback);

        if (deviceId <= 0 || userId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("changeOwner");
        req.put("deviceId", deviceId);
        req.put("userId", userId);
        sendReq(req, callbackWrapper);
    }

    /**
     * 根据设备的物理ID修改设备ID，一般用于能确定设备物理ID在云端已存在，但是由于原来没有绑定到AbleCloud的所以没有设备ID，
     * 此接口可使用无设备ID的设备，通过设备物理ID与AbleCloud关联起来。
     *
     * @param subDomain        子域名
     * @param physicalDeviceId 设备物理ID
     * @param deviceId         设备ID
     */
    @Override
    public void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback) {
        // No event wrapper is used, so errors and success go straight to the caller's callback.
        if (physicalDeviceId.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("changeDevice");
        req.put("physicalDeviceId", physicalDeviceId);
        req.put("deviceId", deviceId);
        sendReq(req, callback);
    }

    /**
     * 更改绑定的设备名字，需要登录
     *
     * @param subDomain 子域名
     * @param deviceId  所要更改命名的设备的ID
     * @param name      设备名称
     */
    @Override
    public void changeName(String subDomain, long deviceId, String name, VoidCallback callback) {
        // Renaming is sent as the "modifyDevice" operation; an empty name is rejected before the
        // login check.
        if (deviceId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("modifyDevice");
        req.put("deviceId", deviceId);
        req.put("name", name);
        sendReq(req, callback);
    }

    /**
     * 查询某台设备是否在线
     *
     * @param subDomain        子域名
     * @param deviceId         设备ID
     * @param physicalDeviceId 设备物理ID 更好的替代deviceId
     * @return true: 在线    false: 离线
     */
    @Override
    public void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // Rejected only when both identifiers are unusable; a positive deviceId with an empty
        // physical id passes, and so does the reverse.
        if (deviceId <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("isDeviceOnline");
        // Each identifier is added only when valid, so a call with both sends both fields.
        if (deviceId > 0) {
            req.put("deviceId", deviceId);
        }
        if (physicalDeviceId.length() > 0) {
            req.put("physicalDeviceId", physicalDeviceId);
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                boolean online = resp.getBoolean("online");
                callback.success(online);
            }

        });
    }

    /**
     * 查询设备是否有主人(设备是否被绑定)
     *
     * @param physicalDeviceId 设备物理ID
     */
    @Override
    public void isDeviceBound(String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // Delegates with a null sub-domain, which is passed unchanged to ACMsg.getACMsg.
        isDeviceBound(null, physicalDeviceId, callback);
    }

    /**
     * 查询设备是否有主人(设备是否被绑定)
     *
     * @param subDomain        子域名
     * @param physicalDeviceId 设备物理ID
     */
    @Override
    @Deprecated
    public void isDeviceBound(String subDomain, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // Only the physical id is validated; the subDomain argument is not checked.
        if (physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("isDeviceBound");
        req.put("physicalDeviceId", physicalDeviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                boolean isBound = resp.getBoolean("bound");
                callback.success(isBound);
            }
        });
    }

    /**
     * 重置设备的token，使用此token的设备会被强制离线，如果enable_private_access=false，则该token无效
     *
     * @param subDomain 子域名
     * @param deviceId  设备id
     */
    @Override
    public void resetDeviceToken(String subDomain, long deviceId, VoidCallback callback) {
        // Rejected only when subDomain is empty and deviceId is also non-positive, so a positive
        // deviceId passes even with an empty sub-domain and deviceId is always sent.
        if (subDomain.length() <= 0 && deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("updateAccessKey");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The new key from the response is written into every cached entry whose deviceId
                // matches; if the device is not cached nothing changes and success is still
                // reported.
                long deviceId = resp.getLong("deviceId");
                String aesKey = resp.getString("aesKey");

                // The cached count is read again on every iteration; it is not held in a local
                // variable.
                for (int i = 0; i < PreferencesUtils.getInt(AC.context, KEY_DEVICE_NUM, 0); i++) {
                    if (deviceId == PreferencesUtils.getLong(AC.context, "ablecloud_privatedevice" + i + "_deviceId", 0L)) {
                        PreferencesUtils.putString(AC.context, "ablecloud_privatedevice" + i + "_aesKey", aesKey);
                    }
                }
                callback.success();
            }
        });


    }

    @Override
    public void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback) {
        // The profile object is put into the request as given; only deviceId and login are
        // checked.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("setDeviceProfile");
        req.put("deviceId", deviceId);
        req.put("deviceProfile", deviceProfile);
        sendReq(req, callback);
    }

    @Override
    public void getDeviceProfile(String subDomain, long deviceId, final PayloadCallback<ACObject> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("getDeviceProfile");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The "deviceProfile" object from the response is handed to the caller as is.
                ACObject deviceProfile = resp.getACObject("deviceProfile");
                callback.success(deviceProfile);
            }
        });
    }

    /**
     * option为1只发本地，2只发云端，4云端优先、失败后发本地，其他值本地优先、失败后发云端
     */
    @Override
    public void sendToDeviceWithOption(String subDomain, final String physicalDeviceId, final ACDeviceMsg msg, final int option, final PayloadCallback<ACDeviceMsg> callback) {
        // A null msg or empty physical id is rejected before any route is chosen; the local-only
        // route does no login check here, while cloud routes check it inside sendToDevice.
        if (physicalDeviceId.length() <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (option == AC.ONLY_LOCAL) {
            AC.deviceLocalManager.sendToDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, callback);
        } else if (option == AC.ONLY_CLOUD) {
            sendToDevice(subDomain, physicalDeviceId, msg, callback);
        } else if (option == AC.CLOUD_FIRST) {
            // Cloud first: on a cloud error that error is dropped and the local attempt is started
            // on a new thread, so the caller only ever sees the local outcome.
            sendToDevice(subDomain, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException ex) {
                    new Thread() {
                        @Override
                        public void run() {
                            AC.deviceLocalManager.sendToDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, callback);
                        }
                    }.start();
                }
            });
        } else {
            // Any option other than the three named ones means local first; a local error is
            // dropped and the cloud send is made from within the error callback.
            AC.deviceLocalManager.sendToDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    sendToDevice(subDomain, physicalDeviceId, msg, callback);
                }
            });
        }
    }

    /**
     * The wrapper attaches a "cloud" ControlEvent, but code-range and login failures are sent to
     * the plain callback, so only requests that are actually sent report through the event.
     */
    private void sendToDevice(String subDomain, final String physicalDeviceId, final ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        final PayloadEventCallback<ACDeviceMsg> callbackWrapper = new PayloadEventCallback<>(new ControlEvent("cloud", subDomain, physicalDeviceId, msg), callback);
        // Valid codes are 64 through 199: 64 and 199 pass, 63 and 200 are rejected.
        if (msg.getCode() < 64 || msg.getCode() >= 200) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid code, range should be in [64,200)"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("sendToDevice");
        // The sub-domain is both used to build the message and sent again as an explicit
        // "subDomain" field.
        req.put("subDomain", subDomain);
        req.put("physicalDeviceId", physicalDeviceId);
        req.put("messageCode", msg.getCode());
        if (msg.getDescription() != null) {
            req.put("description", msg.getDescription());
        }
        // A null content becomes a null stream of length 0, so a payload is always set explicitly.
        byte[] payload = msg.getContent();
        if (payload != null) {
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        } else {
            req.setStreamPayload(null, 0);
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    // The reply code arrives as a string; a non-numeric or null value makes
                    // parseInt throw NumberFormatException, reported as INTERNAL_ERROR with the
                    // exception text.
                    int msgCode = Integer.parseInt(resp.getString("code"));
                    callbackWrapper.success(new ACDeviceMsg(msgCode, resp.getPayload()));
                } catch (NumberFormatException e) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
                }
            }
        });
    }

    /**
     * Package-private key lookup for local communication; the security mode chooses between the
     * cached per-device key, a key derived from the physical id, or null.
     */
    String getAESKey(String physicalDeviceId, ACDeviceSecurityMode mode) throws ACException {
        String aesKey;
        switch (mode) {
            case DYNAMIC_ENCRYPTED:
                // The default of -1 skips the loop when no listing was ever cached, so the call
                // falls through to the ENTRY_EMPTY exception just as it does for an unknown
                // device.
                int num = PreferencesUtils.getInt(AC.context, KEY_DEVICE_NUM, -1);
                for (int i = 0; i < num; i++) {
                    ACUserDevice device = restoreUserDevice(i);
                    if (device.physicalDeviceId.equals(physicalDeviceId)) {
                        return device.getAesKey();
                    }
                }
                //设备列表未缓存或缓存中找不到该设备
                throw new ACException(ACException.ENTRY_EMPTY, "please make sure you have bound this device first");
            // The static key is always 16 characters: ids longer than 16 keep their first 16;
            // shorter ones are left-padded with zeros, so "ABC123" (6 characters) becomes ten
            // zeros followed by "ABC123", and an id of exactly 16 is kept unchanged.
            case STATIC_ENCRYPTED:
                if (physicalDeviceId.length() > 16) {
                    aesKey = physicalDeviceId.substring(0, 16);
                } else {
                    // 0补齐16位
                    String zeroStr = "0000000000000000";
                    aesKey = zeroStr.substring(0, 16 - physicalDeviceId.length()) + physicalDeviceId;
                }
                break;
            default:
                // Any other mode, including plain communication, yields a null key.
                aesKey = null;
                break;
        }
        return aesKey;
    }

    /**
     * Records an owner change as a "change_owner" action with the new owner's id; a JSONException
     * is printed and swallowed, so construction never fails and the sub-domain and device id set
     * before it remain.
     */
    private static class ChangeEvent extends ACEvent {
        private ChangeEvent(String subDomain, long deviceId, long userId) {
            super("apm_app_device_manage", "change_owner", null);
            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("change_to", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same "unbind" action as UnbindEvent; user_type "master" plus the removed user's id
     * under "unbind_uid" tell the two apart.
     */
    private static class UnshareEvent extends ACEvent {
        private UnshareEvent(String subDomain, long deviceId, Long userId) {
            super("apm_app_device_manage", "unbind", null);

            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("unbind_uid", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the target account under "share_to"; the device id arrives boxed and is assigned to
     * the inherited field.
     */
    private static class ShareEvent extends ACEvent {
        private ShareEvent(String subDomain, Long deviceId, String account) {
            super("apm_app_device_manage", "share", null);

            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("share_to", account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * user_type comes from the caller; unbindDevice passes "normal".
     */
    private static class UnbindEvent extends ACEvent {
        private UnbindEvent(String subDomain, Long deviceId, String userType) {
            super("apm_app_device_manage", "unbind", null);

            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", userType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two constructors describe the two binding paths, differing in which inherited fields are
     * filled and in the user_type written.
     */
    private static class BindEvent extends ACEvent {

        /**
         * Used by bindDevice with a null deviceId, so only the sub-domain and physical id identify
         * the device in the event.
         */
        private BindEvent(String subDomain, String physicalDeviceId, Long deviceId) {
            super("apm_app_device_manage", "bind", null);

            try {
                this.subDomain = subDomain;
                this.physicalDeviceId = physicalDeviceId;
                this.deviceId = deviceId;
                data.put("user_type", "master");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The share-code path sets no sub-domain, physical id or device id, and the share code
         * itself is not stored in the event.
         */
        private BindEvent(String shareCode) {
            super("apm_app_device_manage", "bind", null);

            try {
                data.put("user_type", "normal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
