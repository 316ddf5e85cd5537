/*
 * Encrypts or decrypts a whole byte array in one doFinal call, building a fresh Cipher for each
 * call through the cipher helper.
 */
package com.bradalin.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) of local messages, with the 16-byte key as its own IV.
 */
public class AesUtil {
    public static byte[] encrypt(byte[] content, byte[] key) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(content);
    }

    public static byte[] decrypt(byte[] content, byte[] key) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(content);
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes double as the IV, and CBC needs a 16-byte IV, so a key of any other length
        // makes init throw.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher;
    }
}
