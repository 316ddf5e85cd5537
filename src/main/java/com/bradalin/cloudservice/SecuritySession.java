/*
 * Wraps a LocalMessage in a 4-byte header made of a 2-byte content length, a security-type byte
 * and a reserved zero byte, followed by the message bytes, which are AES-encrypted when a key is
 * set. Decoding takes either a complete byte array, whose length is checked, or a stream from
 * which the header and the content are read in full. The security type is fixed at construction by
 * whether a key is present. The decode paths ignore the received type and reserved bytes and rely
 * only on the local key.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.AesUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Encryption and decryption of local message.
 */
class SecuritySession {
    private final byte reserved;
    private final byte secType;
    private String aesKey;

    public static final byte SECURITY_TYPE_NONE = 0x00;
    public static final byte SECURITY_TYPE_RSA = 0x01;
    public static final byte SECURITY_TYPE_AES = 0x02;

    public SecuritySession(String aesKey) {
        this.reserved = 0;
        // The type sent in the header depends only on whether a key was given.
        this.secType = aesKey != null ? SECURITY_TYPE_AES : SECURITY_TYPE_NONE;
        this.aesKey = aesKey;
    }

    public byte[] encrypt(LocalMessage localMessage) throws GeneralSecurityException {
        byte[] content = localMessage.toBytes();
        if (aesKey != null) {
            content = AesUtil.encrypt(content, aesKey.getBytes());
        }
        // The length is stored in 16 bits and read back without sign, so it covers 0 to 65535.
        return ByteBuffer.allocate(content.length + 4)
            // 2 bytes = length of content
            .putShort((short) content.length)
            .put(secType)
            // reserved byte
            .put(reserved)
            .put(content)
            .array();
    }

    public LocalMessage decrypt(byte[] content) throws GeneralSecurityException, ACException {
        return decrypt(content, aesKey);
    }

    /**
     * The static form lets a caller decode with a key other than a session's own.
     */
    public static LocalMessage decrypt(byte[] content, String aesKey)
            throws GeneralSecurityException, ACException {
        if (content == null || content.length < 4) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        int contentLen = buffer.getShort() & 0xffff;
        // For a 20-byte array, a header length of 16 uses bytes 4 to 19, and 17 throws; bytes
        // beyond the stated length are ignored.
        if (contentLen > content.length - 4) {
            throw new ACException(ACException.INTERNAL_ERROR, "Local message length mismatch");
        }
        content = ByteBuffer.allocate(contentLen)
            // read 4-..
            .put(content, 4, contentLen)
            .array();
        if (aesKey != null) {
            content = AesUtil.decrypt(content, aesKey.getBytes());
        }
        return LocalMessage.fromBytes(content);
    }

    public LocalMessage decrypt(InputStream inputStream) throws ACException,
            GeneralSecurityException, IOException {
        // A socket can deliver the message in several pieces, so each part is read in full.
        DataInputStream in = new DataInputStream(inputStream);
        // All 4 header bytes are consumed so that the stream is positioned at the content, but
        // only the first two are used.
        ByteBuffer lenBuffer = ByteBuffer.allocate(4);
        in.readFully(lenBuffer.array());
        int len = lenBuffer.getShort() & 0xffff;
        byte[] content = new byte[len];
        // A stream that ends before the stated length raises an IOException instead of returning a
        // partial message.
        in.readFully(content);
        if (aesKey != null) {
            content = AesUtil.decrypt(content, aesKey.getBytes());
        }
        return LocalMessage.fromBytes(content);
    }

}
