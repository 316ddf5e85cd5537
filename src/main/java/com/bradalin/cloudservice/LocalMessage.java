/*
 * Encodes and decodes LAN protocol frames. toBytes writes the header and then the payload.
 * fromBytes checks the header and the declared length before it copies the payload out.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

import java.nio.ByteBuffer;

/**
 * A message of the local (LAN) protocol. Bytes: version (1), message code (1), payload length
 * (2, big endian), payload.
 */
class LocalMessage {
    static final byte VERSION = 1;
    private static final int HEADER_LENGTH = 4;

    final byte version;
    final int msgCode;
    final byte[] payload;

    LocalMessage(int msgCode, byte[] payload) {
        this(VERSION, msgCode, payload);
    }

    private LocalMessage(byte version, int msgCode, byte[] payload) {
        this.version = version;
        this.msgCode = msgCode;
        // A null payload becomes an empty array, so toBytes and the length field always work and a
        // message with no payload is 4 bytes.
        this.payload = payload == null ? new byte[0] : payload;
    }

    byte[] toBytes() {
        // Example: code 3 with a 2-byte payload gives 01 03 00 02 followed by the two payload
        // bytes, 6 bytes in all.
        return ByteBuffer.allocate(HEADER_LENGTH + payload.length)
                .put(version)
                .put((byte) msgCode)
                .putShort((short) payload.length)
                .put(payload)
                .array();
    }

    static LocalMessage fromBytes(byte[] content) throws ACException {
        if (content == null || content.length < HEADER_LENGTH) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        byte version = buffer.get();
        // Masking reads the code as 0 to 255, so a byte 0xC8 gives 200, not -56.
        int msgCode = buffer.get() & 0xFF;
        // The length is read unsigned too, from 0 to 65535.
        int length = buffer.getShort() & 0xFFFF;
        // The declared length may not exceed the bytes that follow; extra trailing bytes are
        // ignored.
        if (length > buffer.remaining()) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message length mismatch");
        }
        byte[] payload = new byte[length];
        buffer.get(payload);
        return new LocalMessage(version, msgCode, payload);
    }
}
