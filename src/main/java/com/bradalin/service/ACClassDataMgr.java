package com.bradalin.service;

/**
 * Subscriptions to pushed class data.
 */
public interface ACClassDataMgr {
    /**
     * Drops every subscription at once; this interface offers no single-class unsubscribe.
     */
    void unSubscribeAll();
}
