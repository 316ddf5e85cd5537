package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Hands the outcome on to the caller's callback and records the event with it.
 */
class VoidEventCallback extends VoidCallback {
    private final ACEvent event;
    private final VoidCallback callback;

    VoidEventCallback(ACEvent event, VoidCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success() {
        // Tracked before being handed on, so the event is recorded even if the caller's callback
        // throws.
        AC.sEventManager.track(event);
        callback.success();
    }

    @Override
    public void error(ACException e) {
        // The error is stored on the event, so its result shows the error text.
        event.error = e;
        AC.sEventManager.track(event);
        callback.error(e);
    }

    @Override
    public void onFinish() {
        // Only forwarded; the event is not tracked here.
        callback.onFinish();
    }
}
