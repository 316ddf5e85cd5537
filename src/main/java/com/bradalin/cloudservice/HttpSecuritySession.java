/*
 * Frames an HTTP local message as a 1-byte version, a 1-byte message code, a 2-byte CRC16 of the
 * payload and then the payload, and AES-encrypts the whole frame when a key is set. decrypt
 * reverses these steps and rejects frames whose CRC does not match. Both directions use the same
 * key field, so a null key means frames go out and are read back in plain form.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.AesUtil;
import com.bradalin.utils.Crc16Util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Encryption and decryption of HTTP local messages.
 */
class HttpSecuritySession {

    /**
     * The key string's bytes, taken in the platform default charset, form the AES key; null turns
     * encryption off.
     */
    private final String aesKey;

    public HttpSecuritySession(String aesKey) {
        this.aesKey = aesKey;
    }

    /**
     * Constructs the HTTP local message and encrypts the content.
     */
    public byte[] encrypt(LocalMessage localMessage) throws GeneralSecurityException {
        byte[] payload = localMessage.payload;
        // The frame is the payload length plus 4; a 10-byte payload gives a 14-byte frame. The CRC
        // covers only the payload, not the header.
        byte[] content = ByteBuffer.allocate(payload.length + 4)
                // 1 byte version
                .put((byte) 1)
                // 1 byte msgCode
                .put((byte) localMessage.msgCode)
                // 2 bytes crc16
                .putShort((short) Crc16Util.GetCrc16(payload, payload.length))
                // payload
                .put(payload)
                .array();

        if (aesKey != null) {
            // Encryption covers the header too, so the version and code are not readable without
            // the key.
            content = AesUtil.encrypt(content, aesKey.getBytes());
        }

        return content;
    }

    /**
     * Decrypts the local message of HTTP.
     */
    public LocalMessage decrypt(byte[] content) throws GeneralSecurityException, ACException {

        if (aesKey != null) {
            content = AesUtil.decrypt(content, aesKey.getBytes());
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(content);
        // skip version
        byteBuffer.get();
        byte msgCode = byteBuffer.get();
        int crc16 = byteBuffer.getShort() & 0xFFFF;
        // The payload length comes from the decrypted frame size; a frame under 4 bytes underflows
        // on the header reads above.
        int payloadLen = content.length - 4;
        byte[] payload = ByteBuffer.allocate(payloadLen)
                // copy from content[4]
                .put(content, 4, payloadLen)
                .array();

        int calcCRC16 = Crc16Util.GetCrc16(payload, payload.length);
        if (calcCRC16 == crc16) {
            // The code is widened without sign, so a byte 0xC8 becomes 200.
            return new LocalMessage(msgCode & 0xff, payload);
        } else {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message fail CRC check");
        }
    }

}
