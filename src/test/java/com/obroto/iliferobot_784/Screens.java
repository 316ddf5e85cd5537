package com.obroto.iliferobot_784;

import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.await;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/**
 * Waiting for what the app's screens show while the stand-in answers.
 */
class Screens {
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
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
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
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
                layout(list);
                if (list.getAdapter() == null || list.getAdapter().getItemCount() != rows || list.getChildCount() != rows) {
                    return false;
                }
                return text == null || text.equals(((TextView) list.getChildAt(rows - 1).findViewById(id)).getText().toString());
            }
        });
    }
}
