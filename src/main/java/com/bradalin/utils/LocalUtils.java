package com.bradalin.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bradalin.cloudservice.AC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Byte helpers of the local protocol, and the broadcast address of the phone's Wi-Fi.
 */
public class LocalUtils {
    /**
     * The next count bytes of the buffer.
     */
    public static byte[] iterateBytes(ByteBuffer buffer, int count) {
        byte[] bytes = new byte[count];
        // Throws BufferUnderflowException if fewer than count bytes remain. Otherwise the position
        // moves on by count.
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Big-endian unsigned value of up to 8 bytes.
     */
    public static long parseLong(byte[] bytes) {
        // More than 8 bytes shifts the first ones out. For example, {0x01, 0x02} gives 258.
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * A packet to the broadcast address of the phone's Wi-Fi (from its DhcpInfo) at the port.
     */
    public static DatagramPacket formatBroadcast(byte[] content, int port) throws IOException {
        WifiManager wifiManager = (WifiManager) AC.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            throw new IOException("no Wi-Fi address");
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // The int holds the first octet in its lowest byte, so the bytes are taken from low to
            // high.
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return new DatagramPacket(content, content.length, InetAddress.getByAddress(quads), port);
    }
}
