/*
 * Keeps every value in one private preferences file, opened on each call. Saves use apply, so the
 * value is in memory at once and written to disk in the background. Getters return a fixed default
 * for an absent key: empty string, 0, 0L or false. An unset value therefore cannot be told apart
 * from one saved with that default.
 */
package com.obroto.iliferobot_784.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored values (selected robot, per-robot settings, send times).
 */
public class SpUtils {
    /**
     * Changing this name loses every stored value, since they would be read from a different file.
     */
    private static final String NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }
}
