/*
 * Builds the signature that signed calls carry. It is made from the stored user id, a timestamp in
 * seconds, the configured timeout and a fresh random nonce, keyed by the stored access token.
 */
package com.bradalin.common;

import com.bradalin.cloudservice.AC;
import com.bradalin.utils.PreferencesUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs calls for the signed-in user.
 */
public class ACHelper {
    private static final String NONCE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A signature over timeout, timestamp, nonce and user id: HMAC-SHA1 in hex, keyed by the
     * stored access token.
     */
    public ACSignature genSignature() {
        // In seconds, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        long timeout = ACConfiguration.AUTH_TIMEOUT;
        StringBuilder nonce = new StringBuilder();
        // Sixteen characters, each drawn from the 62-letter alphabet by SecureRandom.
        for (int i = 0; i < 16; i++) {
            nonce.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
        }
        String token = PreferencesUtils.getString(AC.context, ACConfiguration.KEY_TOKEN);
        long userId = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L);
        // The parts are joined with no separators, in the order timeout, timestamp, nonce, user
        // id: timeout 60, timestamp 100, nonce "aB3…", user 7 give "60100aB3…7".
        String text = "" + timeout + timestamp + nonce + userId;
        String signature = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // With no token the key is empty, and SecretKeySpec throws IllegalArgumentException on
            // an empty key, which the catch below absorbs.
            mac.init(new SecretKeySpec((token == null ? "" : token).getBytes(Charset.forName("UTF-8")), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(Charset.forName("UTF-8")))) {
                // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 MAC gives 40
                // characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            signature = hex.toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // no token stored: an empty signature, which the cloud refuses
        }
        return new ACSignature(timestamp, timeout, nonce.toString(), signature);
    }
}
