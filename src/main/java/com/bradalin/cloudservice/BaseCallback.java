package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * The error side of every SDK callback; onFinish runs after the result of a service call.
 */
public abstract class BaseCallback {
    public abstract void error(ACException e);

    /**
     * Does nothing by default; override it to act after either outcome.
     */
    public void onFinish() {
    }
}
