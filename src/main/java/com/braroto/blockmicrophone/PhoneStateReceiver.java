/*
 * Adjusts the microphone mute state around phone calls and restarts BlockMicrophoneService when
 * the phone state changes. On a PHONE_STATE broadcast, onReceive reads the current call state from
 * TelephonyManager rather than from the intent's extras. Off-hook goes to handleOffhookCall, idle
 * goes to restoreMicAfterCall, and ringing is only logged. Both handlers consult
 * Prefs.isMicBlocked and start the service with their own "StartedByActivity" code (7, 8 or 9),
 * using startForegroundService from API 26 onward.
 */
package com.braroto.blockmicrophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {

	
	private void restoreMicAfterCall(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Returning to MODE_NORMAL first undoes the MODE_IN_CALL that handleOffhookCall sets in
		// its muting branch.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		boolean shouldMuteMic = false;
		if (Prefs.isMicBlocked(context))
		{
			DebugLog.log("PhoneStateReceiver: Mute Mic after Phone Call");
			shouldMuteMic = true;
		}
		else
		{
			DebugLog.log("PhoneStateReceiver: UN-Mute Mic after Phone Call");
		}
		// The mute state follows the mic_blocked preference, so a blocked mic is muted again after
		// the call and an unblocked one is left unmuted.
		audioManager.setMicrophoneMute(shouldMuteMic);
		
		Intent startServiceIntent = new Intent(context,  BlockMicrophoneService.class);
		// Code 8 marks a service start made after a call has ended.
		startServiceIntent.putExtra("StartedByActivity", 8);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// startForegroundService only exists from API 26, which is why the call is kept behind
			// this version check.
			startServiceCompat(context, startServiceIntent);
		} else {
			context.startService(startServiceIntent);
		}
	}
	
	// Start the service as a foreground service (API 26 and later)
	private void startServiceCompat(Context context, Intent serviceIntent)
	{
		context.startForegroundService(serviceIntent);
	}	
	
	/**
	 * Does nothing when the mic is not marked as blocked, so off-hook calls leave the audio
	 * settings untouched. Because shouldMuteForCalls returns false, the unmute branch is the one
	 * taken.
	 */
	private void handleOffhookCall(Context context)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		if (Prefs.isMicBlocked(context))
		{
			if (Prefs.shouldMuteForCalls(context) == false)
			{
				// Let the call use the mic while it is blocked
				DebugLog.log("PhoneStateReceiver: UN-Mute Mic For Phone Call");
				am.setMicrophoneMute(false);
				startBlockMicService(context);
			}
			else
			{
				DebugLog.log("PhoneStateReceiver: Also MUTE Mic For Phone Call");
				am.setMode(AudioManager.MODE_IN_CALL);
				am.setMicrophoneMute(true);
				startMutedCallBlockService(context);
			}
		}
	}
	
	private void startBlockMicService(Context context)
	{
		DebugLog.log("PhoneStateReceiver: startBlockMicService()");
		Intent serviceIntent = new Intent(context, BlockMicrophoneService.class);
		// Code 7 marks a start made while a call is using the unmuted mic.
		serviceIntent
				.putExtra("StartedByActivity", 7);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startServiceCompat(context, serviceIntent);
		} else {
			context.startService(serviceIntent);
		}		
	}
	
	private void startMutedCallBlockService(Context context)
	{
		DebugLog.log("PhoneStateReceiver: startMutedCallBlockService()");
		Intent serviceIntent = new Intent(context, BlockMicrophoneService.class);
		// Code 9 marks a start made while a call is in progress with the mic muted.
		serviceIntent.putExtra("StartedByActivity", 9);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startServiceCompat(context, serviceIntent);
		}
		else
		{
			context.startService(serviceIntent);
		}	
	}
	
	// This is called every time an "Android Phone" event occurs
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.log("PhoneStateReceiver.onReceive()");
		
	    if ("android.intent.action.PHONE_STATE".equals(intent.getAction()))
	    {
	    	TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	// A ringing phone causes no change. The mic is only adjusted once a call is answered
	    	// (off-hook) or ends (idle).
	    	if (telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING)
	    	{
	    		DebugLog.log("PhoneStateReceiver CALL_STATE_RINGING");
	    	}
	    	else if (telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
	    	{
	    		DebugLog.log("PhoneStateReceiver CALL_STATE_OFFHOOK");
	    		handleOffhookCall(context);
	    	}
	    	else if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)
	    	{
	    		DebugLog.log("PhoneStateReceiver CALL_STATE_IDLE");
	    		restoreMicAfterCall(context);
	    	}
	    }
	}
}
