package com.bradalin.cloudservice;

/**
 * A callback that gets a result.
 */
public abstract class PayloadCallback<T> extends BaseCallback {
    /**
     * Gets the call's result; failures go to error instead.
     */
    public abstract void success(T t);
}
