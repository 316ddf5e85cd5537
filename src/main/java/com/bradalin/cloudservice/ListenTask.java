/*
 * Runs a background thread that binds the plain broadcast receiver port, decodes each datagram
 * into a LocalMessage and passes it to the listener until timeout_ms passes or cancel() is called.
 * The socket read times out every interval_ms so that the loop can recheck the deadline and the
 * cancel flag. When the loop ends, the callback gets success if the task was cancelled and a
 * TIMEOUT error otherwise. A socket error also ends the loop and leads to this same report, and
 * the callback runs on the listening thread.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.Receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Receives UDP messages from devices for some time.
 */
class ListenTask {
	/**
	 * Volatile, so a cancel() from another thread is seen by the loop at its next check.
	 */
	private volatile boolean cancel;
	private final int timeout_ms;
	private final int interval_ms;
	private final Receiver<LocalMessage> listener;

	public ListenTask(int timeout_ms, int interval_ms, Receiver<LocalMessage> listener) {
		this.timeout_ms = timeout_ms;
		this.interval_ms = interval_ms;
		this.listener = listener;
	}

	public void execute(final VoidCallback callback) {
		Thread thread = new Thread() {
			@Override
			public void run() {

				// The buffer is reused for every datagram; a longer datagram is cut to its size.
				byte[] buffer = new byte[84];
				DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
				DatagramSocket datagramSocket = null;
				try {
					datagramSocket = new DatagramSocket(ACDeviceLocalManager.MOBILE__BC_PLAIN_RECEIVER);
					// A blocked receive can outlast the deadline by up to one interval: with
					// timeout 3000 and interval 500, the loop ends between about 3000 and 3500 ms
					// after the start.
					datagramSocket.setSoTimeout(interval_ms);
					long timeStart = System.currentTimeMillis();
					// Receives for interval_ms until timeout_ms excess or cancel.
					while (System.currentTimeMillis() - timeStart < timeout_ms & !cancel) {
						try {
							datagramSocket.receive(datagramPacket);
							// Only the received length is copied, because the shared buffer may
							// still hold bytes from a longer earlier datagram.
							byte[] content = ByteBuffer.allocate(datagramPacket.getLength())
									.put(datagramPacket.getData(), 0, datagramPacket.getLength())
									.array();
							LocalMessage localMessage = LocalMessage.fromBytes(content);
							// The listener runs on this thread, so a slow listener delays the next
							// receive and the deadline check.
							listener.onReceive(localMessage);
						} catch (SocketTimeoutException e) {
							// Receive message from device timeout, ignore.
						} catch (ACException e) {
							// Illegal message, ignore.
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (datagramSocket != null) {
						datagramSocket.close();
					}
				}

				// notify
				if (cancel) {
					callback.success();
				} else {
					callback.error(new ACException(ACException.TIMEOUT, "Listen local message timeout"));
				}
			}
		};
		thread.start();
	}

	public void cancel() {
		cancel = true;
	}

}
