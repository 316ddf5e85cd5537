/*
 * Shows short toasts and maps SDK and cloud error codes to messages. Network-type failures share
 * one text, and a few known codes get their own. Any other code shows the generic network error
 * text with the number appended. Every branch shows exactly one toast.
 */
package com.obroto.iliferobot_784.utils;

import android.content.Context;
import android.widget.Toast;

import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;

/**
 * Short messages, and the message for an SDK or cloud error code.
 */
public class ToastUtils {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context context, int errorCode) {
        int text;
        switch (errorCode) {
            case ACException.NO_NETWORK_AVAILABLE:
            case ACException.INTERNET_ERROR:
            case ACException.NO_WIFI_CONNECTED:
                text = R.string.consume_aty_noWifi_conn;
                break;
            case ACException.TIMEOUT:
                text = R.string.consume_aty_conn_timeout;
                break;
            case ACException.NO_LOGIN:
            // 3514 is treated the same as the SDK's not-logged-in code.
            case 3514:
                text = R.string.error_no_login;
                break;
            case 3501:
                text = R.string.error_account_unknown;
                break;
            case 3502:
                text = R.string.register1_aty_email_registered;
                break;
            case 3503:
                text = R.string.register2_aty_code_wrong;
                break;
            case 3504:
                text = R.string.error_password_wrong;
                break;
            case 3805:
                text = R.string.setting_aty_only_admin;
                break;
            case 3807:
                text = R.string.clock_aty_dev_offline;
                break;
            default:
                // Unknown codes keep the number visible: 3999 shows the network error text
                // followed by " (3999)". The return skips the toast below.
                showToast(context, context.getString(R.string.setting_aty_network_error) + " (" + errorCode + ")");
                return;
        }
        showToast(context, context.getString(text));
    }
}
