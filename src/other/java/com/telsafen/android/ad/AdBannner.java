/*
 * Shows rotating banner ads from several providers in one FrameLayout. start fills the provider
 * array from the AdManager and loads provider 0. Providers report back through
 * onBannerRequestSucceeded and onBannerRequestFailed. A failure moves the active index to the next
 * non-null provider. A success shows the provider that delivered. While a provider other than 0 is
 * showing, or after too many failures, run is posted on the activity handler to ask provider 0
 * again. stop cancels that retry and destroys each provider.
 */
package com.telsafen.android.ad;

import android.view.View;
import android.widget.FrameLayout;

import com.telsafen.android.ui.LaunchActivity;

public class AdBannner implements Runnable {
	private final LaunchActivity mActivity;
	private final FrameLayout mAdFrame;
	/**
	 * Holds one slot per AdProviders constant, filled by start; the failure rotation skips null
	 * slots.
	 */
	private final AdProvider[] mProviders = new AdProvider[AdProviders.values().length];
	
	private int mActiveProvider;
	private int mVisibleProvider = -1;
	private int mFailCount;
	
	public AdBannner(LaunchActivity activity, FrameLayout ad_frame) {
		mActivity = activity;
		mAdFrame = ad_frame;
	}

	public LaunchActivity getActivity() {return mActivity;}
	
	public AdManager getAdManager() {
		return mActivity.getAdManager();
	}
	
	public void onBannerRequestSucceeded(AdProvider provider) {
		// If a different provider delivered, the old banner is stopped and hidden, so the frame
		// shows one banner.
		if (mVisibleProvider >= 0 && mProviders[mVisibleProvider] != provider) {
			mProviders[mVisibleProvider].stopLoading(mAdFrame);
			mProviders[mVisibleProvider].setVisibile(mAdFrame, false);
		}
			
		// Make the provider that delivered the banner the active one
		if (mProviders[mActiveProvider] != provider) 
			for (int i = 0; i < mProviders.length; i++)
				if (mProviders[i] == provider) {
					mActiveProvider = i;
					break;
				}

		mVisibleProvider = mActiveProvider;
		mProviders[mVisibleProvider].setVisibile(mAdFrame, true);
		
		// A banner from a fallback provider stays for 55 s, then run asks provider 0 again.
		if (mActiveProvider != 0)
			mActivity.mHandler.postDelayed(this, 55000);	
		
		mFailCount = 0;

		if (mAdFrame.getVisibility() != View.VISIBLE) {
			mAdFrame.setVisibility(View.VISIBLE);
			mAdFrame.requestLayout();
		}
	}

	public void onBannerRequestFailed(AdProvider provider) {
		// Failures from providers that are not active are ignored. mFailCount resets only on
		// success. With 3 non-null providers, failures 1 and 2 move to index 1 then 2. Failure 3
		// and every later one reset to 0 and retry in 60 s.
		if (mProviders[mActiveProvider] == provider) {
			mFailCount++;
			if (mFailCount < mProviders.length) {
				do {
					mActiveProvider = (mActiveProvider + 1) % mProviders.length; 
				} while (mProviders[mActiveProvider] == null);

				try {
					AdProvider ad = mProviders[mActiveProvider];
					if (ad.isCreated(mAdFrame))
						ad.loadAd(mAdFrame);
					else
						ad.create(this, mAdFrame);
				} 
				catch (OutOfMemoryError e) {
					// After running out of memory, it falls back to provider 0 and retries later
					// instead of rotating.
					System.gc();
					mActiveProvider = 0;
					mActivity.mHandler.postDelayed(this, 60000);
				}
			} else {
				mActiveProvider = 0;
				mActivity.mHandler.postDelayed(this, 60000);
			}
		}
	}

	public void start() {

		mActivity.getAdManager().getAdProviders(mProviders);

		mActiveProvider = 0;
		AdProvider ad = mProviders[mActiveProvider];
		try { 
			if (ad.isCreated(mAdFrame))
				ad.loadAd(mAdFrame);
			else
				ad.create(this, mAdFrame);
		} 
		catch (OutOfMemoryError e) {
			System.gc();
			mActivity.mHandler.postDelayed(this, 60000);
		}
	}
	
	public void stop() {
		mActivity.mHandler.removeCallbacks(this);
		for (AdProvider ad : mProviders)
			if (ad != null)
				ad.destroy(mAdFrame);
		
		mAdFrame.setVisibility(View.GONE);
	}
	
	@Override
	public void run() {
		try { mProviders[0].loadAd(mAdFrame); } 
		catch (OutOfMemoryError e) {
			System.gc();
			mActivity.mHandler.postDelayed(this, 60000);
		}
	}
}
