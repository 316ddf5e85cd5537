/*
 * Robolectric tests of the main screen's device list against the standIn fixture and its robot.
 * Each test signs a user up through Sdk and shapes the fixture with text commands: bind a robot,
 * set a firmware version or a profile field. It then sets up MainActivity and waits for list rows,
 * images, toasts, the firmware badge or started activities. Static flags on DeviceFragment and
 * PersonalFragment are not reset by building new activities, so the @Before method clears them.
 */
package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.ROBOT;
import static standin.StandInProcess.SUB_DOMAIN;
import static standin.StandInProcess.await;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.google.zxing.client.android.Intents;
import com.obroto.iliferobot_784.activity.LoginActivity;
import com.obroto.iliferobot_784.activity.MainActivity;
import com.obroto.iliferobot_784.activity.MapActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.fragment.PersonalFragment;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Sdk;
import standin.StandInTest;

/**
 * J5 the device list, J7 binding a shared robot by its code and J8 the firmware badge, on the
 * main screen against the stand-in cloud and robot.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends StandInTest {
    @Before
    public void appState() {
        // Every test starts with isStop false and isClick false; sharedCodeBindsTheRobot expects
        // isClick to turn true.
        DeviceFragment.isStop = false;
        PersonalFragment.isClick = false;
    }

    /**
     * Waits for the listView to hold the given number of rows, passing status as the text awaited
     * in tv_status. Null is passed when waiting for an empty list.
     */
    private static void awaitRows(MainActivity main, int rows, String status) throws Exception {
        Screens.awaitRows((RecyclerView) main.findViewById(R.id.listView), rows, R.id.tv_status, status);
    }

    @Test
    public void listsTheBoundRobotAndUnbindsIt() throws Exception {
        Sdk.signUp(standIn, "list@example.com", "secret12");
        standIn.command("bind list@example.com " + ROBOT);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        awaitRows(main, 1, main.getString(R.string.dev_fgm_online));
        View row = ((RecyclerView) main.findViewById(R.id.listView)).getChildAt(0);
        assertEquals(ROBOT, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The product picture loads later than the row, so it is polled until a drawable is set.
        final ImageView picture = (ImageView) row.findViewById(R.id.image_product);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
        // a profile of no known source is rewritten to lidl
        ACObject profile = Sdk.call(new Sdk.Caller<ACObject>() {
            @Override
            public void call(PayloadCallback<ACObject> callback) {
                AC.accountMgr().getUserProfile(callback);
            }
        });
        assertEquals("lidl", profile.getString("account_src"));

        View slidingMenu = row.findViewById(R.id.slidingMenu);
        // Uses Screens.tap rather than performClick. The started MapActivity is only recorded, so
        // the test reads its class name.
        Screens.tap(slidingMenu);
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Deleting unbinds the robot: the list empties, bt_add shows and standIn reports owner 0.
        row.findViewById(R.id.item_delete).performClick();
        awaitRows(main, 0, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_add).getVisibility());
        assertEquals(0, standIn.robot(ROBOT).get("owner").getAsLong());
    }

    @Test
    public void foreignAccountSourceIsSignedOut() throws Exception {
        Sdk.signUp(standIn, "medion@example.com", "secret12");
        // The profile field is set before MainActivity starts, so its first profile check sees it,
        // signs out, shows login_aty_account_no and starts LoginActivity.
        standIn.command("profile medion@example.com account_src medion");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AC.accountMgr().isLogin();
            }
        });
        assertEquals(main.getString(R.string.login_aty_account_no), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedCodeBindsTheRobot() throws Exception {
        Sdk.signUp(standIn, "owner@example.com", "secret12");
        standIn.command("bind owner@example.com " + ROBOT);
        // The fixture's device id for the robot, which getShareCode needs.
        final long deviceId = standIn.robot(ROBOT).get("deviceId").getAsLong();
        String code = Sdk.call(new Sdk.Caller<String>() {
            @Override
            public void call(PayloadCallback<String> callback) {
                AC.bindMgr().getShareCode(SUB_DOMAIN, deviceId, callback);
            }
        });
        // The owner logs out so that a second account redeems the code.
        AC.accountMgr().logout();
        Sdk.signUp(standIn, "friend@example.com", "secret12");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The friend starts with no rows, so the row awaited later can only come from redeeming
        // the code.
        awaitRows(main, 0, null);
        main.findViewById(R.id.rl_personal).performClick();
        PersonalFragment personal = (PersonalFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG);
        personal.getView().findViewById(R.id.rl_scan).performClick();
        assertTrue(PersonalFragment.isClick);
        Intent scan = shadowOf(main).getNextStartedActivity();
        // Answers the recorded scan intent with RESULT_OK and the share code under
        // Intents.Scan.RESULT, as a scanner returning it would.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        awaitRows(main, 1, main.getString(R.string.dev_fgm_online));
        // After redeeming, the robot has two users: the owner and the friend.
        assertEquals(2, standIn.robot(ROBOT).getAsJsonArray("users").size());
    }

    @Test
    public void newerFirmwareShowsBadgeAndPopup() throws Exception {
        Sdk.signUp(standIn, "ota@example.com", "secret12");
        standIn.command("bind ota@example.com " + ROBOT);
        standIn.command("bind ota@example.com zhiyi7");
        // the update is for the first of two robots, whose checks answer in any order
        standIn.command("firmware " + ROBOT + " 1.1.0");
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.tv_point).getVisibility() == View.VISIBLE;
            }
        });
        // The badge shows 1 for one robot to update out of two bound.
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_point)).getText().toString());
        // Screens.field reads private MainActivity fields by name: the popup must be open, and
        // devNeedUpdate and adapter must each hold one entry.
        assertTrue(((PopupWindow) Screens.field(main, "updatePop")).isShowing());
        assertEquals(1, ((List<ACUserDevice>) Screens.field(main, "devNeedUpdate")).size());
        assertEquals(1, ((RecyclerView.Adapter<?>) Screens.field(main, "adapter")).getItemCount());
        // Sets the firmware back to 1.0.0 so the refresh below finds nothing to update.
        standIn.command("firmware " + ROBOT + " 1.0.0");
        // the list again with nothing to update: the badge goes
        ((DeviceFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG)).onRefresh();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.tv_point).getVisibility() == View.GONE;
            }
        });
    }
}
