/* Stand-in for the Google Mobile Ads SDK (see MobileAds): why an ad failed to load. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
