/*
 * Validates what the user types with precompiled regular expressions: the email and both password
 * checks return false for null, and setInputFilter gives an EditText two filters that cap its
 * length and refuse line breaks.
 */
package com.obroto.iliferobot_784.utils;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Checks of what the user types.
 */
public class UserUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    /**
     * Account passwords: 6 to 16 letters and digits.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    /**
     * Wi-Fi passwords: 8 to 63 printable ASCII characters.
     */
    private static final Pattern WIFI_PASSWORD = Pattern.compile("^[\\x20-\\x7E]{8,63}$");
    private static final int NAME_LENGTH = 20;

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean checkPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }

    public static boolean rexCheckPassword(String text) {
        return text != null && WIFI_PASSWORD.matcher(text).matches();
    }

    /**
     * Robot names: at most 20 characters, no line breaks.
     */
    public static void setInputFilter(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_LENGTH), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == '\n' || source.charAt(i) == '\r') {
                        // Refuses the whole inserted chunk, not just the break, so pasting
                        // "ab\ncd" inserts nothing.
                        return "";
                    }
                }
                // Returning null keeps the input unchanged.
                return null;
            }
        }});
    }
}
