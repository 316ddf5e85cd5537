package com.bradalin.utils;

/**
 * CRC-16 of local messages (polynomial 0x8005 reflected, initial value 0).
 */
public class Crc16Util {
    /**
     * Only the first length bytes count; a length above data.length throws.
     */
    public static int GetCrc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // & 0xFF stops negative bytes from sign-extending into the high bits.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
