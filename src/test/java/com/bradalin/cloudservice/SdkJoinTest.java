/*
 * Robolectric tests of the SDK right after AC.init, with no server; AC is initialised again before
 * every test. They check that every manager accessor returns an object, that the stored user id
 * alone decides login, and that bad input fails through the callback before anything is sent. The
 * recorder helper collects error codes into the errors list and turns any success into a failed
 * test.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as AC.init joins it: managers, the stored session and the checks before a call leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJoinTest {
    /**
     * JUnit makes a new instance for each test method, so the list starts empty in every test.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void init() {
        AC.init((Application) RuntimeEnvironment.getApplication(), "obroto", 5101, AC.TEST_MODE);
    }

    @Test
    public void everyManagerIsThere() {
        Object[] managers = {AC.accountMgr(), AC.bindMgr(), AC.feedbackMgr(), AC.deviceMgr(), AC.notificationMgr(),
                AC.pushMgr(), AC.classDataMgr(), AC.deviceDataMgr(), AC.customDataMgr(), AC.timerMgr(),
                AC.deviceTimerMgr(1), AC.userTimerMgr(), AC.otaMgr(), AC.fileMgr(), AC.weatherMgr(),
                AC.rankingMgr(), AC.productMgr()};
        for (Object manager : managers) {
            assertNotNull(manager);
        }
    }

    @Test
    public void storedSessionDecidesLogin() {
        // Writes the user id straight into preferences with no login call, so isLogin and
        // getUserId can only be reading the stored value.
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, 42L);
        assertTrue(AC.accountMgr().isLogin());
        assertEquals(42L, AC.accountMgr().getUserId());

        AC.accountMgr().logout();
        assertFalse(AC.accountMgr().isLogin());
        ACMsg msg = new ACMsg();
        msg.setName("anything");
        // Once logged out, a service call must be refused with NO_LOGIN. The (int) cast unboxes
        // the Integer so the numeric assertEquals is chosen.
        AC.sendToService("zc-bind", 1, msg, recorder(ACMsg.class));
        assertEquals(ACException.NO_LOGIN, (int) errors.get(0));
    }

    @Test
    public void activatorForEachListedMode() {
        int[] modes = {ACDeviceActivator.AP, ACDeviceActivator.HF, ACDeviceActivator.MX, ACDeviceActivator.MX_LEGACY,
                ACDeviceActivator.QCSNIFFER, ACDeviceActivator.ESP8266, ACDeviceActivator.REALTEK,
                ACDeviceActivator.AI6060H, ACDeviceActivator.MILL, ACDeviceActivator.BL, ACDeviceActivator.QCLTLINK,
                ACDeviceActivator.HF_V3, ACDeviceActivator.HF_V8};
        for (int mode : modes) {
            assertNotNull("mode " + mode, ACDeviceActivator.of(mode));
        }
        // An unknown mode gives null rather than an exception.
        assertNull(ACDeviceActivator.of(5));
    }

    @Test
    public void deviceMessagesAreCheckedBeforeSending() {
        // Logged in, so the errors below come from the message checks and not from the login
        // check.
        PreferencesUtils.putLong(AC.context, ACConfiguration.KEY_USERID, 42L);
        // Four calls, each bad in one way: an empty physical id, a null message, and codes 63 and
        // 200. Code 0x41 (65) goes through in the cloud tests.
        AC.bindMgr().sendToDeviceWithOption("ilifex785ai", "", new ACDeviceMsg(0x41, new byte[]{0}), 2, recorder(ACDeviceMsg.class));
        AC.bindMgr().sendToDeviceWithOption("ilifex785ai", "ROBOT", null, 2, recorder(ACDeviceMsg.class));
        AC.bindMgr().sendToDeviceWithOption("ilifex785ai", "ROBOT", new ACDeviceMsg(63, new byte[]{0}), 2, recorder(ACDeviceMsg.class));
        AC.bindMgr().sendToDeviceWithOption("ilifex785ai", "ROBOT", new ACDeviceMsg(200, new byte[]{0}), 2, recorder(ACDeviceMsg.class));
        // The count is read right after the calls, so each refusal must reach its callback before
        // sendToDeviceWithOption returns.
        assertEquals(4, errors.size());
        for (int code : errors) {
            assertEquals(ACException.INVALID_PARAMETERS, code);
        }
    }

    @Test
    public void apLinkWithTooLongPasswordFails() {
        // This password is 38 characters, so 38 bytes in ASCII.
        ACDeviceActivator.of(ACDeviceActivator.AP).startApLink("home", "a-password-longer-than-32-bytes-in-all",
                1000, null, recorder(ACDeviceBind.class));
        assertEquals(ACException.INVALID_PARAMETERS, (int) errors.get(0));
    }

    @Test
    public void everyFormalRouterAddressNamesItsPort() {
        // Mode and region are global, so they are saved here and restored in finally for the tests
        // that follow.
        int mode = ACConfiguration.getMode();
        int regional = ACConfiguration.getRegional();
        try {
            ACConfiguration.setMode(1);
            // Regions 0 to 4 are checked in mode 1. The address is the assertion message, so a
            // failure shows it.
            for (int region = 0; region <= 4; region++) {
                ACConfiguration.setRegional(region);
                assertTrue(ACConfiguration.getRouterAddr(), ACConfiguration.getRouterAddr().endsWith(":9005"));
            }
        } finally {
            ACConfiguration.setMode(mode);
            ACConfiguration.setRegional(regional);
        }
    }

    @Test
    public void unreadablePushFrameIsIgnored() {
        // Calls handleMessage directly on the test thread with what 1 and a body it can't read as
        // a push frame. The test passes if nothing is thrown.
        Handler handler = ((ACPushManager) AC.pushMgr()).handler;
        handler.handleMessage(handler.obtainMessage(1, "[1]".getBytes()));
    }

    @Test
    public void cancellingAnUploadNotStartedDoesNothing() {
        // Must return without throwing for a file that was never uploaded.
        AC.fileMgr().cancelUpload(new ACFileInfo("img", "a.png"));
    }

    /**
     * Records error codes into errors. Any success throws, so a call that should have been refused
     * fails the test.
     */
    private <T> PayloadCallback<T> recorder(Class<T> type) {
        return new PayloadCallback<T>() {
            @Override
            public void success(T t) {
                throw new AssertionError("unexpected success");
            }

            @Override
            public void error(ACException e) {
                errors.add(e.getErrorCode());
            }
        };
    }
}
