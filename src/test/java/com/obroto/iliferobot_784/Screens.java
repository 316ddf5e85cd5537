package com.obroto.iliferobot_784;

import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.await;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/**
 * Waiting for what the app's screens show while the stand-in answers.
 */
class Screens {
    static void layout(View view) {
        // A fixed 1080 by 1920 size; unless it is laid out, a RecyclerView makes no child rows and
        // getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * A tap: finger down and up on the spot, as a swipe row needs it.
     */
    static void tap(View view) {
        // Down and up on one spot 10 ms apart, inside the view, so it reads as a tap, not a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * A private field of the app's object.
     */
    static Object field(Object object, String name) throws Exception {
        // Looks only in the object's own class; a field declared in a superclass is not found.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void awaitText(final Activity activity, final int id, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
    }

    /**
     * The intent of the screen the activity starts next, waiting for it.
     */
    static Intent awaitStarted(final Activity activity, final Class<?> screen) throws Exception {
        // An array, so the anonymous class can hand the intent back out.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Intents for other screens are taken off the queue and dropped while waiting.
                if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * Waits until the list shows the given number of rows and, if given, the last row's view of
     * that id shows the text.
     */
    static void awaitRows(final RecyclerView list, final int rows, final int id, final String text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Laid out on every poll, so rows added since the last poll get child views.
                layout(list);
                // Both the adapter's count and the laid-out children must match.
                if (list.getAdapter() == null || list.getAdapter().getItemCount() != rows || list.getChildCount() != rows) {
                    return false;
                }
                // A null text skips the text check, which also keeps rows 0 from reading
                // getChildAt(-1).
                return text == null || text.equals(((TextView) list.getChildAt(rows - 1).findViewById(id)).getText().toString());
            }
        });
    }
}
