/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which is not served as a jar: only the members
 * the app calls. Initialization completes on its own thread; no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static float appVolume = 1.0f;
    private static boolean appMuted = false;

    private MobileAds() {
    }

    /**
     * Reports completion from another thread, as the real SDK does later, so a caller that waits
     * for the listener is woken up.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Thread thread = new Thread(() -> {
            if (listener != null)
                listener.onInitializationComplete(new InitializationStatus() {
                });
        }, "MobileAds stand-in init");
        thread.setDaemon(true);
        thread.start();
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
