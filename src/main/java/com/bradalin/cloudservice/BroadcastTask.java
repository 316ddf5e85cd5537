package com.bradalin.cloudservice;

import com.bradalin.utils.LocalUtils;
import com.bradalin.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Broadcasts a local message to the devices' port at each interval until the timeout passes or
 * it is cancelled. The address is the broadcast address of the phone's Wi-Fi. Answers arrive at
 * the ListenTask that shares the callback, which reports the end.
 */
class BroadcastTask {
    private static final String TAG = "BroadcastTask";

    private volatile boolean cancel;
    private final int timeout_ms;
    private final int interval_ms;
    private final LocalMessage localMessage;

    BroadcastTask(int timeout_ms, int interval_ms, LocalMessage localMessage) {
        this.timeout_ms = timeout_ms;
        this.interval_ms = interval_ms;
        this.localMessage = localMessage;
    }

    void execute(VoidCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // The socket is closed in finally on every way out of the loop.
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    long timeStart = System.currentTimeMillis();
                    // Both the timeout and cancel are checked before each send, so cancel takes
                    // effect after the current sleep, up to interval_ms later.
                    while (System.currentTimeMillis() - timeStart < timeout_ms && !cancel) {
                        socket.send(LocalUtils.formatBroadcast(localMessage.toBytes(),
                                ACDeviceLocalManager.DEVICE__BC_PLAIN_RECEIVER));
                        // An interrupt or a send failure ends broadcasting quietly; it is only
                        // logged.
                        Thread.sleep(interval_ms);
                    }
                } catch (IOException | InterruptedException e) {
                    LogUtil.d(TAG, "broadcast stopped: " + e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }.start();
    }

    void cancel() {
        // Volatile, so the sending thread sees the change on its next loop check.
        cancel = true;
    }
}
