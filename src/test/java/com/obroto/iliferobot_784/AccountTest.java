/*
 * Robolectric tests of the account screens against the standIn fixture. They type into views and
 * click them, then wait through the Screens helpers for toasts and started activities, and check
 * the outcome through AC.accountMgr(). Sign-up and password reset share passFirstPage and
 * finishSecondPage, which run in that order: the first page requests the flow for an email, and
 * the second reads that email's code from standIn. Robolectric does not launch started intents, so
 * each next screen is built by hand, either from the recorded intent or afresh.
 */
package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.obroto.iliferobot_784.activity.LoginActivity;
import com.obroto.iliferobot_784.activity.MainActivity;
import com.obroto.iliferobot_784.activity.RegisterActivity1;
import com.obroto.iliferobot_784.activity.RegisterActivity2;
import com.obroto.iliferobot_784.fragment.PersonalFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Sdk;
import standin.StandInTest;

/**
 * J2 sign-up, J3 password reset and J4 sign-in and -out, through the app's screens against the
 * stand-in cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandInTest {
    /**
     * The view must be an EditText, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * RegisterActivity1 then RegisterActivity2 with the mailed code; returns the second screen.
     */
    private RegisterActivity2 passFirstPage(String email, boolean reset, boolean agree) throws Exception {
        // The IS_RESETPW extra picks sign-up (false) or password reset (true).
        Intent intent = new Intent().putExtra("IS_RESETPW", reset);
        RegisterActivity1 first = Robolectric.buildActivity(RegisterActivity1.class, intent).setup().get();
        type(first, R.id.tv_ssid, email);
        // Both agreement buttons are clicked. signUpOnceWithAgreement shows that clicking only
        // radioBt keeps the page from moving on.
        if (agree) {
            first.findViewById(R.id.radioBt).performClick();
            first.findViewById(R.id.radioBt_policy).performClick();
        }
        first.findViewById(R.id.bt_next).performClick();
        // The second screen is built from the intent the first one started, so its extras carry
        // over.
        return Robolectric.buildActivity(RegisterActivity2.class, Screens.awaitStarted(first, RegisterActivity2.class)).setup().get();
    }

    private void finishSecondPage(RegisterActivity2 second, String email, String password) throws Exception {
        second.findViewById(R.id.tv_gainCode).performClick();
        // The code is requested and its toast awaited before standIn is asked for the code.
        Screens.awaitToast(second.getString(R.string.register2_aty_obtain_suc));
        type(second, R.id.et_code, standIn.verifyCode(email));
        type(second, R.id.et_pass, password);
        second.findViewById(R.id.bt_connect).performClick();
        // The flow counts as finished once the second page starts MainActivity.
        Screens.awaitStarted(second, MainActivity.class);
    }

    @Test
    public void signUpOnceWithAgreement() throws Exception {
        finishSecondPage(passFirstPage("new@example.com", false, true), "new@example.com", "secret12");
        assertTrue(AC.accountMgr().isLogin());
        // MainActivity is set up by hand because the intent the second page started is only
        // recorded.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.rl_personal).performClick();
        assertEquals("new@example.com", Screens.text(main, R.id.tv_account));

        // Logs out and registers the same address again; this must stop on the email_registered
        // toast.
        AC.accountMgr().logout();
        RegisterActivity1 again = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
        type(again, R.id.tv_ssid, "new@example.com");
        again.findViewById(R.id.radioBt).performClick();
        again.findViewById(R.id.radioBt_policy).performClick();
        again.findViewById(R.id.bt_next).performClick();
        Screens.awaitToast(again.getString(R.string.register1_aty_email_registered));

        // Only radioBt is clicked, so the policy stays unaccepted: the protocol toast shows at
        // once and no activity starts.
        RegisterActivity1 unchecked = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
        type(unchecked, R.id.tv_ssid, "other@example.com");
        unchecked.findViewById(R.id.radioBt).performClick();
        unchecked.findViewById(R.id.bt_next).performClick();
        assertEquals(unchecked.getString(R.string.reg_aty_user_protocol), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(unchecked).getNextStartedActivity());
    }

    @Test
    public void codeLockEndsAfterThePageWasLeft() throws Exception {
        ActivityController<RegisterActivity2> page = Robolectric.buildActivity(RegisterActivity2.class,
                new Intent().putExtra("str_email", "later@example.com")).setup();
        RegisterActivity2 second = page.get();
        second.findViewById(R.id.tv_gainCode).performClick();
        Screens.awaitToast(second.getString(R.string.register2_aty_obtain_suc));
        // The button is locked once the code has been sent.
        assertFalse(second.findViewById(R.id.tv_gainCode).isClickable());
        // off to read the mail and back
        page.pause().stop().restart().start().resume();
        // Moves the main looper clock on three minutes, running the delayed posts. Even after the
        // pause and stop, the countdown must have unlocked the button by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(second.findViewById(R.id.tv_gainCode).isClickable());
    }

    /**
     * Returns null when login succeeds and the ACException when it fails, which Sdk.call throws on
     * an error.
     */
    private static ACException loginError(final String email, final String password) throws Exception {
        try {
            Sdk.call(new Sdk.Caller<ACUserInfo>() {
                @Override
                public void call(PayloadCallback<ACUserInfo> callback) {
                    AC.accountMgr().login(email, password, callback);
                }
            });
            return null;
        } catch (ACException e) {
            return e;
        }
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        Sdk.signUp(standIn, "reset@example.com", "oldpass1");
        AC.accountMgr().logout();
        // Reset is true and agree is false, so the reset path runs without the agreement clicks.
        finishSecondPage(passFirstPage("reset@example.com", true, false), "reset@example.com", "newpass1");
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.register2_aty_reset_suc), ShadowToast.getTextOfLatestToast());

        // After the reset the old password must fail with code 3504, and the new one must log in.
        assertEquals(3504, loginError("reset@example.com", "oldpass1").getErrorCode());
        assertEquals(null, loginError("reset@example.com", "newpass1"));
    }

    @Test
    public void signInThenOut() throws Exception {
        Sdk.signUp(standIn, "login@example.com", "secret12");
        AC.accountMgr().logout();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_email, "login@example.com");
        // A wrong password shows error_password_wrong and leaves the login screen open.
        type(login, R.id.et_pass, "wrong123");
        login.findViewById(R.id.bt_login).performClick();
        Screens.awaitToast(login.getString(R.string.error_password_wrong));
        assertFalse(login.isFinishing());

        type(login, R.id.et_pass, "secret12");
        login.findViewById(R.id.bt_login).performClick();
        // A correct password starts MainActivity and finishes LoginActivity.
        Screens.awaitStarted(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(AC.accountMgr().isLogin());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.rl_personal).performClick();
        // The personal tab click must already have added the fragment under PER_FRAGMENT_TAG, or
        // getView below fails.
        PersonalFragment personal = (PersonalFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG);
        personal.getView().findViewById(R.id.tv_logout).performClick();
        assertFalse(AC.accountMgr().isLogin());
        // Logging out clears the session and goes back to LoginActivity.
        Screens.awaitStarted(main, LoginActivity.class);
    }
}
