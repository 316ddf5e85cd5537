/*
 * Robolectric tests that run the SDK's AC entry point end to end against the standIn fixture from
 * StandInTest. Each test first initialises AC in test mode, pointed at the local host, and signs a
 * user up. The first test then logs in, provisions the robot by smart config, waits until it is
 * online, binds, lists and sends it a command. The second binds through a fixture command,
 * subscribes to property pushes and waits for the push that follows a mode command. Sdk.call waits
 * for each callback-based call and hands back its result.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.StandInProcess.ROBOT;
import static standin.StandInProcess.SUB_DOMAIN;
import static standin.StandInProcess.await;

import android.app.Application;

import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.bradalin.service.ACUserInfo;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Sdk;
import standin.Sdk.Caller;
import standin.StandInTest;

/**
 * The SDK against the stand-in cloud and robot, over TLS.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStandInTest extends StandInTest {
    /**
     * Must run first in each test: init sets up the SDK, and the router address sends its traffic
     * to 127.0.0.1. The second test lists devices straight after this, so it leaves the user
     * signed in.
     */
    private static void signUp(String email) throws Exception {
        AC.init((Application) RuntimeEnvironment.getApplication(), "robotcleaner", 5101, AC.TEST_MODE);
        AC.setRouterAddress("127.0.0.1");
        Sdk.signUp(standIn, email, "secret1");
    }

    @Test
    public void signedUpUserBindsAndAsksTheRobot() throws Exception {
        signUp("sdk@example.com");
        // Logs out so that the login below is the call that sets the user id compared at the next
        // assertion.
        AC.accountMgr().logout();
        ACUserInfo user = Sdk.call(new Caller<ACUserInfo>() {
            @Override
            public void call(PayloadCallback<ACUserInfo> callback) {
                AC.accountMgr().login("sdk@example.com", "secret1", callback);
            }
        });
        assertEquals(user.getUserId(), AC.accountMgr().getUserId());

        // Provisioning is not awaited through a callback. The fixture is polled instead until the
        // robot reports online, because binding below needs it there.
        AC.deviceActivator(ACDeviceActivator.HF_V8).startSmartConfig("home", "wifi-pass", 10000);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return standIn.robot(ROBOT).get("online").getAsBoolean();
            }
        });
        ACUserDevice bound = Sdk.call(new Caller<ACUserDevice>() {
            @Override
            public void call(PayloadCallback<ACUserDevice> callback) {
                AC.bindMgr().bindDevice(SUB_DOMAIN, ROBOT, "kitchen", callback);
            }
        });
        assertEquals(user.getUserId(), bound.getOwner());

        List<ACUserDevice> devices = Sdk.call(new Caller<List<ACUserDevice>>() {
            @Override
            public void call(PayloadCallback<List<ACUserDevice>> callback) {
                AC.bindMgr().listDevicesWithStatus(callback);
            }
        });
        assertEquals(1, devices.size());
        assertEquals("kitchen", devices.get(0).getName());
        // The one listed robot is the one just bound, under the name given to bindDevice, and is
        // expected to have status 1.
        assertEquals(1, devices.get(0).getStatus());

        ACDeviceMsg answer = Sdk.call(new Caller<ACDeviceMsg>() {
            @Override
            public void call(PayloadCallback<ACDeviceMsg> callback) {
                // Expects a reply with the same code 0x41 and a nine-byte body whose byte at index
                // 5 is 80, the value the push test sees as battery_level.
                AC.bindMgr().sendToDeviceWithOption(SUB_DOMAIN, ROBOT, new ACDeviceMsg(0x41, new byte[]{0}), 2, callback);
            }
        });
        assertEquals(0x41, answer.getCode());
        assertEquals(9, answer.getContent().length);
        assertEquals(80, answer.getContent()[5]);
    }

    @Test
    public void modeChangeIsPushedToSubscriber() throws Exception {
        signUp("push@example.com");
        // Binds through the fixture, so this test skips smart config and bindDevice.
        standIn.command("bind push@example.com " + ROBOT);
        final ACUserDevice device = Sdk.call(new Caller<List<ACUserDevice>>() {
            @Override
            public void call(PayloadCallback<List<ACUserDevice>> callback) {
                AC.bindMgr().listDevicesWithStatus(callback);
            }
        }).get(0);
        // Carries the pushed value from the receiver callback to the await loop below.
        final AtomicReference<String> pushed = new AtomicReference<>();
        // Registered before subscribing and before the command, so the push can't arrive unseen.
        // Values for other devices, or without work_pattern 6, are ignored.
        AC.deviceDataMgr().registerPropertyReceiver(new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String subDomain, long deviceId, String value) {
                if (deviceId == device.getDeviceId() && value.contains("\"work_pattern\":6")) {
                    pushed.set(value);
                }
            }
        });
        // Adapts the VoidCallback to a PayloadCallback so Sdk.call can wait for the subscription
        // before the command goes out. The "subscribed" value is not used.
        Sdk.call(new Caller<Object>() {
            @Override
            public void call(final PayloadCallback<Object> callback) {
                AC.deviceDataMgr().subscribeProperty(SUB_DOMAIN, device.getDeviceId(), new VoidCallback() {
                    @Override
                    public void success() {
                        callback.success("subscribed");
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            }
        });
        Sdk.call(new Caller<ACDeviceMsg>() {
            @Override
            public void call(PayloadCallback<ACDeviceMsg> callback) {
                // Mode command with body 6, matching the work_pattern 6 the receiver waits for.
                AC.bindMgr().sendToDeviceWithOption(SUB_DOMAIN, ROBOT, new ACDeviceMsg(0x46, new byte[]{6}), 2, callback);
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushed.get() != null;
            }
        });
        assertTrue(pushed.get().contains("\"battery_level\":80"));
    }
}
