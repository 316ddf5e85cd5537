/*
 * Filters device discovery messages so that the receiver only hears about devices that are linked
 * to the cloud. Messages from protocol version 4 and below with code 27 are parsed straight from
 * the payload and passed on with address 0.0.0.0. Newer find-device responses are parsed by the
 * parent class and then trigger a UDP status request to the device's IP. The device is passed on
 * only when the status reply reports the connect-cloud state with a non-zero sub-state. Status
 * replies arrive through a callback, so a matching device can reach the receiver after onReceive
 * has returned.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.Receiver;
import com.bradalin.utils.LocalUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Finds devices that report being connected to the cloud during linking.
 */
public class AbleLinkingFind extends AbleFind {
    /**
     * Status-reply state value that marks a device as connected to the cloud; it is compared
     * against the second byte of the reply.
     */
    private static final int PCT_STATE_CONNECT_CLOUD = 0x06;
    /**
     * Offset added to the base status-receiver port, advanced before each status request: starting
     * from 0, the values run 1, 2, ... 11, then 0, 1 again.
     */
    private int portOffset;

    public AbleLinkingFind(int timeout_ms, int interval_ms, Receiver<ACDeviceFind> receiver) {
        super(timeout_ms, interval_ms, receiver);
    }

    @Override
    public void onReceive(LocalMessage localMessage) {
        // Old-protocol link announcements carry everything needed in the payload, so no status
        // round trip is made for them.
        if (localMessage.version <= 4 && localMessage.msgCode == 27) {
            ACDeviceFind device = parseLinkDevice(localMessage);
            if (device != null && receiver != null) {
                receiver.onReceive(device);
            }

        } else if (localMessage.version > 4 && localMessage.msgCode == ACDeviceLocalManager.RESPONSE_FIND_DEVICE) {
            final ACDeviceFind device = parseFindDevice(localMessage.payload, localMessage.version);
            // A response the parent parser rejects ends here, without sending a status request.
            if (device == null) {
                return;
            }

            LocalMessage msgSend = new LocalMessage(ACDeviceLocalManager.REQUEST_DEVICE_STATUS, null);
            // local port rotates over the twelve ports from MOBILE__STATUS_RECEIVER
            portOffset = portOffset > 10 ? 0 : portOffset + 1;
            // Sends the status request to the device's reported IP with a 2000 timeout; the
            // callback decides whether the device is reported.
            AC.deviceLocalManager.sendDeviceByUdp(device.getIp(), msgSend, null, 2000, ACDeviceLocalManager.MOBILE__STATUS_RECEIVER + portOffset, new PayloadCallback<LocalMessage>() {
                @Override
                public void success(LocalMessage o) {
                    try {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(o.payload);
                        // The reply is read in order as an opcode byte, a state byte, a sub-state
                        // byte, token bytes and then the rest as a user id. A payload too short
                        // for these reads underflows, and the device is silently dropped.
                        int opcode = byteBuffer.get() & 0xFF;
                        int pctState = byteBuffer.get() & 0xFF;
                        // Only a sub-state byte of exactly 1 counts as set; 0, 2 or any other
                        // value gives 0.
                        int subState = byteBuffer.get() == 1 ? 1 : 0;

                        //token
                        byte[] privateToken = LocalUtils.iterateBytes(byteBuffer, 3);
                        //user_id
                        byte[] privateUserId = LocalUtils.iterateBytes(byteBuffer, byteBuffer.remaining());
                        String userId = new String(privateUserId);

                        // Both checks must pass: for example, state 0x06 with sub-state byte 0 is
                        // not reported.
                        if (pctState == PCT_STATE_CONNECT_CLOUD && receiver != null && subState != 0) {
                            receiver.onReceive(device);
                        }
                    } catch (BufferUnderflowException e) {
                        //in case of lacking data for read
                    }
                }

                // A failed or timed-out status request leaves the device unreported.
                @Override
                public void error(ACException e) {
                }
            });

        }
    }

    /**
     * Reads a 6-byte domain id and a 2-byte sub-domain id, then the physical device id. In version
     * 1 the id has a fixed 16 bytes; in other versions it takes all the remaining bytes.
     */
    private static ACDeviceFind parseLinkDevice(LocalMessage localMessage) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(localMessage.payload);
        long domainId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 6));
        long subDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(byteBuffer, 2));
        int physicalDeviceIdLength = 16;
        if (localMessage.version != 1) {
            physicalDeviceIdLength = byteBuffer.remaining();
        }
        String physicalDeviceId = new String(LocalUtils.iterateBytes(byteBuffer, physicalDeviceIdLength));
        // The domain is checked only after the whole payload is read; a domain that isValid
        // rejects yields null, and onReceive skips null.
        if (!isValid(domainId)) {
            return null;
        }
        // no IP address is known here
        return new ACDeviceFind(subDomainId, "0.0.0.0", physicalDeviceId);
    }
}
