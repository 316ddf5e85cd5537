package com.bradalin.cloudservice;

/**
 * A callback that gets no result.
 */
public abstract class VoidCallback extends BaseCallback {
    /**
     * Called with no result; failures go to error instead.
     */
    public abstract void success();
}
