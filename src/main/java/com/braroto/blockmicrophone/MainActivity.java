/*
 * Shows the start screen while the mic is unblocked. It starts the service with code 1, using a
 * foreground start on Android O and later, and hands over to MainBlockedActivity if the mic is
 * already blocked. It binds to the service from onStart to onStop, and the block button goes
 * through it: mute, request READ_PHONE_STATE if it is missing, then save the blocked state and
 * open the blocked screen. A launch counter shows a battery tip on every fifth creation unless the
 * user has turned it off.
 */
package com.braroto.blockmicrophone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Valid only while serviceBound is true. It is set when the connection is delivered, which
     * happens some time after bindService in onStart.
     */
    BlockMicrophoneService service;
    private Button blockButton;
    private Button settingsButton;
    Context context;

    private boolean serviceBound = false;
    private AlertDialog dialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DebugLog.log("MainActivity.onServiceConnected()");
            BlockMicrophoneService.ServiceBinder myBinder = (BlockMicrophoneService.ServiceBinder) binder;
            service = myBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The guard skips unbindService when the connection is not bound, since unbinding an unbound
     * connection throws.
     */
    private void unbindFromService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * startForegroundService exists only on Android O and later, so onCreate calls this only
     * behind that version check.
     */
    private void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    private void showDialog(String title, String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(text);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create();
        // Kept so that onPause can cancel an open dialog.
        dialog = alertDialog.show();
    }

    private void showDialogWithOption(String title, String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(text);
        alertDialog.setTitle(title);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Choosing this button saves the skip flag, so onCreate no longer shows the battery tip.
        alertDialog.setNegativeButton("DNSTA", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                Prefs.setSkipBatteryTip(getApplicationContext(),true);
            }
        });
        alertDialog.create();
        dialog = alertDialog.show();
    }

    private boolean isMicBlocked() {
        DebugLog.log("MainActivity.isMicBlocked()");
        if (Prefs.isMicBlocked(getApplicationContext())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The blocked flag is saved first so that refreshForegroundNotification builds the blocked
     * notification. The timer is started only when an interval is set and it is not already
     * running. finish removes this screen, so Back does not return to it.
     */
    private void blockAndOpenBlockedScreen(){
        Prefs.setMicBlocked(getApplicationContext(), true);
        if (Prefs.showNotificationIcon(getApplicationContext())) {
            if (serviceBound) {
                service.refreshForegroundNotification();
            }
        }
        Intent intent = new Intent(this, MainBlockedActivity.class);
        startActivity(intent);
        if (Prefs.getPeriodicMicCheckInterval(getApplicationContext()) != 0){
            if (!service.isTimerRunning()){
                service.startPeriodTimer(getApplicationContext());
            }
        }
        finish();
    }

    public void showToast(CharSequence text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.block_camera:
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                    // this device has a Mic..
                } else {
                    // no Mic on this device..
                    showToast("It seems that your device has NO Microphone!");
                    showToast("So this App will not work on your Device.");
                    DebugLog.log("MainActivity: No Mic!");
                    return;
                }
                String text, title;
                if (serviceBound) {
                    // The mic is muted before the permission is known. If the request is denied,
                    // onRequestPermissionsResult unmutes it again.
                    if (service.blockMicNow()) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            // We do NOT have permission..
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    20);
                        } else {
                            blockAndOpenBlockedScreen();
                        }
                        return;
                    } else {
                        title = "FAILURE!";
                        text = "Could NOT Block the Mic.\n\nPossibly because another App is using it!\n\nYou must Close/Stop that app before the Mic can be Blocked -\n\nOR Restart your Device.";
                    }
                } else {
                    // Reached when the click comes before the service connection has been
                    // delivered.
                    title = "INTERNAL ERROR!";
                    text = "Could NOT Block the Mic";
                }
                showDialog(title, text);
                break;
            case R.id.settings:
                Intent intent = new Intent(this, Prefs.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("MainActivity.onCreate()");

        context = this;
        Intent intent = new Intent(this, BlockMicrophoneService.class);
        // Code 1 is not a timer or call code in the service, so the service only clears its call
        // flags and refreshes the notification.
        intent.putExtra("StartedByActivity",1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundCompat(context,intent);
        }
        else {
            startService(intent);
        }
        if (isMicBlocked()) {
            startActivity(new Intent(this, MainBlockedActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_main_unblocked);
            blockButton = findViewById(R.id.block_camera);
            settingsButton = findViewById(R.id.settings);
            blockButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);

            // Initialize the AdMob Library..
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        // The counter is stored as launches since the last tip. For example, a stored 4 becomes 5,
        // 5 % 5 == 0, so it resets to 0 and the tip shows unless skipped. This runs on the blocked
        // path too.
        int tip = Prefs.getBatteryTipCounter(getApplicationContext());
        tip = tip + 1;
        Prefs.setBatteryTipCounter(getApplicationContext(), tip);
        if ((tip % 5) == 0){
            Prefs.setBatteryTipCounter(getApplicationContext(),0);
            if (!Prefs.isSkipBatteryTip(getApplicationContext())){
                showDialogWithOption("BATTERY SAVING TIP","When you want to close this app, use the BACK Key (and NOT the Home Key).\n\n" +
                        "That goes for exiting ALL apps (where possible) - and not only this one.");
            }
        }
    }

    @Override
    public void onDestroy(){
        // The blocked path finishes without setting a layout, so the ad view can be null here.
        AdView mAdView = findViewById(R.id.adView);
        try {
            if (mAdView != null) {
                mAdView.destroy();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, Prefs.class);
                startActivity(i);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("MainActivity.onPause()");
        try {
            // dialog is null when no dialog was shown; the resulting exception is swallowed.
            dialog.cancel();
        } catch (Exception ignored) {
        }
        AdView mAdView = findViewById(R.id.adView);
        mAdView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 20: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted.
                    blockAndOpenBlockedScreen();
                } else {
                    // permission denied, explain the consequences of the denial. The click muted
                    // the mic already, so it is let through again.
                    if (serviceBound) {
                        // Undoes the mute that the click applied before asking for the permission.
                        service.unBlockMic();
                    }
                    showToast("You need to grant this Permission for the App to be able to Run.");
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView mAdView = findViewById(R.id.adView);
        mAdView.resume();
    }

    @Override
    protected void onStart() {
        DebugLog.log("MainActivity.onStart()");
        Intent intent = new Intent(this, BlockMicrophoneService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; onStop unbinds to
        // match.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unbindFromService();
        super.onStop();
    }
}
