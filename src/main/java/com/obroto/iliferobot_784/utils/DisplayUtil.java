/*
 * Scales dp by screen density and rounds to the nearest pixel: 10 dp at density 1.5 is 15 px.
 */
package com.obroto.iliferobot_784.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DisplayUtil {
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
