/*
 * Stand-in for the Yandex Mobile Ads SDK's InterstitialAdLoader: only the members the app calls. It
 * loads no ad: each load reports "no fill" on the main thread, so the app's own fallback shows.
 */
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    /** The real SDK's code for "no ad to show" (NO_FILL). */
    private static final int NO_FILL = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public InterstitialAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, InterstitialAdLoadListener listener) {
        handler.post(() -> listener.onAdFailedToLoad(new AdRequestError(NO_FILL, "No ad (Yandex stand-in)")));
    }

    /** Drops the results of loads not yet reported. */
    public void cancelLoading() {
        handler.removeCallbacksAndMessages(null);
    }
}
