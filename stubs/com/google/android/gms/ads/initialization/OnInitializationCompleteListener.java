// Stand-in for the Google Mobile Ads service, which is not rebuilt here: the callback that
// MobileAds.initialize calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
