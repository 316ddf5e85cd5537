package com.bradalin.cloudservice;

/**
 * Connection changes of the push channel.
 */
public interface StatusEvent {
    /**
     * onConnect is called when the push channel connects, and onDisconnect when it drops.
     */
    void onConnect();

    void onDisconnect();
}
