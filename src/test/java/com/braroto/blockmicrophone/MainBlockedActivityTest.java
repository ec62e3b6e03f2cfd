/*
 * Robolectric tests of MainBlockedActivity. Before each test, setup grants READ_PHONE_STATE, sets
 * the blocked flag and binds a fresh service. The tests check that the screen starts the service
 * with extra 2, and that it redirects to MainActivity when the flag is unset. They cover
 * unblocking with the notification-icon preference on and off, and the Settings menu item on both
 * screens. They also cover the compatibility dialog shown for an API 22 device with model D6603,
 * and its disabling over later openings.
 */
package com.braroto.blockmicrophone;

import static com.braroto.blockmicrophone.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainBlockedActivityTest {

    /**
     * Bound in blockedWithPermission so each test's starts can be delivered to it.
     */
    private BlockMicrophoneService service;

    @Before
    public void blockedWithPermission() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Prefs.setMicBlocked(app(), true);
        service = bindService();
    }

    @Test
    public void blockedScreenStartsServiceAndShowsItsButtons() {
        MainBlockedActivity activity = Robolectric.setupActivity(MainBlockedActivity.class);

        assertEquals("UnBlock Mic", ((Button) activity.findViewById(R.id.unblock_camera)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.settings)).getText().toString());
        assertEquals(2, deliverStarts(service).getIntExtra("StartedByActivity", 0));
        assertTrue(audio().isMicrophoneMute());
        assertEquals(MainBlockedActivity.class.getName(), notificationTarget(service));
        // The tries counter after one opening on the default model;
        // compatibilityCheckOnListedModelsThenDisabled follows the later openings on a listed
        // model.
        assertEquals(5, Prefs.getTriesCounter(app()));
    }

    @Test
    public void blockedScreenWhenNotBlockedOpensMainActivity() {
        Prefs.setMicBlocked(app(), false);
        MainBlockedActivity activity = Robolectric.buildActivity(MainBlockedActivity.class).create().get();

        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unblockUnmutesAndOpensUnblockedScreen() {
        MainBlockedActivity activity = Robolectric.setupActivity(MainBlockedActivity.class);
        deliverStarts(service);
        activity.findViewById(R.id.unblock_camera).performClick();

        assertFalse(audio().isMicrophoneMute());
        assertFalse(Prefs.isMicBlocked(app()));
        assertEquals("Mic is UnBlocked / Tap to Block.", notificationText(service));
        assertEquals(MainActivity.class.getName(), notificationTarget(service));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With "show_notification_icon" unset, unblocking keeps the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unblockStopsServiceWhenIconSettingIsOff() {
        // With the icon preference off, unblocking ends the foreground state and stops the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("show_notification_icon", false).commit();
        MainBlockedActivity activity = Robolectric.setupActivity(MainBlockedActivity.class);
        deliverStarts(service);
        activity.findViewById(R.id.unblock_camera).performClick();

        assertFalse(audio().isMicrophoneMute());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void menuSettingsItemOpensPrefsOnBothScreens() {
        Activity blocked = Robolectric.setupActivity(MainBlockedActivity.class);
        // Cleared after the blocked screen is created so the MainActivity set up in the loop does
        // not redirect to the blocked screen.
        Prefs.setMicBlocked(app(), false);
        for (Activity screen : new Activity[] {blocked, Robolectric.setupActivity(MainActivity.class)}) {
            RoboMenu menu = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(menu));
            assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
            assertEquals(Prefs.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void compatibilityCheckOnListedModelsThenDisabled() {
        // SDK_INT is set through reflection before the activity is created, together with the
        // model, so the check sees both values.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        ShadowBuild.setModel("D6603");
        MainBlockedActivity activity = Robolectric.setupActivity(MainBlockedActivity.class);
        deliverStarts(service);
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SORRY!", shadowOf(sorry).getTitle());

        // Confirming unmutes, clears the flag and starts an uninstall request for this package.
        sorry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(audio().isMicrophoneMute());
        assertFalse(Prefs.isMicBlocked(app()));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.braroto.blockmicrophone", uninstall.getDataString());

        // Three further openings with the flag set again: openings 2 and 3 toast that the check is
        // disabled, opening 4 does not, and no new SORRY dialog appears.
        Prefs.setMicBlocked(app(), true);
        for (int tries = 2; tries <= 4; tries++) {
            ShadowToast.reset();
            Robolectric.setupActivity(MainBlockedActivity.class);
            assertEquals(tries < 4, ShadowToast.showedToast("The Compatibility Check has been DISABLED"));
        }
        assertSame(sorry, ShadowAlertDialog.getLatestAlertDialog());
    }
}
