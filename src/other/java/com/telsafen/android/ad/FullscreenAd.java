/*
 * Cycles interstitial ads through the AdManager's provider list, tracking whether an ad is absent,
 * loading or loaded. run starts a load from the current provider, which reports back through
 * onReceive or onFailedToReceive; show displays a loaded ad, and dismissal preloads the next one.
 * Load failures rotate through each provider once before pausing for 60 seconds. When no provider
 * ad is shown, show falls back to a popup of house ads, and premium users get neither.
 */
package com.telsafen.android.ad;

import android.view.InflateException;

import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class FullscreenAd implements Runnable {

    private final static int STATE_NO_AD = 0;
    private final static int STATE_LOADING = 1;
    private final static int STATE_LOADED = 2;

    private final GameActivity mActivity;

    private AdProvider[] mProviders;
    private int mCurrent = 0;
    private int mFailCount = 0;
    private int mState = STATE_NO_AD;
    private FullscreenAdPopup mDefaultPopup;

    FullscreenAd(GameActivity activity)
    {
        mActivity = activity;
        mProviders = mActivity.getAdManager().getAdProviders();
    }

    public GameActivity getActivity() {
        return mActivity;
    }

    /**
     * Each failure moves on and retries until every provider has failed once: with 3 providers
     * starting at 0, failures load from 1, then 2, and the third failure gives up, resets the
     * count and schedules run in 60 seconds.
     */
    void onFailedToReceive(AdProvider provider) {
        if (mActivity.isPremium()) {
            mState = STATE_NO_AD;
            return;
        }

        if (mProviders.length > 0) {
            mCurrent = (mCurrent + 1) % mProviders.length;

            mFailCount++;
            if (mFailCount < mProviders.length)
                mProviders[mCurrent].loadFullscreenAd(this);
            else {
                mState = STATE_NO_AD;
                // With a primary provider the next round starts from the first entry; otherwise it
                // continues from where the rotation stopped.
                if (mActivity.getAdManager().isPrimaryAdProvider())
                    mCurrent = 0;
                mFailCount = 0;
                mActivity.postDelayed(this, 60000);
            }
        }
    }

    void onReceive(AdProvider provider) {
        mState = STATE_LOADED;
        mFailCount = 0;

        mActivity.restorePurchasesAgain();
    }

    /**
     * Dismissal preloads at once: from the first provider when there is a primary one, otherwise
     * from the following provider.
     */
    void onDismissFullScreenAd(AdProvider provider) {
        try {
            AdManager manager = mActivity.getAdManager();
            mState = STATE_NO_AD;

            if (mProviders.length > 0) {
                if (manager.isPrimaryAdProvider())
                    mCurrent = 0;
                else
                    mCurrent = (mCurrent + 1) % mProviders.length;

                run();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAdProviderList() {
        mProviders = mActivity.getAdManager().getAdProviders();
        mCurrent = 0;
        mFailCount = 0;
        // A null or empty list leaves run uncalled, since run indexes mProviders.
        if ((mProviders != null) && (mProviders.length > 0))
            run();
    }

    /**
     * Popup creation is posted to the activity, where its views are inflated; the popup is built
     * once and later calls only replace its ad list.
     */
    void setDefaultAds(final Vector<DefaultFullscreenAd> ads) {
        if (!mActivity.isPremium())
            mActivity.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDefaultPopup == null)
                            mDefaultPopup = new FullscreenAdPopup(mActivity);
                        mDefaultPopup.setFullscreenAds(ads);
                    }
                    catch (InflateException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public boolean show() {
        if (mActivity.isPremium())
            return false;

        boolean done = false;

        if ((mProviders != null) && (mProviders.length != 0)) {
            // A provider may hold a loaded ad even though no onReceive has set LOADED; that ad is
            // shown directly, and if showing throws, loading restarts from the first provider.
            if ((mState != STATE_LOADED) &&
                    mProviders[mCurrent].isFullscreenAdLoaded(this)) {
                try {
                    mProviders[mCurrent].showFullscreenAd(this);
                    mState = STATE_NO_AD;
                    done = true;
                }
                catch (Exception e) {
                    try {
                        mCurrent = 0;
                        mProviders[mCurrent].loadFullscreenAd(this);
                        mState = STATE_LOADING;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else if (mState == STATE_NO_AD)
                run();
            else if (mState == STATE_LOADED) {
                // A successful show returns at once, skipping the house popup and leaving the
                // state LOADED; a false result or exception drops to NO_AD and starts a new load.
                try {
                    if (mProviders[mCurrent].showFullscreenAd(this))
                        return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                mState = STATE_NO_AD;
                run();
            }
        }
        else
            updateAdProviderList();

        // The house popup is tried only if no provider ad was shown, including when a load was
        // just started.
        if (!done && (mDefaultPopup != null))
            done  = mDefaultPopup.show();

        return done;
    }

    @Override
    public void run() {
        // Loads only from NO_AD, so calls while LOADING or LOADED do nothing; an exception leaves
        // the state unchanged.
        if (!mActivity.isPremium())
            try {
                if (mState == STATE_NO_AD) {
                    mProviders[mCurrent].loadFullscreenAd(this);
                    mState = STATE_LOADING;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    }
}
