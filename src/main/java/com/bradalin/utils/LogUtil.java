package com.bradalin.utils;

import android.util.Log;

/**
 * The SDK's debug log, written only in test mode.
 */
public class LogUtil {
    /**
     * Off until setDebug(true); until then, messages are dropped.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        LogUtil.debug = debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null msg into "null", so Log.d never gets null.
            Log.d(tag, String.valueOf(msg));
        }
    }
}
