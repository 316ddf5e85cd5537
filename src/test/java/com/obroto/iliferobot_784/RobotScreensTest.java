package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.ROBOT;
import static standin.StandInProcess.await;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.google.gson.JsonObject;
import com.obroto.iliferobot_784.activity.MainActivity;
import com.obroto.iliferobot_784.activity.MapActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.fragment.PersonalFragment;
import com.obroto.iliferobot_784.utils.SpUtils;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Sdk;
import standin.StandInProcess;

/**
 * J9 the robot screen, against the stand-in robot: its state, a cleaning mode, pushed changes,
 * errors and the remote control.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotScreensTest {
    static StandInProcess standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandInProcess(ROBOT + ":ilifex785ai:6462", "zhiyi7:zhiyitest:7");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Before
    public void fresh() {
        AC.accountMgr().logout();
        DeviceFragment.isStop = false;
        PersonalFragment.isClick = false;
    }

    /**
     * A new account that owns the robot, standing by; the robot opened from the device list.
     */
    static MapActivity openRobot(String email, String physicalId) throws Exception {
        Sdk.signUp(standIn, email, "secret12");
        standIn.command("bind " + email + " " + physicalId);
        standIn.command("set " + physicalId + " error 0");
        standIn.command("set " + physicalId + " work_pattern 2");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listView);
        Screens.awaitRows(list, 1, R.id.tv_status, main.getString(R.string.dev_fgm_online));
        View row = list.getChildAt(0).findViewById(R.id.slidingMenu);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Screens.awaitStarted(main, MapActivity.class)).setup().get();
        Screens.awaitText(map, R.id.tv_state, map.getString(R.string.map_aty_standby_mode));
        return map;
    }

    /**
     * The screen the activity opens when the view is clicked.
     */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) throws Exception {
        from.findViewById(viewId).performClick();
        return Robolectric.buildActivity(screen, Screens.awaitStarted(from, screen)).setup().get();
    }

    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void awaitRobot(final String physicalId, final String key, final long value) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return standIn.robot(physicalId).get(key).getAsLong() == value;
            }
        });
    }

    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void robotScreenFollowsTheRobot() throws Exception {
        standIn.command("set " + ROBOT + " battery 50");
        final MapActivity map = openRobot("map@example.com", ROBOT);
        assertEquals(R.drawable.map_aty_battery3, imageOf(map, R.id.image_battery));

        SpUtils.saveInt(map, ROBOT + "workMode", 6);
        map.findViewById(R.id.tab_start).performClick();
        Screens.awaitText(map, R.id.tv_start, map.getString(R.string.map_aty_stop_clean));
        assertTrue(map.findViewById(R.id.image_start).isSelected());
        assertEquals(6, standIn.robot(ROBOT).get("work_pattern").getAsInt());

        standIn.command("set " + ROBOT + " work_pattern 9");
        Screens.awaitText(map, R.id.tv_state, map.getString(R.string.map_aty_charge));
        assertEquals(R.drawable.map_aty_charging, imageOf(map, R.id.image_battery));

        standIn.command("set " + ROBOT + " error 33");
        final PopupWindow error = (PopupWindow) field(map, "popWnd_error");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.isShowing();
            }
        });
        assertEquals(map.getString(R.string.adapter_error_td),
                ((TextView) error.getContentView().findViewById(R.id.tv_error)).getText().toString());

        standIn.command("set " + ROBOT + " error 0");
        standIn.command("set " + ROBOT + " work_pattern 2");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.findViewById(R.id.image_control).isClickable() && !error.isShowing();
            }
        });
        map.findViewById(R.id.image_control).performClick();
        PopupWindow control = (PopupWindow) field(map, "popWnd_control");
        assertTrue(control.isShowing());
        View forward = control.getContentView().findViewById(R.id.tv_forward);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        awaitRobot(ROBOT, "work_pattern", 10);
        assertEquals(1, standIn.robot(ROBOT).get("direction").getAsInt());
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        awaitRobot(ROBOT, "work_pattern", 2);
    }
}
