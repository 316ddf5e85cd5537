/*
 * Wraps one private SharedPreferences file named by NAME with typed getters and setters; every
 * call fetches the file again from the given context.
 */
package com.bradalin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (session, cached devices), in its own preferences file.
 */
public class PreferencesUtils {
    private static final String NAME = "ablecloud";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Returns null for a missing key, which ACUtils.getPhoneId takes to mean that nothing is
        // stored yet.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes the change before returning, on the calling thread, so the value is stored
        // before the next read.
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }
}
