/*
 * Adapts the Google Mobile Ads SDK to the AdProvider contract, loading and showing one
 * interstitial ad at a time for a GameActivity. init starts the SDK and blocks until its callback
 * arrives or 30 seconds pass. loadFullscreenAd builds a request and starts a load, and
 * loadCallback reports the result to the activity's AdManager. showFullscreenAd displays a loaded
 * ad, and showCallback clears it once shown. interstitialAd and adRequest are shared with the SDK
 * callbacks under mutex, and onStop clears both so a load that finishes later is thrown away.
 */
package com.telsafen.android.ads;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.GameActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;
import java.util.Vector;

public class Admob implements AdProvider {
    private final static String TAG = "Admob";

     private final GameActivity activity;
     private final String interstitialID;
     /**
      * Written inside the SDK initialization callback and read by isAvailable, so the provider
      * reports as unavailable until that callback has run.
      */
     private boolean isInitialized = false;
     private InterstitialAd interstitialAd;
     /**
      * Guards interstitialAd and adRequest across loadFullscreenAd, onStop and the load callbacks.
      */
     private final Object mutex = new Object();
     /**
      * Non-null only while a load is in flight; a finished load, a failed load or onStop sets it
      * back to null.
      */
     private AdRequest adRequest;

    public Admob(@NonNull GameActivity activity, @NonNull String interstitialID) {
        this.activity = activity;
        this.interstitialID = interstitialID;
    }

    @Override
    public void init() {
        // Used only to wake the thread blocked in init when the initialization callback fires.
        Object lock = new Object();
        MobileAds.initialize(activity, (InitializationStatus status) -> {
            Vector<String> testDevices = new Vector<>();
            Collections.addAll(testDevices, GameActivity.TEST_DEVICES);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDevices).build());
            MobileAds.setAppVolume(1.0f);
            // App audio starts muted once the SDK is ready; setMuted changes it afterwards.
            MobileAds.setAppMuted(true);
            isInitialized = true;
            // notifyAll is called under the lock after isInitialized is set, so the waiting thread
            // sees true when it wakes.
            synchronized (lock) {
                lock.notifyAll();
            }
        });

        synchronized (lock) {
            try {
                // Blocks the caller for at most 30 seconds. After a timeout the method still
                // returns, and isInitialized stays false until the callback fires. A callback that
                // came first has already set it, so there is nothing to wait for.
                if (!isInitialized)
                    lock.wait(30000);
                Log.d(TAG, "Init complete");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void destroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
        synchronized (mutex) {
            interstitialAd = null;
            adRequest = null;
        }
    }

    @Override
    public void setMuted(boolean muted) {
        MobileAds.setAppMuted(muted);
    }


    private AdRequest createAdRequest(GameActivity activity) {
        try
        {
            AdRequest.Builder builder = new AdRequest.Builder();

            // When the NON_PERSONALIZED_ADS setting is on, the AdMob adapter receives an extras
            // bundle with npa set to 1.
            if  (activity.getSettings().get(Flag.NON_PERSONALIZED_ADS)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            return builder.build();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            return  null;
        }
    }

    @Override
    public String getName() {
        return "admob";
    }

    @Override
    public boolean isAvailable() {
        return isInitialized;
    }

    @Override
    public void loadFullscreenAd() {
        synchronized (mutex) {
            // A loaded ad or a pending request makes this a no-op, so repeated calls never start a
            // second concurrent load.
            if (((interstitialAd != null) || (adRequest != null)))
                return;

            AdManager adManager = activity.getAdManager();

            adRequest = createAdRequest(activity);
            if (adRequest != null) {
                try
                {
                    // The result arrives asynchronously in loadCallback, which clears adRequest.
                    InterstitialAd.load(activity, interstitialID, adRequest, loadCallback);
                } catch (NoClassDefFoundError | Exception e) {
                    e.printStackTrace();
                    adManager.onFailedToReceiveInterstitialAd(this);
                }
            } else
                adManager.onFailedToReceiveInterstitialAd(this);
        }
    }

    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            Log.d(TAG, "Ad loaded");
            boolean kept = false;
            synchronized (mutex) {
                // A null adRequest here means onStop ran after the load began, so the ad is
                // discarded. The manager is then told the load failed.
                if (adRequest != null) {
                    Admob.this.interstitialAd = interstitialAd;
                    adRequest = null;
                    kept = true;
                }
            }
            // The AdManager is called after the lock is released, so its handlers run without
            // holding mutex.
            if (kept)
                activity.getAdManager().onReceiveInterstitialAd(Admob.this);
            else
                activity.getAdManager().onFailedToReceiveInterstitialAd(Admob.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            Log.d(TAG, loadAdError.getMessage());
            synchronized (mutex) {
                // Clearing both fields lets the next loadFullscreenAd call start a fresh load.
                interstitialAd = null;
                adRequest = null;
            }
            activity.getAdManager().onFailedToReceiveInterstitialAd(Admob.this);
        }
    };

    private final FullScreenContentCallback showCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            activity.getAdManager().onDismissInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Log.d(TAG, adError.getMessage());
            // Dropping the ad makes showFullscreenAd return false and lets a new load begin.
            interstitialAd = null;
            activity.getAdManager().onDismissInterstitialAd();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Each ad is shown once; clearing it here lets loadFullscreenAd request the next one.
            interstitialAd = null;
        }
    };

    @Override
    public boolean showFullscreenAd() {
        // Returns false and shows nothing when no loaded ad is held, for example before a load
        // completes or after the ad was shown.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(showCallback);
            interstitialAd.show(activity);
            return true;
        }

        return false;
    }
}
