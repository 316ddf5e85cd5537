/*
 * Writes error-level log lines; a null message is logged as "null".
 */
package com.obroto.iliferobot_784.utils;

import android.util.Log;

/**
 * The app's log.
 */
public class MyLog {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
