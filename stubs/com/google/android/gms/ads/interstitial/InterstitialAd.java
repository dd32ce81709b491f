/*
 * Stand-in for the Google Mobile Ads SDK (see MobileAds): a load hands a blank ad to the callback
 * on the main looper; show reports the ad shown at once and dismissed when its time on screen
 * is over.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    public static final long SHOWN_MILLIS = 5000;

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        });
        handler.postDelayed(callback::onAdDismissedFullScreenContent, SHOWN_MILLIS);
    }
}
