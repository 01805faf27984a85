/*
 * Wraps the Facebook Audience Network SDK as an interstitial ad provider. init starts the SDK once
 * and blocks the calling thread for up to 30 seconds until the init listener reports, recording
 * success in mAvailable. loadFullscreenAd lazily creates one InterstitialAd that is reused across
 * loads, and each load attaches a new Listener that forwards loaded, error and dismissed events to
 * the requesting FullscreenAd. showFullscreenAd shows only a loaded, non-invalidated ad, and
 * destroy releases it so the next load builds a fresh one.
 */
package com.telsafen.android.ads;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.telsafen.android.ui.GameActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookAds implements AdProvider {
    private final String TAG = getClass().getSimpleName();

    /**
     * Written by the SDK init listener and read by isAvailable.
     */
    private boolean mAvailable = false;
    private final String mPublisherID, mPlacementID;
    /**
     * Shared by every FullscreenAd request; null before the first load and after destroy.
     */
    private InterstitialAd mInterstitialAd;

    public FacebookAds(String publisherID, String placementID) {
        mPublisherID = publisherID;
        mPlacementID = placementID;
    }

    @Override
    public void init(GameActivity activity) {
        if (!AudienceNetworkAds.isInitialized(activity)) {
            // A count of one lets init wait for the single asynchronous listener callback.
            CountDownLatch notify = new CountDownLatch(1);

            if (AdSettings.isVideoAutoplay())
                AdSettings.setVideoAutoplay(false);


            if (AdSettings.isVideoAutoplayOnMobile())
                AdSettings.setVideoAutoplayOnMobile(false);

            AudienceNetworkAds.InitListener listener = result -> {
                // countDown runs on both success and failure, so the wait ends as soon as the SDK
                // answers.
                mAvailable = result.isSuccess();
                if (!mAvailable)
                    Log.e(TAG, result.getMessage());
                notify.countDown();
            };

            AudienceNetworkAds
                    .buildInitSettings(activity)
                    .withInitListener(listener)
                    .initialize();

            // Block until the SDK reports initialization or the timeout elapses
            synchronized (notify) {
                try {
                    // The boolean result of await is ignored, so after a 30000 ms timeout "Init
                    // complete" is still logged and mAvailable keeps whatever the listener has set
                    // by then.
                    notify.await(30000, TimeUnit.MILLISECONDS);
                    Log.d(TAG, "Init complete");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void destroy(GameActivity activity) {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            // Clearing the field makes the next loadFullscreenAd create a new instance.
            mInterstitialAd = null;
        }
    }

    @Override
    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public void onPause(GameActivity activity) {

    }

    @Override
    public void onResume(GameActivity activity) {

    }

    @Override
    public void setMuted(boolean mute) {

    }

    @Override
    public void loadFullscreenAd(final FullscreenAd ad) {
        // Built with the activity of the first requesting ad; later loads reuse it even for other
        // FullscreenAd objects.
        if (mInterstitialAd == null)
            mInterstitialAd = new InterstitialAd(ad.getActivity(), mPlacementID);

        // A new Listener per load routes callbacks to the FullscreenAd that made this request.
        InterstitialAd.InterstitialLoadAdConfig config = mInterstitialAd.buildLoadAdConfig()
                .withAdListener(new Listener(ad))
                .build();

        mInterstitialAd.loadAd(config);
    }

    @Override
    public boolean showFullscreenAd(FullscreenAd ad) {
        if (mInterstitialAd != null && mInterstitialAd.isAdLoaded() && !mInterstitialAd.isAdInvalidated()) {
            mInterstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isFullscreenAdLoaded(FullscreenAd ad) {
        // Unlike showFullscreenAd, invalidation is not checked, so this can return true while
        // showing returns false.
        return mInterstitialAd != null && mInterstitialAd.isAdLoaded();
    }

    @Override
    public String getName() {
        return "facebook";
    }

    private static final class Listener implements InterstitialAdListener {
        private final FullscreenAd mAd;

        Listener(FullscreenAd ad) {
            mAd = ad;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            mAd.onDismissFullScreenAd();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Uses a fixed tag because the static class cannot read the instance TAG.
            Log.e("FacebookAds", adError.getErrorMessage());
            mAd.onFailedToReceive();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            mAd.onReceive();
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
