package com.bradalin.service;

/**
 * Receives items one at a time.
 */
public interface Receiver<T> {
    /**
     * Called once per item; t is a single item, not a batch.
     */
    void onReceive(T t);
}
