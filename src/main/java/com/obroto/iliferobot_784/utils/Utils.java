package com.obroto.iliferobot_784.utils;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Small view helpers.
 */
public class Utils {
    /**
     * Shows the password as plain text or hides it.
     */
    public static void setTransformationMethod(EditText editText, boolean visible) {
        // HideReturnsTransformationMethod shows the text as typed; PasswordTransformationMethod
        // masks every character.
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
    }
}
