/*
 * Draws a grey track over the whole view, then paints the fill from the left edge on top of it.
 * setProgress stores a clamped level and requests a redraw.
 */
package com.obroto.iliferobot_784.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar that shows a level from 0 to 100: filled green, red below 20.
 */
public class HorProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public HorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 draws full and -5 draws empty.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(progress < 20 ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x43, 0xA0, 0x47));
        // Float division keeps the fill exact: at a width of 300 px and progress 45, the fill ends
        // at 135 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
