/*
 * Sign-in calls (checkExist, sendVerifyCode, checkVerifyCode, register, login, resetPassword) go
 * out unsigned, with only the major domain in their context. The three that open a session pass
 * their reply through SessionListener, which writes the user id, both tokens and their expiries to
 * preferences before the caller hears of success. isLogin, getUserId and the profile calls read
 * that stored id. updateAccessToken swaps in a new access token using the stored refresh token,
 * and logout resets every stored value so that isLogin turns false.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The account over the zc-account service. A successful login, register or resetPassword stores
 * the session (user id, tokens and their expiry in ms) that signed calls use; logout clears it.
 */
class ACAccountManager extends ACBaseManager implements ACAccountMgr {
    /**
     * Told when a signed call is refused because the session is no longer valid.
     */
    static BaseCallback callback;

    ACAccountManager() {
        // false: this service is reached at the router's plain address, not the HTTPS one.
        super(ACConfiguration.ACCOUNT_SERVICE_NAME, ACConfiguration.ACCOUNT_SERVICE_VERSION, false);
    }

    /**
     * A call made before sign-in: not signed.
     */
    private static ACMsg unsignedMsg(String name) {
        ACMsg msg = new ACMsg();
        msg.setName(name);
        // User id 0 and no sub domain, because nobody is signed in yet when these calls are made.
        msg.setContext(new ACContext(AC.majorDomain, null, 0));
        return msg;
    }

    @Override
    public void checkExist(String account, final PayloadCallback<Boolean> callback) {
        ACMsg req = unsignedMsg("checkExist");
        req.put("account", account);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // Only a successful reply reaches here; sendReq sends errors to the callback's
                // error method.
                callback.success(resp.getBoolean("exist"));
            }
        });
    }

    @Override
    public void sendVerifyCode(String account, int template, VoidCallback callback) {
        ACMsg req = unsignedMsg("sendVerifyCode");
        req.put("account", account);
        req.put("template", template);
        sendReq(req, callback);
    }

    @Override
    public void checkVerifyCode(String account, String verifyCode, final PayloadCallback<Boolean> callback) {
        ACMsg req = unsignedMsg("checkVerifyCode");
        req.put("account", account);
        req.put("verifyCode", verifyCode);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp.getBoolean("valid"));
            }
        });
    }

    @Override
    public void register(String email, String phone, String password, String nickName, String verifyCode,
                         PayloadCallback<ACUserInfo> callback) {
        ACMsg req = unsignedMsg("register");
        req.put("email", email);
        req.put("phone", phone);
        req.put("password", password);
        req.put("nickName", nickName);
        req.put("verifyCode", verifyCode);
        // The session is stored in preferences before the callback gets the new user.
        sendReq(req, callback, new SessionListener(callback));
    }

    @Override
    public void login(String account, String password, PayloadCallback<ACUserInfo> callback) {
        ACMsg req = unsignedMsg("login");
        req.put("account", account);
        req.put("password", password);
        sendReq(req, callback, new SessionListener(callback));
    }

    @Override
    public void resetPassword(String account, String password, String verifyCode, PayloadCallback<ACUserInfo> callback) {
        ACMsg req = unsignedMsg("resetPassword");
        req.put("account", account);
        req.put("password", password);
        req.put("verifyCode", verifyCode);
        sendReq(req, callback, new SessionListener(callback));
    }

    @Override
    public void getUserProfile(final PayloadCallback<ACObject> callback) {
        // Checked locally: a stored user id of 0 (never signed in, or after logout) fails at once
        // with NO_LOGIN and makes no network call.
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("getUserProfile");
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                ACObject profile = new ACObject();
                // The reply's fields are copied into a new map, so the profile does not share the
                // reply's map.
                profile.setObjectData(new HashMap<>(resp.getObjectData()));
                callback.success(profile);
            }
        });
    }

    @Override
    public void setUserProfile(ACObject profile, VoidCallback callback) {
        if (!isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("setUserProfile");
        // Each profile field becomes a top-level field of the request, under the same key.
        for (Map.Entry<String, Object> entry : profile.getObjectData().entrySet()) {
            req.put(entry.getKey(), entry.getValue());
        }
        sendReq(req, callback);
    }

    /**
     * Blocks the calling thread until the reply arrives, since postData returns the reply itself.
     */
    @Override
    public void updateAccessToken() throws ACException {
        ACMsg req = new ACMsg();
        req.setName("updateAccessToken");
        // The context carries the stored user id so the service can match the refresh token to its
        // user.
        req.setContext(new ACContext(AC.majorDomain, null, getUserId()));
        req.put("refreshToken", PreferencesUtils.getString(AC.context, ACConfiguration.KEY_REFRESH_TOKEN));
        ACMsg resp = new ACServiceSyncClient(ACConfiguration.ACCOUNT_SERVICE_NAME,
                ACConfiguration.ACCOUNT_SERVICE_VERSION, getRouterAddr(), req).postData();
        // An error reply is thrown with its code, message and description, and the stored tokens
        // stay as they were.
        if (resp.isErr()) {
            throw new ACException(resp.getErrCode(), resp.getErrMsg(), resp.getErrDesc());
        }
        // Only the access token and its expiry change; the refresh token and its expiry are kept.
        PreferencesUtils.putString(AC.context, ACConfiguration.KEY_TOKEN, resp.getString("accessToken"));
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_TOKEN_EXPIRE, resp.getLong("accessTokenExpire"));
    }

    @Override
    public void logout() {
        // User id 0 is the signed-out mark that isLogin tests; the tokens and expiries are cleared
        // with it.
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, 0L);
        PreferencesUtils.putString(AC.context, ACConfiguration.KEY_TOKEN, null);
        PreferencesUtils.putString(AC.context, ACConfiguration.KEY_REFRESH_TOKEN, null);
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_TOKEN_EXPIRE, 0L);
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_REFRESH_TOKEN_EXPIRE, 0L);
    }

    @Override
    public boolean isLogin() {
        // 0 is the default when no id is stored, so any id above zero counts as signed in.
        return getUserId() > 0;
    }

    @Override
    public long getUserId() {
        return PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L);
    }

    /**
     * Stores the session a reply carries and hands on the user.
     */
    private static class SessionListener implements ACMsgListener {
        private final PayloadCallback<ACUserInfo> callback;

        SessionListener(PayloadCallback<ACUserInfo> callback) {
            this.callback = callback;
        }

        @Override
        public void finish(ACMsg resp) {
            // All five values are written before the callback runs, so code in success() already
            // sees the new session.
            PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, resp.getLong("userId"));
            PreferencesUtils.putString(AC.context, ACConfiguration.KEY_TOKEN, resp.getString("accessToken"));
            PreferencesUtils.putString(AC.context, ACConfiguration.KEY_REFRESH_TOKEN, resp.getString("refreshToken"));
            PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_TOKEN_EXPIRE, resp.getLong("accessTokenExpire"));
            PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_REFRESH_TOKEN_EXPIRE, resp.getLong("refreshTokenExpire"));
            // The user handed on is built from the same reply's userId and nickName.
            callback.success(new ACUserInfo(resp.getLong("userId"), resp.getString("nickName")));
        }
    }
}
