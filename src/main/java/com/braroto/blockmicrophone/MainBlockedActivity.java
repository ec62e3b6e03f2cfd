package com.braroto.blockmicrophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Shown only while the mic_blocked pref is true; otherwise onCreate forwards to MainActivity and
 * finishes. It offers unblocking and settings, and on API 21/22 a model check that can suggest
 * uninstalling.
 */
public class MainBlockedActivity extends Activity implements View.OnClickListener {

	private Button unblockButton;
	private Button settingsButton;
	BlockMicrophoneService micService;
	private boolean serviceBound = false;
	Context activityContext;
	/**
	 * Copy of the stored tries counter taken in onCreate. onResume uses it to choose between
	 * running the compatibility check, showing the "disabled" toast, or neither.
	 */
	private int triesCounter = 0;

	private AlertDialog dialog;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugLog.log("MainBlockedActivity.onServiceConnected()");
			// The cast only holds for the in-process ServiceBinder handed out by
			// BlockMicrophoneService.
			BlockMicrophoneService.ServiceBinder binder = (BlockMicrophoneService.ServiceBinder) service;
			micService = binder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// micService keeps its old reference here, so serviceBound is the flag every caller
			// must check before using it.
			serviceBound = false;
		}
	};

	// Start the service as a foreground service (API 26 and later)
	private void startServiceCompat(Context context, Intent serviceIntent)
	{
		// On API 26+ a service started this way must call startForeground within a few seconds or
		// the system stops it, so the service has to do that on every start path.
		context.startForegroundService(serviceIntent);
	}
	
	// This is called when API 21 or 22 has been detected.
	// If device is NOT verified OK, the User is advised to uninstall.
	private void showExitDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Unblock while still bound, then clear the pref, so a later launch goes
						// to MainActivity even if the uninstall prompt is dismissed.
						if (serviceBound) {
							micService.unBlockMic();
						}
						Prefs.setMicBlocked(getApplicationContext(), false);
						uninstallApp();
						finish();
					}
				});

		builder.create();
		dialog = builder.show();
	}

	// This is called when API 21 or 22 has been detected.
	// If device is NOT verified OK, the User is advised to uninstall.
	// The return value is used when checking if the compatibility check has
	// been bypassed.
	private boolean checkDeviceCompatibility() {
		DebugLog.log("MainBlockedActivity.checkDeviceCompatibility()");

		int currentApiVersion = Build.VERSION.SDK_INT;
		// Only API 21 and 22 are checked; any other version falls through and is marked
		// compatible.
		if (currentApiVersion == Build.VERSION_CODES.LOLLIPOP || currentApiVersion == Build.VERSION_CODES.LOLLIPOP_MR1) {

			if (
				Build.MODEL.equalsIgnoreCase("D6603") ||
						Build.MODEL.equalsIgnoreCase("D6653") ||
						Build.MODEL.equalsIgnoreCase("EF-ON910S") ||
						Build.MODEL.equalsIgnoreCase("klteatt") ||
						(Build.MODEL.contains("SM-G900")) ||
						(Build.MODEL.contains("sm-g900"))) {
				showExitDialog(
						"SORRY!",
						"It seems that this App will NOT work on this Device.\n\nThank you for trying.\n\nWe are working on this issue.\n\n");
				// The tries counter is not reset here, so it keeps advancing and later launches
				// stop rechecking (see onResume).
				return false;
			}
		}

		// Device is compatible, so skip further compatibility checks
		Prefs.setTriesCounter(this, 5);

		return true;
	}

	// This unbinds the Activity from the Service, which means these two are no
	// longer linked.
	// The Service continues to run in the background, even after the Activity
	// closes.
	private void unbindMicService() {
		// unbindService throws IllegalArgumentException for a connection that is not bound, so the
		// flag guards repeat calls.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	// This is used after an attempt to "Unblock the Microphone" has failed.
	private void showInfoDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.create();
		dialog = builder.show();
	}
	
	// Specify the package name that must be deleted
	private void uninstallApp() {
		// The URI must have the form "package:<name>". The name comes from this class's Java
		// package, so it targets this app only while that matches the application id.
		Uri packageURI = Uri.parse("package:"+MainBlockedActivity.class.getPackage().getName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}
	
	private void showTipDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		
		// DNSTA stores skip_battery_saving_tip, which stops the tip in onCreate; the tip counter
		// still cycles.
		builder.setNegativeButton(
				"DNSTA",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Prefs.setSkipBatteryTip(getApplicationContext(), true);						
					}
				});

		builder.create();
		// dialog holds only the most recently shown dialog, so onPause cancels only that one.
		dialog = builder.show();
	}		
	
	public void showToast(CharSequence message) 
	{
	    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
	    toast.show();
	}	
	
	// This is where the two buttons are handled
	public void onClick(View view) {
		switch (view.getId()) {
		// Show Settings
		case R.id.settings:
		{
			startActivity(new Intent(this, Prefs.class));
			break;
		}
		// Unblock the Microphone
		case R.id.unblock_camera:
		{
			if (serviceBound) {
				boolean returnValue = micService.unBlockMic();
				
				// On failure the mic stays blocked and the pref is left unchanged, so the user can
				// try again from this screen.
				if (returnValue == true) {
					// Mic was successfully UnBlocked, so set the relevant Prefs
					Prefs.setMicBlocked(getApplicationContext(), false);
					
					if (Prefs.showNotificationIcon(getApplicationContext()) && serviceBound) {
						micService.refreshForegroundNotification();
					}
					// MainActivity is started before the service may be stopped and this Activity
					// finishes.
					startActivity(new Intent(this, MainActivity.class));
					if (micService.shouldStopService()) {
						micService.stopBlockService();
					}
					finish();
				} else {
					showInfoDialog(
							"FAILURE!",
							"Could NOT UnBlock the Mic.\n\nPossibly because another App is using it!\n\nYou must Close/Stop that app to UnBlock the Mic -\n\nOR Restart your Device.");
				}
			} else {
				// Reached when the button is pressed before onServiceConnected has run, or after a
				// disconnect.
				showInfoDialog("INTERNAL ERROR", "Could NOT UnBlock the Mic." );
			}
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.log("MainBlockedActivity.onCreate()");
		activityContext = this;
		
		// Start the Background Service from here
		serviceBound = false;
		// Starting the service below as well as binding keeps it running after onStop unbinds,
		// since unbinding does not stop a started service.
		bindService(new Intent(this, BlockMicrophoneService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		
		// This Activity was started by the User, so it is right to start the Service.
		Intent startServiceIntent = new Intent(this,  BlockMicrophoneService.class);
		// Each start site passes its own StartedByActivity value (2 here; 7, 8 and 9 in
		// PhoneStateReceiver).
		startServiceIntent.putExtra("StartedByActivity", 2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startServiceCompat(activityContext, startServiceIntent);
		} else {
			activityContext.startService(startServiceIntent);
		}

		// If the mic is NOT already Blocked, then the User should never end up
		// in THIS Activity.
		if (Prefs.isMicBlocked(getApplicationContext()) == false) {
			startActivity(new Intent(this, MainActivity.class));
			// onStop does not run after finish() in onCreate, so the binding above ends here.
			unbindService(serviceConnection);
			// finish() does not return from onCreate, so the code below still runs; this branch
			// sets no layout.
			this.finish();
		}
		else
		{
		    setContentView(R.layout.activity_main_blocked);

			unblockButton = findViewById(R.id.unblock_camera);
			settingsButton = findViewById(R.id.settings);
			unblockButton.setOnClickListener(this);
			settingsButton.setOnClickListener(this);
			
	        MobileAds.initialize(this, new OnInitializationCompleteListener() {
	            @Override
	            public void onInitializationComplete(InitializationStatus initializationStatus) {}
	        });
	        AdView mAdView = findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);		
		}  
		
		// Show a Battery Saving Tip every 5th time Activity is started
		int batteryTipCounter = Prefs.getBatteryTipCounter(getApplicationContext());
		// Example: stored 4 becomes 5 and is saved. Then 5 % 5 == 0 resets it to 0 and shows the
		// tip unless skipped. The reset happens even when the tip is skipped.
		Prefs.setBatteryTipCounter(getApplicationContext(), ++batteryTipCounter);
		if ( (batteryTipCounter%5) == 0) {
			Prefs.setBatteryTipCounter(getApplicationContext(), 0);
			if (Prefs.isSkipBatteryTip(getApplicationContext()) == false) {
				showTipDialog("BATTERY SAVING TIP", "When you want to close this app, use the BACK Key (and NOT the Home Key).\n\nThat goes for exiting ALL apps (where possible) - and not only this one.");
			}
		}		
		
		triesCounter = Prefs.getTriesCounter(this);
		Prefs.setTriesCounter(this, ++triesCounter);		
	}

	@Override
	public void onDestroy() {
		// The try covers a missing adView, as when onCreate finished before setContentView.
		try {
			AdView mAdView = findViewById(R.id.adView);
			mAdView.destroy();
		} catch (Exception e) {}
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// The "Settings menu" is handled here
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
			case R.id.action_settings:
			{
				startActivity(new Intent(this, Prefs.class));
				return true;
			}
		}
		return false;
	}

	// Any open dialog is cancelled when the Activity is paused.
	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("MainBlockedActivity.onPause()");
		
		try {
			// dialog is null until one of the show methods has run; the catch absorbs that.
			dialog.cancel();
		} catch (Exception e) {
		}
		
		AdView mAdView = findViewById(R.id.adView);
		mAdView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdView mAdView = findViewById(R.id.adView);
		mAdView.resume();
		
		// Check if we are still running on an incompatible device...
		if (triesCounter < 2) {
			checkDeviceCompatibility();
		} else if (triesCounter < 4) {
			showToast("The Compatibility Check has been DISABLED");
		}
	}

	// Connect to the Background Service that does the microphone blocking.
	@Override
	protected void onStart() {
		// Bind to the Mic Block Service
		DebugLog.log("MainBlockedActivity.onStart()");
		// Bound again on every start because onStop unbinds.
		bindService(new Intent(this, BlockMicrophoneService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	protected void onStop() {
		this.unbindMicService();
		super.onStop();
	}

}
