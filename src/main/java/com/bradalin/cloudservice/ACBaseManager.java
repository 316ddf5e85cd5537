package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACMsg;

/**
 * Base of the managers of one cloud service: posts messages to it through the router.
 */
class ACBaseManager {
    private final String serviceName;
    private final int serviceVersion;
    private final boolean https;

    /**
     * @param https whether the service is reached at the router's HTTPS address
     */
    ACBaseManager(String serviceName, int serviceVersion, boolean https) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.https = https;
    }

    String getRouterAddr() {
        return https ? ACConfiguration.getHttpsRouterAddr() : ACConfiguration.getRouterAddr();
    }

    /**
     * Posts the message on the thread pool; a successful reply goes to the listener, an error to
     * the callback, on the main thread.
     */
    void sendReq(ACMsg req, BaseCallback callback, ACMsgListener listener) {
        // The thread pool lets several calls run at once instead of one after another.
        new ACServiceClient(serviceName, serviceVersion, getRouterAddr(), req, callback, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts a message whose reply carries nothing but success.
     */
    void sendReq(ACMsg req, final VoidCallback callback) {
        // The callback must not be null; success is called on it directly.
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success();
            }
        });
    }
}
