package com.obroto.iliferobot_784.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads images smaller than they are stored.
 */
public class BitmapUtils {
    /**
     * The drawable decoded at 1/sampleSize of its size.
     */
    public static Bitmap compressBitmap(Context context, int resId, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A value of 4 decodes a 400x400 image at 100x100. Values below 1 act as 1.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
