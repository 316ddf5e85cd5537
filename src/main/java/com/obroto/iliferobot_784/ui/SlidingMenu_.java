/*
 * Decides on each finger lift what the row does. A lift with little movement counts as a tap: it
 * closes an open menu, or else reports a click. Any other end of a gesture snaps the row open or
 * shut, depending on how far it has scrolled compared with half the menu's width. onMeasure forces
 * the content child to the row's width, so the menu starts just past the right edge.
 */
package com.obroto.iliferobot_784.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A list row that slides left to show its menu (the row's second child). Its only child is a
 * horizontal layout of the content, as wide as the row, and the menu. A tap on the closed row
 * goes to the CustomOnClickListener.
 */
public class SlidingMenu_ extends HorizontalScrollView {
    public interface CustomOnClickListener {
        void onClick();
    }

    private CustomOnClickListener listener;
    /**
     * Changed only by openMenu and closeMenu; a scroll by other means leaves it as it was.
     */
    private boolean open;
    private float downX;
    private boolean moved;

    public SlidingMenu_(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setCustomOnClickListener(CustomOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) getChildAt(0);
            if (row.getChildCount() > 0) {
                // Set before the parent measures, so this pass already uses it. For example, a 360
                // px row gets 360 px of content, with the menu laid out after it.
                row.getChildAt(0).getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int menuWidth() {
        ViewGroup row = (ViewGroup) getChildAt(0);
        // Uses the laid-out width, so it is 0 before the first layout and when there is no menu
        // child.
        return row.getChildCount() > 1 ? row.getChildAt(1).getWidth() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the finger is more than 8 dp from the down point, the gesture stays a drag
                // even if the finger comes back. At density 3 that threshold is 24 px.
                moved |= Math.abs(ev.getX() - downX) > getResources().getDisplayMetrics().density * 8;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!moved && ev.getAction() == MotionEvent.ACTION_UP) {
                    if (open) {
                        closeMenu();
                    } else if (listener != null) {
                        listener.onClick();
                    }
                } else if (getScrollX() > menuWidth() / 2) {
                    openMenu();
                } else {
                    closeMenu();
                }
                // Consumed here, so the scroll view's own fling on lift does not move the row
                // after the snap starts.
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void openMenu() {
        smoothScrollTo(menuWidth(), 0);
        open = true;
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
        open = false;
    }

    public boolean isOpen() {
        return open;
    }
}
