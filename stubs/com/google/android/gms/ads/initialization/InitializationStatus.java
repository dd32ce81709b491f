/* Stand-in for the Google Mobile Ads SDK (see MobileAds): the state handed on after initialization. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
