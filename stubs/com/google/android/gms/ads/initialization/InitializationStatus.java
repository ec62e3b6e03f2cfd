// Stand-in for the Google Mobile Ads service, which is not rebuilt here: a status with nothing in
// it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
