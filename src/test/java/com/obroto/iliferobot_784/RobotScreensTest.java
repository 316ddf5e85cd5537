/*
 * Exercises the robot's screens in Robolectric against a robot held by the standIn process. Most
 * tests sign up a fresh account, bind the robot by command and open it from the device list, then
 * reach setting sub-screens through open, each built from the intent the previous screen started.
 * State flows both ways: commands change the robot's fields and the test waits for the screen to
 * follow, while taps on screens are checked by polling the robot's JSON with awaitRobot. Static
 * flags on DeviceFragment, PersonalFragment and SettingActivity outlive a single test, so they are
 * reset before each test or inside it.
 */
package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.ROBOT;
import static standin.StandInProcess.await;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACUserDevice;
import com.google.gson.JsonArray;
import com.obroto.iliferobot_784.activity.ClockingActivity;
import com.obroto.iliferobot_784.activity.ClockingActivity_780_;
import com.obroto.iliferobot_784.activity.ConsumesActivity;
import com.obroto.iliferobot_784.activity.HistoryActivity;
import com.obroto.iliferobot_784.activity.ModeSetActivity;
import com.obroto.iliferobot_784.activity.OtaActivity;
import com.obroto.iliferobot_784.activity.SettingActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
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

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Sdk;
import standin.StandInProcess;
import standin.StandInTest;

