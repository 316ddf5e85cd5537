/*
 * Boots the app's launcher activity under Robolectric with native graphics, while a CloudStandIn
 * child process runs for the whole test. The finally block stops that process even when a step
 * throws. The launcher class comes from the package manager's launch intent, so the test names no
 * activity of its own. After setup the main looper is idled, so posted work runs first. Then the
 * decor view is measured, laid out and drawn into a bitmap at a fixed 1080 by 1920 pixels, and its
 * visible texts are printed by a depth-first walk.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInProcess;

/**
 * Starts the app as a phone would, against the stand-in cloud: the stand-in from stubs/, the app
 * from its manifest and its launcher activity. The host's part is only that the phone's Wi-Fi is
 * this machine's loopback. Leaves a picture of the first screen in target/main-screen.png and
 * prints the texts it shows. Run: mvn -q -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        StandInProcess standIn = new StandInProcess();
        try {
            Context app = RuntimeEnvironment.getApplication();
            DhcpInfo loopback = new DhcpInfo();
            loopback.ipAddress = 0x0100007F;
            loopback.netmask = 0xFFFFFFFF;
            // Robolectric's WifiManager shadow hands this DHCP info to the app. The all-ones
            // netmask limits the network to that single address.
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs what setup posted to the main looper, so the screen drawn below already
            // includes it.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The decor view has no real window size here, so it is measured and laid out by hand.
            // EXACTLY forces 1080 by 1920 whatever the layout asks for.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream creates no directories, so target/ must already exist or this
            // throws.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // The quality argument is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(launcher.getSimpleName() + " shows (picture in target/main-screen.png):");
            printTexts(screen);
        } finally {
            standIn.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts under a
        // GONE or INVISIBLE parent are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as Button, print here too; empty ones print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
