package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * The user's account: sign-up, sign-in, password reset, profile and the stored session.
 */
public interface ACAccountMgr {
    void checkExist(String account, PayloadCallback<Boolean> callback);

    void sendVerifyCode(String account, int template, VoidCallback callback);

    void checkVerifyCode(String account, String verifyCode, PayloadCallback<Boolean> callback);

    /**
     * Unlike the other calls, which take one account string, sign-up takes email and phone
     * separately, and it answers with the new user as login does.
     */
    void register(String email, String phone, String password, String nickName, String verifyCode,
                  PayloadCallback<ACUserInfo> callback);

    void login(String account, String password, PayloadCallback<ACUserInfo> callback);

    void resetPassword(String account, String password, String verifyCode, PayloadCallback<ACUserInfo> callback);

    void getUserProfile(PayloadCallback<ACObject> callback);

    void setUserProfile(ACObject profile, VoidCallback callback);

    /**
     * Renews the stored access token with the refresh token; blocks until done.
     */
    void updateAccessToken() throws ACException;

    void logout();

    /**
     * isLogin and getUserId answer at once, without a callback, unlike the calls above.
     */
    boolean isLogin();

    long getUserId();
}