/**
 * The robot's screens against the stand-in robot: J9 the robot screen (state, a cleaning mode,
 * pushed changes, errors, remote control), J10 settings, J11 firmware update, J12 consumables,
 * J13 room mode and forces, J14 timers, J15 cleaning history.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotScreensTest extends StandInTest {
    /**
     * DeviceFragment.isStop and PersonalFragment.isClick are static, so a value left by an earlier
     * test would carry into the next one; they are reset before each test.
     */
    @Before
    public void appState() {
        DeviceFragment.isStop = false;
        PersonalFragment.isClick = false;
    }

    /**
     * A new account that owns the robot, standing by; the robot opened from the device list.
     */
    static MapActivity openRobot(String email, String physicalId) throws Exception {
        // Each caller passes a distinct email because the account is created fresh every time; the
        // bind command then gives the new account ownership.
        Sdk.signUp(standIn, email, "secret12");
        standIn.command("bind " + email + " " + physicalId);
        return openFromList(physicalId);
    }

    /**
     * The robot, standing by, opened from the signed-in user's device list.
     */
    static MapActivity openFromList(String physicalId) throws Exception {
        // Error 0 and work_pattern 2 put the robot in the state that the map screen shows as
        // standby, which the final awaitText checks.
        standIn.command("set " + physicalId + " error 0");
        standIn.command("set " + physicalId + " work_pattern 2");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listView);
        // The row is tapped only once its status reads online, so the map screen opens for a
        // reachable robot.
        Screens.awaitRows(list, 1, R.id.tv_status, main.getString(R.string.dev_fgm_online));
        View row = list.getChildAt(0).findViewById(R.id.slidingMenu);
        // The row's sliding menu takes the touches, so a down and up pair sent through Screens.tap
        // is used instead of performClick.
        Screens.tap(row);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, Screens.awaitStarted(main, MapActivity.class)).setup().get();
        Screens.awaitText(map, R.id.tv_state, map.getString(R.string.map_aty_standby_mode));
        return map;
    }

    /**
     * The screen the activity opens when the view is clicked.
     */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) throws Exception {
        from.findViewById(viewId).performClick();
        // The click may start the screen only after an asynchronous answer, so awaitStarted polls
        // for the intent instead of reading the next intent once.
        return Robolectric.buildActivity(screen, Screens.awaitStarted(from, screen)).setup().get();
    }

    static void awaitRobot(final String physicalId, final String key, final Object value) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The expected value is compared through String.valueOf, so numbers and text both
                // fit; for example, 10 is matched as "10" against the field's string form.
                return standIn.robot(physicalId).get(key).getAsString().equals(String.valueOf(value));
            }
        });
    }

    private static int imageOf(Activity activity, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons can be
        // compared as R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void robotScreenFollowsTheRobot() throws Exception {
        // The battery level is set before opening, so the first render already uses 50, which must
        // show as map_aty_battery3.
        standIn.command("set " + ROBOT + " battery 50");
        final MapActivity map = openRobot("map@example.com", ROBOT);
        assertEquals(R.drawable.map_aty_battery3, imageOf(map, R.id.image_battery));

        // plan cleaning chosen in the settings is what start runs
        open(map, R.id.image_setting, SettingActivity.class).findViewById(R.id.rl_plan).performClick();
        map.findViewById(R.id.tab_start).performClick();
        // the robot's answer unlocks the tabs; a change after it is not undone by a late answer
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.findViewById(R.id.tab_start).isClickable();
            }
        });
        assertEquals(map.getString(R.string.map_aty_stop_clean), Screens.text(map, R.id.tv_start));
        assertTrue(map.findViewById(R.id.image_start).isSelected());
        assertEquals(6, standIn.robot(ROBOT).get("work_pattern").getAsInt());

        // This is a pushed change with no tap: work_pattern 9 must reach the screen as the charge
        // state and the charging battery icon.
        standIn.command("set " + ROBOT + " work_pattern 9");
        Screens.awaitText(map, R.id.tv_state, map.getString(R.string.map_aty_charge));
        assertEquals(R.drawable.map_aty_charging, imageOf(map, R.id.image_battery));

        standIn.command("set " + ROBOT + " error 33");
        // The error popup is a private field read by reflection, because it is not part of the
        // activity's view tree.
        final PopupWindow error = (PopupWindow) Screens.field(map, "popWnd_error");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.isShowing();
            }
        });
        // Error 33 must show the adapter_error_td text in the popup.
        assertEquals(map.getString(R.string.adapter_error_td),
                ((TextView) error.getContentView().findViewById(R.id.tv_error)).getText().toString());

        standIn.command("set " + ROBOT + " error 0");
        standIn.command("set " + ROBOT + " work_pattern 2");
        // Clearing the error and returning to standby must both hide the popup and make the
        // control button clickable again before it is tapped.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.findViewById(R.id.image_control).isClickable() && !error.isShowing();
            }
        });
        map.findViewById(R.id.image_control).performClick();
        PopupWindow control = (PopupWindow) Screens.field(map, "popWnd_control");
        assertTrue(control.isShowing());
        View forward = control.getContentView().findViewById(R.id.tv_forward);
        // Holding forward is a bare ACTION_DOWN; while it is held, the robot reads work_pattern 10
        // with direction 1.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        awaitRobot(ROBOT, "work_pattern", 10);
        assertEquals(1, standIn.robot(ROBOT).get("direction").getAsInt());
        // Releasing the button brings the robot back to work_pattern 2, the standby value set
        // above.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        awaitRobot(ROBOT, "work_pattern", 2);
    }

    /**
     * Returns the latest dialog once it shows the given view, which tells apart dialogs opened by
     * different actions.
     */
    private static Dialog awaitDialogWith(final int viewId) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A tap on the first row's content, as its sliding menu takes it.
     */
    private static void tapFirstRow(RecyclerView list) {
        // The sliding menu's onTouchEvent is called directly, so the down and up pair at 5,5
        // reaches the menu itself rather than its children.
        View menu = list.getChildAt(0).findViewById(R.id.slidingMenu);
        menu.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        menu.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static JsonArray timers(String physicalId) throws Exception {
        // The robot's timer table is a flat JSON array; the timer test reads its slots by index.
        return standIn.robot(physicalId).getAsJsonArray("timers");
    }

    @Test
    public void settingsReachTheRobot() throws Exception {
        MapActivity map = openRobot("settings@example.com", ROBOT);
        // The robot is put back in standby after opening, so the suction toggle and the find-robot
        // beep start from a known work_pattern.
        standIn.command("set " + ROBOT + " work_pattern 2");
        final SettingActivity setting = open(map, R.id.image_setting, SettingActivity.class);
        // One tap must set the robot's suction to 1 and, once the robot answers, select the switch
        // on screen.
        setting.findViewById(R.id.rl_suction).performClick();
        awaitRobot(ROBOT, "suction", 1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return setting.findViewById(R.id.tv_suction_switch).isSelected();
            }
        });

        setting.findViewById(R.id.rl_robotName).performClick();
        Dialog rename = awaitDialogWith(R.id.et_name);
        ((EditText) rename.findViewById(R.id.et_name)).setText("Kitchen");
        rename.findViewById(R.id.tv_confirm).performClick();
        awaitRobot(ROBOT, "name", "Kitchen");
        Screens.awaitText(setting, R.id.tv_devName, "Kitchen");

        // Beeps are a counter, so the find-robot tap is checked as one more than the count read
        // before it.
        int beeps = standIn.robot(ROBOT).get("beeps").getAsInt();
        setting.findViewById(R.id.rl_findRobot).performClick();
        awaitRobot(ROBOT, "beeps", beeps + 1);
        // tv_timer becomes visible after the find-robot tap, and work_pattern still reading 2
        // shows that the tap did not start a clean.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return setting.findViewById(R.id.tv_timer).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(2, standIn.robot(ROBOT).get("work_pattern").getAsInt());

        setting.findViewById(R.id.rl_facReset).performClick();
        // The confirmation dialog is recognised by tv_dialog_cancel; confirming the reset returns
        // to MainActivity and sets the robot's owner to 0.
        awaitDialogWith(R.id.tv_dialog_cancel).findViewById(R.id.tv_confirm).performClick();
        Screens.awaitStarted(setting, MainActivity.class);
        assertEquals(0, standIn.robot(ROBOT).get("owner").getAsLong());
    }

    @Test
    public void onlyTheOwnerRenames() throws Exception {
        Sdk.signUp(standIn, "admin@example.com", "secret12");
        standIn.command("bind admin@example.com " + ROBOT);
        // deviceId is read from the robot after binding, and the share code is fetched as the
        // admin before logging out.
        final long deviceId = standIn.robot(ROBOT).get("deviceId").getAsLong();
        final String code = Sdk.call(new Sdk.Caller<String>() {
            @Override
            public void call(PayloadCallback<String> callback) {
                AC.bindMgr().getShareCode(StandInProcess.SUB_DOMAIN, deviceId, callback);
            }
        });
        AC.accountMgr().logout();
        Sdk.signUp(standIn, "guest@example.com", "secret12");
        // The guest joins by share code, so the robot stays owned by the admin account.
        Sdk.call(new Sdk.Caller<ACUserDevice>() {
            @Override
            public void call(PayloadCallback<ACUserDevice> callback) {
                AC.bindMgr().bindDeviceWithShareCode(code, callback);
            }
        });
        SettingActivity setting = open(openFromList(ROBOT), R.id.image_setting, SettingActivity.class);
        setting.findViewById(R.id.rl_robotName).performClick();
        // A guest's tap on the name row only shows a toast, and the robot's name stays equal to
        // ROBOT.
        assertEquals(setting.getString(R.string.setting_aty_only_admin), ShadowToast.getTextOfLatestToast());
        assertEquals(ROBOT, standIn.robot(ROBOT).get("name").getAsString());
    }

    @Test
    public void firmwareUpdateReachesTheTarget() throws Exception {
        MapActivity map = openRobot("firmware@example.com", ROBOT);
        // The firmware command offers 2.0.0, and the robot's firmware field must read that value
        // after the update.
        standIn.command("firmware " + ROBOT + " 2.0.0");
        SettingActivity setting = open(map, R.id.image_setting, SettingActivity.class);
        OtaActivity ota = open(setting, R.id.rl_ota, OtaActivity.class);
        ota.findViewById(R.id.bt_update).performClick();
        awaitDialogWith(R.id.layout_confirm).findViewById(R.id.tv_confirm).performClick();
        awaitRobot(ROBOT, "firmware", "2.0.0");
        Screens.awaitToast(ota.getString(R.string.ota_aty_update_done));

        // the update's own report ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // Drains every intent the finished update queued on ota.
        while (shadowOf(ota).getNextStartedActivity() != null) {
            // the main screen that update opens
        }
        // confirmed with no upgrade at hand: the wait is called off and no update is reported
        SettingActivity.info = null;
        // With SettingActivity.info cleared, the new OtaActivity has no upgrade at hand; it is
        // built without any intent.
        OtaActivity again = Robolectric.buildActivity(OtaActivity.class).setup().get();
        again.findViewById(R.id.bt_update).performClick();
        Dialog confirm = awaitDialogWith(R.id.layout_confirm);
        confirm.findViewById(R.id.tv_confirm).performClick();
        // After 65 idle seconds, the confirm dialog must be gone and nothing may have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static int progress(Activity activity, int id) throws Exception {
        // Reads the bar's private progress field by reflection.
        return (Integer) Screens.field(activity.findViewById(id), "progress");
    }

    @Test
    public void consumablesShowAndReset() throws Exception {
        MapActivity map = openRobot("consumes@example.com", ROBOT);
        // The clean command runs the robot for 3600 seconds, which wears the consumables; their
        // values are read before the screen opens.
        standIn.command("clean " + ROBOT + " 3600");
        final JsonArray worn = standIn.robot(ROBOT).getAsJsonArray("consumables");
        final ConsumesActivity consumes = open(open(map, R.id.image_setting, SettingActivity.class), R.id.rl_consume, ConsumesActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Index 2 of the consumables array feeds the filter bar and index 0 feeds the side
                // bar.
                return progress(consumes, R.id.pb_filter) == worn.get(2).getAsInt() && progress(consumes, R.id.pb_side) == worn.get(0).getAsInt();
            }
        });
        // The filter must be below 100 so that the reset to 100 below is a visible change.
        assertTrue(worn.get(2).getAsInt() < 100);

        // Resetting a consumable is a long press followed by a confirm dialog.
        consumes.findViewById(R.id.rl_filter).performLongClick();
        awaitDialogWith(R.id.tv_dialog_cancel).findViewById(R.id.tv_confirm).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return standIn.robot(ROBOT).getAsJsonArray("consumables").get(2).getAsInt() == 100
                        && progress(consumes, R.id.pb_filter) == 100;
            }
        });
        // Only the filter is reset, so the side value at index 0 keeps its worn value.
        assertEquals(worn.get(0).getAsInt(), standIn.robot(ROBOT).getAsJsonArray("consumables").get(0).getAsInt());
    }

    /**
     * A spinner's new selection needs a layout pass and an idle looper before its listener runs.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        Screens.layout(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void roomModeAndForcesReachTheRobot() throws Exception {
        MapActivity map = openRobot("modes@example.com", ROBOT);
        ModeSetActivity modes = open(open(map, R.id.image_setting, SettingActivity.class), R.id.rl_mode, ModeSetActivity.class);
        // The screen is laid out and idled once before the first select, so the spinners' setup
        // callbacks run before any choice is made.
        Screens.layout(modes.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 in each spinner must show on the robot as room_mode 2, suction 1 and force 1
        // respectively.
        select(modes, R.id.spRoomMode, 2);
        awaitRobot(ROBOT, "room_mode", 2);
        select(modes, R.id.spDustForce, 2);
        awaitRobot(ROBOT, "suction", 1);
        select(modes, R.id.spMopForce, 2);
        awaitRobot(ROBOT, "force", 1);
    }

    @Test
    public void timersAreAddedSwitchedAndDeleted() throws Exception {
        MapActivity map = openRobot("timers@example.com", ROBOT);
        standIn.command("set " + ROBOT + " work_pattern 2");
        final ClockingActivity_780_ timer = open(open(map, R.id.image_setting, SettingActivity.class), R.id.rl_timing, ClockingActivity_780_.class);
        // The table starts empty: tv_noRecord shows and rl_open does not.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timer.findViewById(R.id.tv_noRecord).isShown();
            }
        });
        assertFalse(timer.findViewById(R.id.rl_open).isShown());
        timer.findViewById(R.id.bt_add).performClick();
        // Picking Monday only, then saving, gives one row that reads every Monday.
        timer.findViewById(R.id.image_mon).performClick();
        timer.findViewById(R.id.tv_save).performClick();
        RecyclerView list = (RecyclerView) timer.findViewById(R.id.clock_list);
        Screens.awaitRows(list, 1, R.id.tv_repeat, timer.getString(R.string.clock_aty_time_every_mon));
        JsonArray slots = timers(ROBOT);
        // After the Monday save, slots 0 and 1 read 1 and slot 2 reads 0x01.
        assertEquals(1, slots.get(0).getAsInt());
        assertEquals(1, slots.get(1).getAsInt());
        assertEquals(0x01, slots.get(2).getAsInt());

        // Tapping the switch must set slot 1 to 0 and show the row as closed.
        list.getChildAt(0).findViewById(R.id.image_switch).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return timers(ROBOT).get(1).getAsInt() == 0;
            }
        });
        Screens.awaitRows(list, 1, R.id.tv_status, timer.getString(R.string.clock_aty_close));
        list.getChildAt(0).findViewById(R.id.item_delete).performClick();
        // Zero rows are awaited with no text check, and the robot's slot 2 then reads 0.
        Screens.awaitRows(list, 0, 0, null);
        assertEquals(0, timers(ROBOT).get(2).getAsInt());

        timer.findViewById(R.id.bt_add).performClick();
        timer.findViewById(R.id.image_wed).performClick();
        timer.findViewById(R.id.tv_save).performClick();
        Screens.awaitRows(list, 1, R.id.tv_repeat, timer.getString(R.string.clock_aty_time_every_wed));
        // an add called off, then an edit that moves the timer to another day
        timer.findViewById(R.id.bt_add).performClick();
        timer.findViewById(R.id.tv_cancel).performClick();
        // Editing is opened by a touch on the row's sliding menu; after Friday is tapped and
        // saved, the one row reads every Friday.
        tapFirstRow(list);
        timer.findViewById(R.id.image_fri).performClick();
        timer.findViewById(R.id.tv_save).performClick();
        Screens.awaitRows(list, 1, R.id.tv_repeat, timer.getString(R.string.clock_aty_time_every_fri));

        // a switch the robot never took stays out of the table that the next save writes
        standIn.command("set " + ROBOT + " online 0");
        // With the robot offline, the switch tap only shows the offline toast.
        list.getChildAt(0).findViewById(R.id.image_switch).performClick();
        Screens.awaitToast(timer.getString(R.string.clock_aty_dev_offline));
        standIn.command("set " + ROBOT + " online 1");
        // A Monday timer added once the robot is back online gives two rows, and slot 21 must then
        // read 1.
        timer.findViewById(R.id.bt_add).performClick();
        timer.findViewById(R.id.image_mon).performClick();
        timer.findViewById(R.id.tv_save).performClick();
        Screens.awaitRows(list, 2, 0, null);
        assertEquals(1, timers(ROBOT).get(21).getAsInt());
    }

    @Test
    public void timersOfTheTestModelLoad() throws Exception {
        // A second robot, zhiyi7 of the zhiyitest model, is bound; the raw message sent next gives
        // it a timer before the screen opens, which must list as Monday and Wednesday.
        Sdk.signUp(standIn, "zhiyi@example.com", "secret12");
        standIn.command("bind zhiyi@example.com zhiyi7");
        Sdk.call(new Sdk.Caller<ACDeviceMsg>() {
            @Override
            public void call(PayloadCallback<ACDeviceMsg> callback) {
                AC.bindMgr().sendToDeviceWithOption("zhiyitest", "zhiyi7", new ACDeviceMsg(0x4A, new byte[]{2, 1, 0x05, 8, 30}), 2, callback);
            }
        });
        MapActivity map = openFromList("zhiyi7");
        // This model opens ClockingActivity rather than ClockingActivity_780_.
        final ClockingActivity timer = open(open(map, R.id.image_setting, SettingActivity.class), R.id.rl_timing, ClockingActivity.class);
        RecyclerView list = (RecyclerView) timer.findViewById(R.id.clock_list);
        Screens.awaitRows(list, 1, R.id.tv_repeat,
                timer.getString(R.string.clock_aty_time_mon) + " " + timer.getString(R.string.clock_aty_time_wed));

        // an add called off, then the timer edited down to no day: it stays, with no day shown
        timer.findViewById(R.id.bt_add).performClick();
        timer.findViewById(R.id.tv_cancel).performClick();
        tapFirstRow(list);
        timer.findViewById(R.id.image_mon).performClick();
        timer.findViewById(R.id.image_wed).performClick();
        // Tapping Monday and Wednesday again clears both days, leaving tv_days empty.
        assertEquals("", Screens.text(timer, R.id.tv_days));
        timer.findViewById(R.id.tv_save).performClick();
        // The saved row still exists, with an empty repeat text.
        Screens.awaitRows(list, 1, R.id.tv_repeat, "");
    }

    @Test
    public void historyShowsTheFinishedRun() throws Exception {
        MapActivity map = openRobot("history@example.com", ROBOT);
        // The 1800-second clean is 30 minutes, the duration the last history row must show, and
        // its area must read 90.0㎡.
        standIn.command("clean " + ROBOT + " 1800");
        // runs is the robot's history count after the clean; the list must hold that many rows,
        // and the last one, at runs - 1, is checked.
        final int runs = standIn.robot(ROBOT).get("history").getAsInt();
        final HistoryActivity history = open(open(map, R.id.image_setting, SettingActivity.class), R.id.rl_history, HistoryActivity.class);
        final ListView list = (ListView) history.findViewById(R.id.listView);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == runs;
            }
        });
        // The row is built straight from the adapter, so the ListView needs no layout.
        View row = list.getAdapter().getView(runs - 1, null, list);
        assertEquals(history.getString(R.string.history_adapter_duration) + " 30 min", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals("Area: 90.0㎡", ((TextView) row.findViewById(R.id.tv_cleanArea)).getText().toString());
        // The date is today's in MM/dd form, so the run is dated the day the test runs.
        assertEquals(new SimpleDateFormat("MM/dd").format(new Date()), ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.tv_empty).getVisibility());
    }
}
