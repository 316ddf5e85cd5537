package com.obroto.iliferobot_784.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.fragment.DeviceFragment;

/**
 * What differs between robot models (by sub domain), and actions on a robot shared by screens.
 */
public class DeviceUtils {
    public static boolean is430Or780or800or900(String subdomain) {
        // Matched by prefix, so any sub domain starting with a model name counts. A null sub
        // domain throws.
        return subdomain.startsWith("ilifex430") || subdomain.startsWith("ilifex780")
                || subdomain.startsWith("ilifex800") || subdomain.startsWith("ilifex900");
    }

    public static boolean is782or785(String subdomain) {
        return subdomain.startsWith("ilifex782") || subdomain.startsWith("ilifex785");
    }

    /**
     * Whether the suction can be changed in this work pattern: while cleaning, and for the 782
     * and 785 also in standby.
     */
    public static boolean canChange(String subdomain, int workPattern) {
        // Patterns from lowest to 6 count: 3-6 for most models, 2-6 for the 782 and 785.
        int lowest = is782or785(subdomain) ? 2 : 3;
        return workPattern >= lowest && workPattern <= 6;
    }

    /**
     * The canChange the robot screen handed on in the intent.
     */
    public static boolean getCanChange(Activity activity) {
        // False when the intent has no such extra.
        return activity.getIntent().getBooleanExtra("canChange", false);
    }

    /**
     * Renames the robot in the cloud; on success the stored name and the text view (if any)
     * follow. An empty name keeps the old one.
     */
    public static void renameDevice(final Context context, long deviceId, final String name, final TextView textView,
                                    String subdomain) {
        // A null or empty name makes no cloud call, and no callback runs.
        if (name == null || name.isEmpty()) {
            return;
        }
        AC.bindMgr().changeName(subdomain, deviceId, name, new VoidCallback() {
            @Override
            public void success() {
                // The key doesn't depend on deviceId, so it holds whichever name was set last.
                SpUtils.saveString(context, DeviceFragment.KEY_DEVNAME, name);
                if (textView != null) {
                    textView.setText(name);
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * The text of a robot error code.
     */
    public static void setErrorText(Context context, int errorCode, TextView textView) {
        int text;
        // Only the low byte picks the text, so 0x111 reads as 0x11. Codes not listed, 0 included,
        // get the default text.
        switch (errorCode & 0xFF) {
            case 0x01:
                text = R.string.adapter_error_bxg;
                break;
            case 0x11:
                text = R.string.adapter_error_obs;
                break;
            case 0x12:
                text = R.string.adapter_error_yq;
                break;
            case 0x21:
                text = R.string.adapter_error_td;
                break;
            case 0x31:
                text = R.string.adapter_error_wxl;
                break;
            case 0x41:
                text = R.string.adapter_error_zbs;
                break;
            case 0x42:
                text = R.string.adapter_error_ybs;
                break;
            case 0x51:
                text = R.string.adapter_error_zbl;
                break;
            case 0x52:
                text = R.string.adapter_error_ybl;
                break;
            case 0x61:
                text = R.string.adapter_error_gs;
                break;
            case 0x71:
                text = R.string.adapter_error_fs;
                break;
            case 0x91:
                text = R.string.adapter_error_ljx;
                break;
            case 0x93:
                text = R.string.adapter_error_lw;
                break;
            case 0xa1:
                text = R.string.adapter_error_dc;
                break;
            case 0xb1:
                text = R.string.adapter_error_tly;
                break;
            case 0xd1:
                text = R.string.adapter_error_xj;
                break;
            default:
                text = R.string.adapter_error_qt;
                break;
        }
        // Unlike in renameDevice, textView must not be null here.
        textView.setText(context.getString(text));
    }
}
