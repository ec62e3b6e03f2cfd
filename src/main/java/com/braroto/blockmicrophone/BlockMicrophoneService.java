/*
 * Runs a foreground service that keeps the microphone mute state in line with the stored block
 * preference and shows a notification describing that state. Each onStartCommand resets the call
 * flags, sets call or timer state from the intent's StartedByActivity code, then calls
 * refreshForegroundNotification, which applies the mute and posts the notification. A Handler
 * drives the periodic re-check: periodicCheckRunnable broadcasts BLOCK_MIC_CHECK_PERIOD, and
 * checkPeriodReceiver in this same service handles it. onCreate must set up audioManager, handler
 * and the receivers before the other methods use them, and onDestroy unregisters the receivers
 * through resetAll.
 */
package com.braroto.blockmicrophone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class BlockMicrophoneService extends Service {
    /**
     * Returned from onBind. Clients cast it to ServiceBinder and call getService to reach this
     * instance directly.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * onStartCommand sets these three flags from the start code, and refreshForegroundNotification
     * reads them to pick the notification and the mute action. pendingMuteAfterCall is cleared
     * once its delayed re-mute has been posted.
     */
    private boolean callMode = false;
    private boolean muteCallMode = false;
    private boolean pendingMuteAfterCall = false;
    /**
     * Created in onCreate only after the permission check passes. It runs both the periodic check
     * and the delayed re-mute runnables.
     */
    public Handler handler;
    /**
     * Set in startPeriodTimer and cancelled in stopPeriodTimer; the check itself is scheduled on
     * the handler.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Set by startPeriodTimer and cleared by stopPeriodTimer. MainActivity reads it through
     * isTimerRunning before it starts the timer.
     */
    private boolean timerRunning = false;
    private AudioManager audioManager;

    private BroadcastReceiver phoneStateReceiver;
    /**
     * Static, so it outlives a single service instance. onCreate resets it, onCallInitiated
     * replaces it on each beep, and resetAll releases it.
     */
    static MediaPlayer beepPlayer;
    /**
     * Handles the BLOCK_MIC_CHECK_PERIOD broadcast that periodicCheckRunnable sends. If the
     * preference says blocked and the mic is found unmuted, it mutes the mic again and can report
     * the result in a toast.
     */
    public BroadcastReceiver checkPeriodReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            DebugLog.log("checkPeriodReceiver.onReceive()");
            // During a call the mute state follows the call flags, so the periodic check does
            // nothing there and cannot undo an unmuted call.
            if (!callMode) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (Prefs.isMicBlocked(context)) {
                    if (!audioManager.isMicrophoneMute()){
                        DebugLog.log("FORCE MUTE MIC!");
                        audioManager.setMicrophoneMute(true);
                        if (Prefs.showMicCheckNotifications(context)) {
                            showToast("Block Mic Periodic Check:\nMic WAS UN-Blocked!\nNow Blocked again.");
                        }
                    } else {
                        if (Prefs.showMicCheckNotifications(context)) {
                            showToast("Block Mic Periodic Check:\nMic is still Blocked.");
                        }
                    }
                }
            }
        }

    };
    /**
     * Handles BLOCK_MIC_START_OR_STOP_TIMER, sent by startOrStopTimerFromIntent. A nonzero
     * interval in the preferences starts the timer and zero stops it, so changing the setting to 0
     * ends the checks.
     */
    public BroadcastReceiver startStopTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            DebugLog.log("startStopTimerReceiver.onReceive()");
            if (Prefs.getPeriodicMicCheckInterval(context) != 0) {
                startPeriodTimer(context);
            } else {
                stopPeriodTimer();
            }
        }

    };

    public boolean isTimerRunning() {
        return timerRunning;
    }

    private boolean initialized;

    /**
     * Set in onCreate before checkPhoneStatePermission runs, because that check uses it as the
     * Context for the permission lookup.
     */
    private static Context serviceInstance;

    // Stops the Service if the Mic is blocked but Permission to Read Phone State is not Granted.
    private boolean checkPhoneStatePermission(){
        // The phone-state permission is required only while the mic is meant to be blocked;
        // otherwise the check passes without looking.
        if (Prefs.isMicBlocked(getApplicationContext())){
            if (ActivityCompat.checkSelfPermission(serviceInstance, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                showToastMessage("PLEASE NOTE:\n\nThis App cannot run without Permission to Read the Phone State.\n\nSo please Restart/Disable the App, and do Grant the requested Permission.");
                // We do NOT have permission..
                resetAll();
                stopSelf();
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    private void onCallInitiated(){
        if (Prefs.isMicBlocked(getApplicationContext())) {
            if (Prefs.isVisualWarningEnabled(getApplicationContext())) {
                showToast("******************************\n\nWARNING!\n\nA Phone Call is being Initiated.\n\n******************************");
            }
            if (Prefs.isAudibleWarningEnabled(getApplicationContext())) {
                // The previous player, either the empty one from onCreate or the last beep, is
                // released before a new one is created. This keeps only one live player per
                // warning.
                beepPlayer.release();
                beepPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_02);
                beepPlayer.start();
            }
        }
    }

    private boolean isMicMeantToBeBlocked()
    {
        DebugLog.log("BlockMicrophoneService.isMicMeantToBeBlocked()");
        if (Prefs.isMicBlocked(getApplicationContext())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each unregister sits in its own try block. A receiver that was never registered, such as
     * after onCreate returned early, throws there without stopping the later steps.
     */
    private void resetAll() {
        DebugLog.log("BlockMicrophoneService.resetAll()");
        try {
            unregisterReceiver(checkPeriodReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(startStopTimerReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ignored) {
        }
        if (beepPlayer != null){
            beepPlayer.release();
        }
        stopPeriodTimer();
    }

    /**
     * Applies the preference to the mic at once. Starting or stopping the timer happens later,
     * when this service's own startStopTimerReceiver gets the broadcast.
     */
    private void startOrStopTimerFromIntent(){
        if(Prefs.isMicBlocked(getApplicationContext())) {
            blockMicNow();
        } else {
            unBlockMic();
        }
        Intent callingIntent = new Intent("BLOCK_MIC_START_OR_STOP_TIMER");
        sendBroadcast(callingIntent);
    }

    /**
     * Converts the interval from minutes to milliseconds and posts periodicCheckRunnable once;
     * that runnable then reposts itself. For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms.
     * An interval of 0 stops the timer instead.
     */
    public void startPeriodTimer(Context context) {
        DebugLog.log("Start Period Timer");
        int minutes = Prefs.getPeriodicMicCheckInterval(context);
        if (minutes != 0) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("BLOCK_MIC_CHECK_PERIOD");
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            long timerIntervalInMillis = (minutes * 60 * 1000);
            // The periodic check runs through the Handler, not through the AlarmManager.
            handler.postDelayed(periodicCheckRunnable, timerIntervalInMillis);
            timerRunning = true;
        } else {
            stopPeriodTimer();
        }
    }

    public void showToast(CharSequence text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns true unconditionally, so callers that test the result always take their success
     * path.
     */
    public boolean blockMicNow() {
        DebugLog.log("BlockMicrophoneService.blockMicNow()");
        audioManager.setMicrophoneMute(true);
        return true;
    }

    public void showToastMessage(CharSequence text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posted 3 seconds after a muted call starts. It sets in-call mode and mutes again, so the
     * mute is applied a second time after the first attempt.
     */
    Runnable delayedMuteRunnable = new Runnable() {
        public void run() {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            DebugLog.log("BlockMicrophoneService.delayedMuteRunnable");
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMicrophoneMute(true);
        }
    };
    /**
     * Posted 3 seconds after a call ends while blocked. It returns the audio mode to normal and
     * mutes again.
     */
    Runnable delayedMuteAfterCallRunnable = new Runnable() {
        public void run() {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            DebugLog.log("BlockMicrophoneService.delayedMuteAfterCallRunnable");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(true);
        }
    };

    /**
     * Picks one of four states and builds the matching notification: in a call with the mic
     * unmuted, in a call with it muted, not in a call and blocked, or not in a call and unblocked.
     * The last three also bring the real mute state in line before the notification is shown. For
     * example, start code 9 sets callMode and muteCallMode, and with shouldMuteForCalls set this
     * mutes in MODE_IN_CALL and posts a re-mute 3 seconds later.
     */
    public void refreshForegroundNotification()
    {
        DebugLog.log("BlockMicrophoneService.refreshForegroundNotification()");
        Context context = this.getApplicationContext();
        PendingIntent contentIntent;
        Intent notificationIntent;
        CharSequence contentTitle;
        CharSequence contentText;
        CharSequence ticker = "";
        int notificationIcon;

        // The unmuted-call branch changes only the notification and leaves the audio state as it
        // is.
        if (callMode) {
            // Call Mode...
            if (!muteCallMode) {
                // Call Mode, BUT NOT Mute-Call-Mode.
                // We want to keep the real Mic Mute-Mode as is.
                if (Prefs.isMicBlocked(getApplicationContext())) {
                    notificationIntent = new Intent(context, MainBlockedActivity.class);
                    ticker = "Mic UnBlocked";
                } else {
                    notificationIntent = new Intent(context, MainActivity.class);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationIcon = R.drawable.icon_uten_stroke_bw_24;
                } else {
                    notificationIcon = R.drawable.microphone_unblocked_24;
                }
                contentTitle = "Mic is UnBlocked";
                contentText = "during phone call";
            } else {
                // Call Mode, AND Mute-Call-Mode.
                // We want the real Mic Mute-Mode to match the Mute-Call-Mode, i.e. Muted.
                if (Prefs.shouldMuteForCalls(getApplicationContext())) {
                    DebugLog.log("BlockMicrophoneService.refreshForegroundNotification() and MUTE Phone Call");
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    if (!audioManager.isMicrophoneMute()) {
                        DebugLog.log("refreshForegroundNotification(): Phone SHOULD be Muted, but is Not, so try again");
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setMicrophoneMute(true);
                    }
                    // The second attempt runs 3 seconds later whether or not the immediate mute
                    // held.
                    handler.postDelayed(delayedMuteRunnable, 3 * 1000);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationIcon = R.drawable.icon_med_stroke_bw_24;
                } else {
                    notificationIcon = R.drawable.microphone_blocked_24;
                }
                notificationIntent = new Intent(context, MainBlockedActivity.class);
                contentTitle = "Mic is Blocked";
                contentText = "during phone call";
            }
        } else {
            if (isMicMeantToBeBlocked()){
                // Mic SHOULD BE Muted, handle that..
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (!audioManager.isMicrophoneMute()){
                    DebugLog.log("FORCE MUTE MIC!");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMicrophoneMute(true);
                }
                // If a call JUST stopped while muted-call-mode, change mode after call has stopped..
                if (pendingMuteAfterCall) {
                    handler.postDelayed(delayedMuteAfterCallRunnable, 3 * 1000);
                    pendingMuteAfterCall = false;
                }
                // Just show Notification as is..
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    notificationIcon = R.drawable.icon_med_stroke_bw_24;
                } else {
                    notificationIcon = R.drawable.microphone_blocked_24;
                }
                notificationIntent = new Intent(context, MainBlockedActivity.class);
                contentTitle = "Mic is Blocked";
                contentText = "Tap to UnBlock.";
                ticker = "Mic Blocked";
            } else {
                // Mic SHOULD BE UN-Muted, handle that..
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.isMicrophoneMute()){
                    DebugLog.log("FORCE UN-MUTE MIC!");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMicrophoneMute(false);
                }
                // Just show Notification as is..
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationIcon =R.drawable.icon_uten_stroke_bw_24;
                } else {
                    notificationIcon = R.drawable.microphone_unblocked_24;
                }
                notificationIntent = new Intent(context, MainActivity.class);
                contentTitle = "Mic is UnBlocked";
                contentText = "Tap to Block.";
                ticker = "Mic UnBlocked";
            }
        }

        // The two target activities are different components, so the activity intents used here
        // are never equal to each other.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // Android O and later need a notification channel, and versions before Jelly Bean lack
        // Builder.build, so the path is chosen by SDK level. All three paths call startForeground
        // with id 1, so each refresh replaces the same notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification(contentTitle, contentText, ticker, notificationIcon, contentIntent);
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                showLegacyNotification(contentTitle, contentText, ticker, notificationIcon, contentIntent);
            } else {
                showForegroundNotification(contentTitle, contentText, ticker, notificationIcon, contentIntent);
            }
        }
    }

    private void showForegroundNotification(CharSequence contentTitle, CharSequence contentText,
                                            CharSequence ticker, int notificationIcon, PendingIntent contentIntent) {
        final Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notificationIcon)
                .setContentIntent(contentIntent)
                .setTicker(ticker)
                .setPriority(Notification.PRIORITY_DEFAULT);

        final Notification notification = builder.build();
        final int notificationId = 1;
        startForeground(notificationId, notification);
    }

    /**
     * Uses getNotification, since Builder.build is not available below Jelly Bean.
     */
    private void showLegacyNotification(CharSequence contentTitle, CharSequence contentText,
                                        CharSequence ticker, int notificationIcon, PendingIntent contentIntent) {
        final Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notificationIcon)
                .setContentIntent(contentIntent)
                .setTicker(ticker);

        final Notification notification = builder.getNotification();
        final int notificationId = 1;
        startForeground(notificationId, notification);
    }


    /**
     * Runs on every refresh on Android O and later. Creating a channel whose ID already exists
     * does not reset its importance or the user's settings for it.
     */
    private void showChannelNotification(CharSequence contentTitle, CharSequence contentText,
                                         CharSequence ticker, int notificationIcon, PendingIntent contentIntent) {
        Context context = this.getApplicationContext();
        String NOTIFICATION_CHANNEL_ID = "Block_Michrophone_Channel_1";
        String channelName ="Block_Michrophone_Channel";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,channelName, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        final Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(notificationIcon)
                .setContentIntent(contentIntent)
                .setTicker(ticker)
                .setPriority(Notification.PRIORITY_DEFAULT);

        final Notification notification = builder.build();

        final int notificationId = 1;

        startForeground(notificationId, notification);
    }


    /**
     * Each run sends the check broadcast and then reposts itself with the interval read now, so a
     * changed setting takes effect from the next tick. For example, 10 minutes gives a delay of
     * 600000 ms. If the interval is 0, nothing is reposted and the chain ends. Removing pending
     * copies first keeps at most one scheduled.
     */
    Runnable periodicCheckRunnable = new Runnable(){
        public void run(){
            int minutes = Prefs.getPeriodicMicCheckInterval(getApplicationContext());
            if (minutes != 0) {
                Intent callingIntent = new Intent("BLOCK_MIC_CHECK_PERIOD");
                sendBroadcast(callingIntent);
                try {
                    handler.removeCallbacks(periodicCheckRunnable);
                } catch (Exception e) {
                }
                int periodMs = minutes * 60 * 1000;
                handler.postDelayed(periodicCheckRunnable, periodMs);
            }
        }
    };

    /**
     * Both cancels sit inside try blocks. alarmManager is null until startPeriodTimer has run, and
     * handler is null if onCreate returned early; either failure is swallowed.
     */
    public void stopPeriodTimer() {
        DebugLog.log("Stop Period Timer");
        try {
            alarmManager.cancel(alarmIntent);
        } catch (Exception ignored) {
        }
        try {
            handler.removeCallbacks(periodicCheckRunnable);
        } catch (Exception ignored) {
        }
        timerRunning = false;
    }

    public boolean unBlockMic(){
        DebugLog.log("BlockMicrophoneService.unBlockMic()");
        audioManager.setMicrophoneMute(false);
        return true;
    }

    /**
     * Nothing is left to do once the mic is not meant to be blocked and no notification icon is
     * wanted.
     */
    public boolean shouldStopService() {
        return !isMicMeantToBeBlocked() && !Prefs.showNotificationIcon(getApplicationContext());
    }

    /**
     * Ends the foreground notification and stops; onDestroy's resetAll releases the rest.
     */
    public void stopBlockService() {
        DebugLog.log("BlockMicrophoneService.stopBlockService()");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.log("BlockMicrophoneService.onBind()");
        return binder;
    }

    /**
     * The order matters here: serviceInstance must be set before the permission check. If the
     * check fails, audioManager, handler and the receivers stay unset, and resetAll's swallowed
     * exceptions cover the receivers that were never registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.log("BlockMicrophoneService.onCreate()");
        initialized = false;
        serviceInstance = this;
        // Clears any player left in the static field by an earlier instance before the permission
        // check can stop this one.
        beepPlayer = null;

        if (!checkPhoneStatePermission()){
            return;
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler();
        callMode = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLOCK_MIC_CHECK_PERIOD");
        registerReceiver(checkPeriodReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("BLOCK_MIC_START_OR_STOP_TIMER");
        registerReceiver(startStopTimerReceiver, filter);

        phoneStateReceiver = new PhoneStateReceiver();
        filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, filter);

        // Gives onCallInitiated a player to release on its first beep.
        beepPlayer = new MediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("BlockMicrophoneService.onDestroy()");
        resetAll();
    }

    /**
     * Start codes: 3 or 4 apply the block preference to the mic and restart or stop the timer, 7
     * is a call left unmuted, 8 is a call that ended, and 9 is a muted call. Any other code only
     * clears the call flags and refreshes the notification. A null intent, after a restart by the
     * system, is treated like codes 3 and 4.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        DebugLog.log("BlockMicrophoneService.onStartCommand()");
        // A "sticky" Service: after being Killed it is re-started with a "null" Intent.
        super.onStartCommand(intent, flags, startId);

        // stopSelf() has already been called by the check. A start by startForegroundService must
        // still reach startForeground, so the notification is shown and taken down again.
        if (!checkPhoneStatePermission()){
            refreshForegroundNotification();
            stopForeground(true);
            return Service.START_STICKY;
        }

        // To start with, always assume NOT in Call Mode.
        callMode = false;
        muteCallMode = false;
        pendingMuteAfterCall = false;

        if (intent != null) {
            // The code defaults to 0 when the extra is missing, which falls through to the plain
            // refresh.
            int callingFrom = intent.getIntExtra("StartedByActivity", 0);
            DebugLog.log("StartedByActivity: " + Integer.toString(callingFrom));
            if ((callingFrom == 3) || (callingFrom == 4)) {
                startOrStopTimerFromIntent();
            }
            else {
                if(callingFrom == 7) {
                    // A call started, without muting it.
                    callMode = true;
                    muteCallMode = false;
                    onCallInitiated();
                } else {
                    if (callingFrom == 8) {
                        // The call ended; re-mute the Mic after a delay.
                        callMode = false;
                        muteCallMode = false;
                        pendingMuteAfterCall = true;
                    } else {
                        if(callingFrom == 9) {
                            // A call started, and it is to be muted.
                            callMode = true;
                            muteCallMode = true;
                            onCallInitiated();
                        }
                    }
                }
            }
        } else{
            DebugLog.log("BlockMicrophoneService.onStartCommand() Intent == null!");
            startOrStopTimerFromIntent();
        }
        // This runs after the flags are set because it reads them to choose the mute action and
        // the notification.
        refreshForegroundNotification();

        return Service.START_STICKY;
    }

    public class ServiceBinder extends Binder {

        BlockMicrophoneService getService() {
            // Return this instance so clients can call public methods
            return BlockMicrophoneService.this;
        }

    }
}
