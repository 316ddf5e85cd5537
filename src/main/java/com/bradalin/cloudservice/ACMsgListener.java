package com.bradalin.cloudservice;

import com.bradalin.service.ACMsg;

/**
 * Gets the successful reply of a service call.
 */
public interface ACMsgListener {
    /**
     * Only successful replies arrive here; errors go to the call's callback.
     */
    void finish(ACMsg msg);
}
