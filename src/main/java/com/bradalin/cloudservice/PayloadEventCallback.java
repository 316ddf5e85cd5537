package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Hands a result on to the caller's callback and records the event with its outcome.
 */
class PayloadEventCallback<T> extends PayloadCallback<T> {
    private final ACEvent event;
    private final PayloadCallback<T> callback;

    PayloadEventCallback(ACEvent event, PayloadCallback<T> callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success(T t) {
        // Tracked before being handed on, so the event is recorded even if the caller's callback
        // throws.
        AC.sEventManager.track(event);
        callback.success(t);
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
        // Only forwarded; the event is tracked in success or error, not here.
        callback.onFinish();
    }
}
