/*
 * Shows a help page bundled in the app's assets in a WebView with built-in zoom, under a banner
 * ad. The ad view's pause, resume and destroy are tied to the activity's own lifecycle callbacks.
 */
package com.braroto.blockmicrophone;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpHtml extends Activity {

	WebView helpWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.helphtml);
		helpWebView = findViewById(R.id.html_help_text);
		helpWebView.loadUrl("file:///android_asset/BlockMicHelpText.htm");
		helpWebView.getSettings().setBuiltInZoomControls(true);

		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {
		// The ad view is looked up again in each callback instead of being kept in a field.
		AdView mAdView = findViewById(R.id.adView);
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AdView mAdView = findViewById(R.id.adView);
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdView mAdView = findViewById(R.id.adView);
		mAdView.resume();
	}
	
}
