/*
 * Serves as the settings screen and as a set of static accessors over the default
 * SharedPreferences, which the activity, the receiver and the service all share. Each getter reads
 * one key with a fixed default, and each setter writes one key and saves it synchronously with
 * commit(). The screen shows the preference entries above an ad and counts how often it is opened,
 * occasionally showing a rating request or an invitation dialog. When it is paused, it broadcasts
 * BLOCK_MIC_START_OR_STOP_TIMER if the periodic check interval changed while it was open.
 */
package com.braroto.blockmicrophone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class Prefs extends PreferenceActivity {

	/**
	 * Interval read in onCreate and after each broadcast; onPause compares the current value
	 * against it to decide whether to broadcast.
	 */
	private int lastCheckInterval = 0;
	private AlertDialog dialog;
	private AlertDialog rateDialog;

	// Opens the URL in the Play Store app if it is installed
	public static Intent createPlayStoreIntent(Context context, String url)
	{
	    final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    final PackageManager packageManager = context.getPackageManager();
	    // Lists every activity able to view the URL, so the Play Store's own activity can be
	    // picked out.
	    final List<ResolveInfo> resolveInfoList =
	        packageManager.queryIntentActivities(storeIntent, 0);

	    for (int i = 0; i < resolveInfoList.size(); i++)
	    {
	        final ResolveInfo resolveInfo = resolveInfoList.get(i);
	        // The first match is set as the explicit target. If none matches, the intent stays
	        // implicit and the system resolves it to whichever app handles the URL.
	        if (resolveInfo.activityInfo.name.contains("google.android.finsky"))
	        {
	            storeIntent.setClassName(resolveInfo.activityInfo.packageName,
	                                     resolveInfo.activityInfo.name);
	            break;
	        }
	    }

	    return storeIntent;
	}		

	/**
	 * Defaults to true when the user has never changed the setting.
	 */
	public static boolean showNotificationIcon(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("show_notification_icon", true);
	}

	public static boolean showMicCheckNotifications(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("show_mic_check_notifications", true);
	}	
	
	/**
	 * Both call-warning settings default to false when unset.
	 */
	public static boolean isVisualWarningEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("visual_warning_on_phone_calls", false);
	}

	
	public static boolean isAudibleWarningEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("audible_warning_on_phone_calls", false);
	}
	
	// Muting the mic during phone calls is currently disabled.
	public static boolean shouldMuteForCalls(Context context) {
		// Ignores the context and any stored value, so the muting branch in
		// PhoneStateReceiver.handleOffhookCall is not reached.
		return false;
	}

	public static boolean isMicBlocked(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("mic_blocked", false);
	}

	public static int getPeriodicMicCheckInterval(Context context) {
		// Stored as a string, with "1" when unset. A non-numeric value, such as the empty one a
		// cleared field saves, counts as 1.
		int value;
		try {
			// Integer.valueOf also throws for numbers too large for an int, such as "99999999999",
			// and that case falls back to 1 as well.
			value = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("periodic_mic_check", "1"));
		} catch (NumberFormatException e) {
			value = 1;
		}

		// Negative values and values above 10000 become 1. For example, "20000" gives 1, while "0"
		// passes through as 0.
		if (value < 0 || value > 10000) {
			value = 1;
		}
		return value;
	}

	public static void setBatteryTipCounter(Context context, int batteryTipCounter) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// MainBlockedActivity increments this on every start and resets it to 0 on each 5th start,
		// when it shows the battery tip.
		edit.putInt("battery_tip_cntr", batteryTipCounter);
		edit.commit();
	}

	public static int getBatteryTipCounter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"battery_tip_cntr", 0);
	}

	public static void setSettingsCounter(Context context, int settingsCounter) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// Incremented in onCreate on every opening of this screen. It decides when the rating and
		// invitation dialogs appear.
		edit.putInt("settings_cntr", settingsCounter);
		edit.commit();
	}

	public static int getSettingsCounter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"settings_cntr", 0);
	}

	public static void setSkipRatingRequest(Context context, boolean doSkip) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("skip_rating_request", doSkip);
		edit.commit();
	}

	public static boolean isSkipRatingRequest(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"skip_rating_request", false);
	}
	
	public static void setTriesCounter(Context context, int triesCounter) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// MainBlockedActivity increments this on each creation and sets it to 5 once the device
		// passes its compatibility check. Values of 2 and 3 trigger only a toast, and 4 or more
		// skips the check entirely.
		edit.putInt("tries_cntr", triesCounter);
		edit.commit();
	}

	public static int getTriesCounter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"tries_cntr", 0);
	}	
	
	public static void setSkipBatteryTip(Context context, boolean doSkip) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("skip_battery_saving_tip", doSkip);
		edit.commit();
	}

	public static boolean isSkipBatteryTip(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"skip_battery_saving_tip", false);
	}
	
	public static void setSkipSpywareInvitation(Context context, boolean doSkip) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("skip_invitation_to_spyware_removal", doSkip);
		edit.commit();
	}

	public static boolean isSkipSpywareInvitation(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"skip_invitation_to_spyware_removal", false);
	}	

	public static void setMicBlocked(Context context, boolean micBlocked) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("mic_blocked", micBlocked);
		// This is the key that isMicBlocked reads. MainBlockedActivity clears it after a
		// successful unblock, and PhoneStateReceiver reads it to choose the mute state.
		edit.commit();
	}

	public static void setHelpTextShown(Context context, boolean helpTextShown) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("help_text", helpTextShown);
		edit.commit();
	}


	/**
	 * Offers three choices: Rate opens the app's store page, Not Now just closes the dialog, and
	 * DNSTA sets skip_rating_request so later 5th openings show nothing. The dialog is kept in
	 * rateDialog so onPause can cancel it.
	 */
	private void showRateDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"Rate",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent rateIntent = createPlayStoreIntent(getApplicationContext(), "https://play.google.com/store/apps/details?id=com.braroto.blockmicrophone");
						startActivity(rateIntent);
					}
				});

		builder.setNegativeButton(
				"Not Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setNeutralButton(
				"DNSTA",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Prefs.setSkipRatingRequest(getApplicationContext(), true);
					}
				});

		builder.create();
		rateDialog = builder.show();
	}		

	/**
	 * Works like showRateDialog, but opens a different store page and records its opt-out under
	 * skip_invitation_to_spyware_removal. The dialog is kept in the dialog field.
	 */
	private void showSpywareDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);

		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Intent invitationIntent = createPlayStoreIntent(getApplicationContext(), "https://play.google.com/store/apps/details?id=com.braroto.antispyforandroid");
						startActivity(invitationIntent);
					}
				});

		builder.setNegativeButton(
				"Not Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.setNeutralButton(
				"DNSTA",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Prefs.setSkipSpywareInvitation(getApplicationContext(), true);						
					}
				});

		builder.create();
		dialog = builder.show();
	}		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every opening of the settings screen resets help_text to false.
		Prefs.setHelpTextShown(this, false);
		// The layout with the ad is set first, and the preference entries from the resource are
		// then added to it.
		setContentView(R.layout.settings_with_ad);
		addPreferencesFromResource(R.layout.settings);
		// Captures the interval in effect on opening, so onPause can detect whether the user
		// changed it.
		lastCheckInterval = Prefs.getPeriodicMicCheckInterval(this);
		
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);			

        // Rate the App every so often
        int settingsCounter = Prefs.getSettingsCounter(getApplicationContext());
        // This counter is never reset. The rating request shows on every 5th opening and the
        // invitation on every 7th. At 35, 70 and so on both show, each in its own field, so
        // onPause cancels both.
        Prefs.setSettingsCounter(getApplicationContext(), ++settingsCounter);
        // For example, openings 5, 10 and 15 ask for a rating unless the user chose DNSTA.
        if ( (settingsCounter%5) == 0) {
        	if (Prefs.isSkipRatingRequest(getApplicationContext()) == false) {
        		showRateDialog("PLEASE RATE", "If you like this App, PLEASE give it a Rating. A Good Review will encourage us to keep improving this App.");
        	}
        }
        
        // Show Invitation to install Anti-Spy App every so often
        if ( (settingsCounter%7) == 0) {
        	if (Prefs.isSkipSpywareInvitation(getApplicationContext()) == false) {
        		showSpywareDialog("IS SOMEONE SPYING ON YOU?", "Are you worried that somebody may be spying on you? Then you may also want to have a look at another one of our FREE apps, \"Anti Spy (SpyWare Removal)\".");
        	}
        }

	}

	@Override
	public void onDestroy() {
		// Any exception from finding or destroying the ad view is ignored, so super.onDestroy
		// still runs.
		try {
			AdView mAdView = findViewById(R.id.adView);
			mAdView.destroy();
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Both dialog fields stay null until their dialog is shown. The resulting
		// NullPointerException, or any other failure to cancel, is swallowed.
		try {
			dialog.cancel();
		} catch (Exception e) {
		}
		try {
			rateDialog.cancel();
		} catch (Exception e) {
		}
		  
		// Tell the service to restart or stop its timer if the interval changed
		int checkInterval = Prefs.getPeriodicMicCheckInterval(this);
		// For example, if the screen opened with 1 and the user set 5, one broadcast is sent.
		// Leaving again without a change sends nothing.
		if (checkInterval != lastCheckInterval) {
			// The broadcast carries no extras, so the new interval is only available by reading it
			// through getPeriodicMicCheckInterval.
			Intent intent = new Intent("BLOCK_MIC_START_OR_STOP_TIMER");
			sendBroadcast(intent);
			// The next comparison is against the interval just sent.
			lastCheckInterval = checkInterval;
		}
		
		AdView mAdView = findViewById(R.id.adView);
		mAdView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the ad that onPause paused.
		AdView mAdView = findViewById(R.id.adView);
		mAdView.resume();
	}

	@Override
	protected void onStop() {
		// Only delegates to the superclass; the ad view is paused in onPause and destroyed in
		// onDestroy.
		super.onStop();
	}
}
