/*
 * Robolectric tests that drive BlockMicrophoneService directly rather than through its screens.
 * Each test binds one service instance through TestHost and sets the blocked flag with Prefs or
 * the default preferences. It then either calls onStartCommand with a StartedByActivity extra or
 * delivers the starts the app queued. Phone calls are simulated by setting the telephony call
 * state and broadcasting PHONE_STATE, and main-looper time is advanced so the periodic check runs.
 * Assertions read the AudioManager mute flag and mode, the foreground notification's text and tap
 * target, toasts, and the static beep player.
 */
package com.braroto.blockmicrophone;

import static com.braroto.blockmicrophone.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlockMicrophoneServiceTest {

    /**
     * Toast text expected when a periodic check finds the microphone unmuted while the blocked
     * flag is set.
     */
    private static final String REMUTED = "Block Mic Periodic Check:\nMic WAS UN-Blocked!\nNow Blocked again.";
    /**
     * The app's default preferences, where the interval and warning keys live; writes use commit()
     * so they are stored before the next step reads them.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * The blocked start path checks READ_PHONE_STATE, so each test starts with it granted;
     * blockedWithoutPhoneStatePermissionStops revokes it.
     */
    @Before
    public void permissionGranted() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * The call state must be set before the broadcast, because the receiver reads it from
     * TelephonyManager rather than from the intent; idle() then runs the receiver and anything it
     * posts.
     */
    private static void call(int state) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state);
        app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
    }

    /**
     * Moves the main looper's clock forward so timer tasks due within that span run, then idles
     * for any work those tasks post.
     */
    private static void minutesPass(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        idle();
    }

    @Test
    public void eachStartEnforcesSavedStateAndNotificationOpensItsScreen() {
        BlockMicrophoneService service = bindService();
        // The microphone is muted by hand while the flag is still unset, so the delivered start
        // must unmute it to match the saved state.
        audio().setMicrophoneMute(true);
        Robolectric.setupActivity(MainActivity.class);
        deliverStarts(service);
        assertFalse(audio().isMicrophoneMute());
        assertEquals("Mic is UnBlocked / Tap to Block.", notificationText(service));
        assertEquals(MainActivity.class.getName(), notificationTarget(service));

        // Same service, now with the flag set: a start with extra 2 mutes and switches the
        // notification to the blocked screen.
        Prefs.setMicBlocked(app(), true);
        service.onStartCommand(new Intent().putExtra("StartedByActivity", 2), 0, 1);
        assertTrue(audio().isMicrophoneMute());
        assertEquals("Mic is Blocked / Tap to UnBlock.", notificationText(service));
        assertEquals(MainBlockedActivity.class.getName(), notificationTarget(service));
    }

    @Test
    public void blockedWithoutPhoneStatePermissionStops() {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Prefs.setMicBlocked(app(), true);
        BlockMicrophoneService service = bindService();
        service.onStartCommand(new Intent().putExtra("StartedByActivity", 2), 0, 1);

        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("PLEASE NOTE:"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("startForeground still reached", 1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void periodicCheckMutesBlockedMicAgain() {
        Prefs.setMicBlocked(app(), true);
        BlockMicrophoneService service = bindService();
        // The interval preference is unset here, and the check is expected to fire within one
        // simulated minute.
        service.startPeriodTimer(app());
        audio().setMicrophoneMute(false);
        minutesPass(1);

        assertTrue(audio().isMicrophoneMute());
        assertEquals(REMUTED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void periodicCheckRemutesOnlyWhenBlockedAndOutsideCalls() {
        // Two-minute interval, checked in four phases: flag unset means no re-mute; blocked during
        // a call (start 7) means no re-mute; after the call (start 8) with toasts off it re-mutes
        // silently; interval "0" means no check in an hour.
        preferences.edit().putString("periodic_mic_check", "2").commit();
        BlockMicrophoneService service = bindService();
        service.startPeriodTimer(app());
        audio().setMicrophoneMute(false);
        minutesPass(2);
        assertFalse("not blocked", audio().isMicrophoneMute());

        Prefs.setMicBlocked(app(), true);
        audio().setMicrophoneMute(false);
        service.onStartCommand(new Intent().putExtra("StartedByActivity", 7), 0, 1);
        minutesPass(2);
        assertFalse("in a call", audio().isMicrophoneMute());

        service.onStartCommand(new Intent().putExtra("StartedByActivity", 8), 0, 1);
        // Lets whatever start 8 schedules within three seconds run before the microphone is
        // unmuted and toasts are reset, so only the periodic check's effect is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        preferences.edit().putBoolean("show_mic_check_notifications", false).commit();
        audio().setMicrophoneMute(false);
        ShadowToast.reset();
        minutesPass(2);
        assertTrue(audio().isMicrophoneMute());
        assertEquals("toasts off", 0, ShadowToast.shownToastCount());

        preferences.edit().putString("periodic_mic_check", "0").commit();
        audio().setMicrophoneMute(false);
        minutesPass(60);
        assertFalse("interval 0", audio().isMicrophoneMute());
    }

    @Test
    public void callTakenWhileBlockedLetsMicThroughUntilItEnds() {
        preferences.edit().putBoolean("visual_warning_on_phone_calls", true)
                .putBoolean("audible_warning_on_phone_calls", true).commit();
        // Gives every data source a media info so ShadowMediaPlayer accepts the beep player's
        // source and can report it as playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Prefs.setMicBlocked(app(), true);
        BlockMicrophoneService service = bindService();
        service.onStartCommand(new Intent().putExtra("StartedByActivity", 2), 0, 1);

        // Going off-hook lets the microphone through at once and queues a start with extra 7.
        // After delivery the notification reads "during phone call", and both warnings fire
        // because the test turned them on.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(audio().isMicrophoneMute());
        assertEquals(7, deliverStarts(service).getIntExtra("StartedByActivity", 0));
        assertFalse(audio().isMicrophoneMute());
        assertEquals("Mic is UnBlocked / during phone call", notificationText(service));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("WARNING!"));
        assertTrue(BlockMicrophoneService.beepPlayer.isPlaying());

        // Going back to idle re-mutes and queues a start with extra 8, which restores the blocked
        // notification.
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(audio().isMicrophoneMute());
        assertEquals(8, deliverStarts(service).getIntExtra("StartedByActivity", 0));
        assertEquals("Mic is Blocked / Tap to UnBlock.", notificationText(service));
        // Another party switching to call mode and unmuting is undone three seconds later: muted
        // again and mode back to normal.
        audio().setMode(AudioManager.MODE_IN_CALL);
        audio().setMicrophoneMute(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio().isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }

    @Test
    public void callsFollowMicBlockedAndTheWarningSettings() {
        BlockMicrophoneService service = bindService();
        // With the flag unset, off-hook queues no start, and the end of a call unmutes a
        // microphone that had been muted by hand.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull("not blocked: no start", deliverStarts(service));
        audio().setMicrophoneMute(true);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse("end of call, not blocked", audio().isMicrophoneMute());

        Prefs.setMicBlocked(app(), true);
        // Drains the queued intents so the next delivery only sees the start caused by the call.
        deliverStarts(service);
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        deliverStarts(service);
        // The warning preferences are left unset, and with them unset no toast and no beep follow
        // a blocked call.
        assertEquals("warnings off", 0, ShadowToast.shownToastCount());
        assertFalse(BlockMicrophoneService.beepPlayer.isPlaying());
    }
}
