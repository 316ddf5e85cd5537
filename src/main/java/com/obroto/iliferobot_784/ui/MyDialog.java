package com.obroto.iliferobot_784.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obroto.iliferobot_784.utils.DisplayUtil;

/**
 * A dialog of the given style showing a view, widthDp wide (at most the screen's width), at the
 * given gravity.
 */
public class MyDialog extends Dialog {
    public MyDialog(int screenWidth, int screenHeight, Context context, int widthDp, int gravity, View view, int style) {
        super(context, style);
        setContentView(view);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is widthDp in pixels, capped by the screen. For example, 400 dp at density
            // 3 is 1200 px, so a 1080 px screen gets 1080.
            params.width = Math.min(screenWidth, DisplayUtil.dip2px(context, widthDp));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = gravity;
            window.setAttributes(params);
        }
    }
}
