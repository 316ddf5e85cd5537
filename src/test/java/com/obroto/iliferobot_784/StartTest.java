/*
 * Checks MainActivity's tab state through two views of it: the support fragment manager and the
 * selected state of the tab images. The manager finds both tab fragments by the tags MainActivity
 * exposes, and a test tells them apart only by hidden or shown. All steps run in order on one
 * activity, so each check sees the state the step before it left, ending with the back presses.
 */
package com.obroto.iliferobot_784;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.obroto.iliferobot_784.activity.MainActivity;
import com.obroto.iliferobot_784.fragment.PersonalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J1: the app starts the SDK and opens on the device tab; the tabs switch; back twice exits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnDeviceTabAndSwitchesTabs() {
        // setupActivity takes the activity through create, start, resume and visible, so the tab
        // fragments are already in the manager when they are looked up by tag below.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("robotcleaner", AC.majorDomain);
        assertTrue(main.findViewById(R.id.image_device).isSelected());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG).isHidden());

        main.findViewById(R.id.rl_personal).performClick();
        // Runs any transaction the click committed, so the hidden and shown checks below see the
        // switch and not the state from before the click.
        main.getSupportFragmentManager().executePendingTransactions();
        PersonalFragment personal = (PersonalFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG);
        assertFalse(personal.isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG).isHidden());
        assertEquals(main.getString(R.string.main_aty_per_center), ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(main.findViewById(R.id.image_personal).isSelected());

        // The first back press shows the exit hint and leaves the activity running. The second
        // press, sent right after it, finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.main_aty_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
