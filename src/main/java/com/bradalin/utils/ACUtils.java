/*
 * Gives the SDK an install-wide phone id kept in its preferences, a loop that drains a stream into
 * bytes, and checks of the active network through the ConnectivityManager reached via AC.context.
 */
package com.bradalin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.cloudservice.AC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * General helpers of the SDK.
 */
public class ACUtils {
    private static final String KEY_PHONE_ID = "ablecloud_private_phone_id";

    /**
     * A random id of this installation, made once and stored.
     */
    public static String getPhoneId(Context context) {
        String phoneId = PreferencesUtils.getString(context, KEY_PHONE_ID);
        // Null means no id is stored yet; the first call makes and saves one, and later calls read
        // the same value back.
        if (phoneId == null) {
            phoneId = UUID.randomUUID().toString();
            PreferencesUtils.putString(context, KEY_PHONE_ID, phoneId);
        }
        return phoneId;
    }

    public static byte[] inToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads 4096-byte chunks until read returns -1; the stream is not closed here, so the
        // caller still owns it.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        // Needs AC.context to be set first; a null manager or no active network both make the
        // callers return false.
        ConnectivityManager manager = (ConnectivityManager) AC.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
