/*
 * Drives the Wi-Fi pairing flow in Robolectric. Before each test, the phone is put on a shadowed
 * Wi-Fi named "home" with a loopback DHCP address. openForm then walks the model list, the guide
 * screen and the add form in that order, building each screen from the intent the previous one
 * started. The pairing test signs up through Sdk, submits a password, waits for the naming dialog
 * and checks that the owner and the new name reach the robot and the device list. The second test
 * checks that an empty password is rejected before anything starts.
 */
package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInProcess.ROBOT;
import static standin.StandInProcess.await;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.obroto.iliferobot_784.activity.AddActivity;
import com.obroto.iliferobot_784.activity.ApGuideActivity;
import com.obroto.iliferobot_784.activity.MainActivity;
import com.obroto.iliferobot_784.activity.SelectActivity_;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Sdk;
import standin.StandInTest;

/**
 * J6: pairing a robot over Wi-Fi, from the model list to the renamed robot in the device list,
 * with the stand-in robot joining the Wi-Fi. The phone's Wi-Fi is "home" on this machine's
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest extends StandInTest {
    /**
     * Runs before each test so that the add form reads an SSID and an address from the shadowed
     * WifiManager; the coarse-location grant is also given here, before any screen is built.
     */
    @Before
    public void phoneOnLoopbackWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo loopback = new DhcpInfo();
        loopback.ipAddress = 0x0100007F;
        loopback.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(loopback);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The form's tv_ssid must show this name, as the pairing test asserts.
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static AddActivity openForm() {
        // setupActivity runs the full create, start and resume cycle, but the RecyclerView has no
        // child rows until it is measured and laid out, hence Screens.layout before the first
        // child is tapped.
        SelectActivity_ select = Robolectric.setupActivity(SelectActivity_.class);
        RecyclerView types = (RecyclerView) select.findViewById(R.id.recyclerView);
        Screens.layout(types);
        // Tapping row 0 picks the first model; the next started intent must name ApGuideActivity
        // or the assertion stops the walk.
        types.getChildAt(0).performClick();
        Intent guide = shadowOf(select).getNextStartedActivity();
        assertEquals(ApGuideActivity.class.getName(), guide.getComponent().getClassName());
        ApGuideActivity apGuide = Robolectric.buildActivity(ApGuideActivity.class, guide).setup().get();
        apGuide.findViewById(R.id.bt_next).performClick();
        // The add form is built from the exact intent the guide started, so any extras the guide
        // put there reach AddActivity.
        ActivityController<AddActivity> add = Robolectric.buildActivity(AddActivity.class, shadowOf(apGuide).getNextStartedActivity()).setup();
        // Window focus and an idle main looper let work posted during setup or on focus run before
        // the form is read.
        add.windowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return add.get();
    }

    @Test
    public void pairsBindsAndRenamesTheRobot() throws Exception {
        // Logging out first makes signUp create the account that becomes the owner; its user id is
        // kept to compare with the robot's owner field.
        AC.accountMgr().logout();
        Sdk.signUp(standIn, "pair@example.com", "secret12");
        final long userId = AC.accountMgr().getUserId();
        final AddActivity add = openForm();
        assertEquals("home", ((TextView) add.findViewById(R.id.tv_ssid)).getText().toString());
        ((EditText) add.findViewById(R.id.et_pass)).setText("wifi-pass1");
        add.findViewById(R.id.bt_connect).performClick();

        // Pairing runs asynchronously against the standIn process; the naming dialog is recognised
        // by holding et_name, not merely by some dialog showing.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.et_name) != null;
            }
        });
        // By the time the naming dialog shows, the robot's owner must already be the signed-up
        // user.
        assertEquals(userId, standIn.robot(ROBOT).get("owner").getAsLong());
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_name)).setText("Living room");
        nameDialog.findViewById(R.id.tv_confirm).performClick();
        // Confirming the name starts MainActivity at once, while the rename reaches the robot
        // later, hence the second await.
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Living room".equals(standIn.robot(ROBOT).get("name").getAsString());
            }
        });

        // A fresh MainActivity loads the account's device list; awaitRows waits until exactly one
        // row reads the new name.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Screens.awaitRows((RecyclerView) main.findViewById(R.id.listView), 1, R.id.tv_name, "Living room");
    }

    @Test
    public void emptyPasswordStartsNothing() throws Exception {
        // No sign-up here, because the empty-password check happens before any network work.
        AddActivity add = openForm();
        add.findViewById(R.id.bt_connect).performClick();
        // The toast, the absence of any dialog and the unchanged button label together show that
        // the click was rejected without a connection starting.
        assertEquals(add.getString(R.string.add_aty_input_pw), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(add.getString(R.string.ap_aty_start_conn), ((TextView) add.findViewById(R.id.bt_connect)).getText().toString());
    }
}
