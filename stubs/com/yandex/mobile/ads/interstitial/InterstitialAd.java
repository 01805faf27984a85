/*
 * Stand-in for the Yandex Mobile Ads SDK's InterstitialAd: only the members the app calls. The
 * stand-in loader never produces one.
 */
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public interface InterstitialAd {
    void setAdEventListener(InterstitialAdEventListener listener);

    void show(Activity activity);
}
