package com.braroto.blockmicrophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the tests: it creates the service, hands its binder to bindService,
 * delivers the starts that the app asked for, and runs the main looper.
 */
final class TestHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioManager audio() {
        return app().getSystemService(AudioManager.class);
    }

    static BlockMicrophoneService bindService() {
        BlockMicrophoneService service = Robolectric.buildService(BlockMicrophoneService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BlockMicrophoneService.class), service.onBind(null));
        return service;
    }

    /**
     * Hands each start that the app asked for to the service; returns the last one. Robolectric
     * lists bindService's intents there too: they carry no StartedByActivity and start nothing.
     */
    static Intent deliverStarts(BlockMicrophoneService service) {
        Intent intent, last = null;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.hasExtra("StartedByActivity")) {
                service.onStartCommand(intent, 0, 1);
                last = intent;
            }
        }
        return last;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and text of the service's foreground notification, as "title / text". */
    static String notificationText(BlockMicrophoneService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The class of the screen that the notification's tap opens. */
    static String notificationTarget(BlockMicrophoneService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
