/*
 * Declares the push connection lifecycle: connect, then watch or unwatch ACPushTable entries,
 * receive ACPushReceive changes through the callback given to onReceive, and disconnect.
 * unwatchAll and disconnect take no callback.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.StatusEvent;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Watching cloud tables for pushed changes.
 */
public interface ACPushMgr {
    void connect(VoidCallback connectCallback);

    void watch(ACPushTable pushTable, VoidCallback callback);

    void unwatch(ACPushTable pushTable, VoidCallback callback);

    void unwatchAll();

    void onReceive(PayloadCallback<ACPushReceive> receiver);

    void disconnect();

    void dispatchStatusEvent(StatusEvent statusEvent);
}
