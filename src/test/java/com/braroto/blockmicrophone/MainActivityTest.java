/*
 * Robolectric tests of MainActivity, the unblocked screen, plus one click on MainBlockedActivity.
 * They check the screen's button texts and the service start with extra 1. They also cover the
 * redirect to the blocked screen when the saved flag is set, and the block button's
 * READ_PHONE_STATE request with code 20 and both of its answers. The remaining cases are the
 * no-microphone path, the error dialogs when the service cannot be bound, and the battery tip
 * counted over activity creations.
 */
package com.braroto.blockmicrophone;

import static com.braroto.blockmicrophone.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void hasMicrophone() {
        // The block button checks for a microphone, so the feature is present by default;
        // blockMicWithoutMicrophoneOnlyToasts turns it off.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    @Test
    public void startShowsUnblockedScreenAndStartsService() {
        // Registers the service's binder first so the activity's bindService resolves to this
        // instance.
        bindService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Block Mic", ((Button) activity.findViewById(R.id.block_camera)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.settings)).getText().toString());
        assertNotNull(activity.findViewById(R.id.adView));
        // The start is only read, not delivered, so the service's state is untouched here.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BlockMicrophoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("StartedByActivity", 0));
    }

    @Test
    public void startWithMicBlockedOpensBlockedScreen() {
        Prefs.setMicBlocked(app(), true);
        // Only create() runs: with the flag set, the activity hands over to MainBlockedActivity
        // and finishes already in that step.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(MainBlockedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockMicMutesAndOpensBlockedScreenOncePermissionIsGranted() {
        BlockMicrophoneService service = bindService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.block_camera).performClick();

        // The click mutes before any permission answer arrives, so a refusal has to undo the mute,
        // as asserted below.
        assertTrue(audio().isMicrophoneMute());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // A refusal shows a toast, leaves the flag false and unmutes again.
        activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You need to grant this Permission for the App to be able to Run.", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isMicBlocked(app()));
        assertFalse("refused: mic let through again", audio().isMicrophoneMute());

        // The shadow grant must come before the callback because the blocked start that follows
        // checks the permission. A granted result then sets the flag, updates the notification,
        // starts the timer and switches screens.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Prefs.isMicBlocked(app()));
        assertEquals("Mic is Blocked / Tap to UnBlock.", notificationText(service));
        assertEquals(MainBlockedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(service.isTimerRunning());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockMicWithoutMicrophoneOnlyToasts() {
        // Without a microphone the click only shows two toasts: no mute and no permission request.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        bindService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.block_camera).performClick();

        assertTrue(ShadowToast.showedToast("It seems that your device has NO Microphone!"));
        assertTrue(ShadowToast.showedToast("So this App will not work on your Device."));
        assertFalse(audio().isMicrophoneMute());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void clicksBeforeTheServiceIsBoundShowInternalError() {
        // Makes binding fail, so neither screen gets a service: both buttons show an error dialog
        // (titles differ by a "!") and leave the mute state and the flag as they were.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), BlockMicrophoneService.class));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.block_camera).performClick();
        assertEquals("INTERNAL ERROR!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(audio().isMicrophoneMute());

        Prefs.setMicBlocked(app(), true);
        audio().setMicrophoneMute(true);
        MainBlockedActivity blocked = Robolectric.setupActivity(MainBlockedActivity.class);
        blocked.findViewById(R.id.unblock_camera).performClick();
        assertEquals("INTERNAL ERROR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(audio().isMicrophoneMute());
        assertTrue(Prefs.isMicBlocked(app()));
    }

    @Test
    public void batteryTipShowsOnEveryFifthStartUntilDnsta() {
        for (int start = 1; start <= 4; start++) {
            Robolectric.buildActivity(MainActivity.class).create();
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Robolectric.buildActivity(MainActivity.class).create();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BATTERY SAVING TIP", shadowOf(tip).getTitle());

        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        for (int start = 1; start <= 5; start++) {
            Robolectric.buildActivity(MainActivity.class).create();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
