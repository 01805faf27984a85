/*
 * Adapts the com.facebook.ads banner and interstitial classes to the AdProvider contract. Each
 * banner AdView is tracked with the FrameLayout that hosts it, and the later calls find it by that
 * frame. One interstitial is created lazily and reused. The listener classes send load results
 * back to the most recent AdBanner or FullscreenAd passed in.
 */
package com.telsafen.android.ad;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Vector;

@SuppressWarnings("ConstantConditions")
class FacebookAd implements AdProvider {
	/**
	 * Frames are matched by identity, and create checks isCreated first, so each frame gets at
	 * most one banner.
	 */
	private final Vector<Banner> mBanners = new Vector<>();
	/**
	 * Shared by all frames; it is replaced on every create call, so callbacks from older banners
	 * go to the newest AdBanner.
	 */
	private AdBanner mAdBanner;

	private com.facebook.ads.InterstitialAd mInterstitialAd;
	private FullscreenAd mFullscreenAd;

	private static final String BANNER_ID =       "YOUR_BANNER_PLACEMENT_ID";
	private static final String FULLSCREEN_ID =   "YOUR_INTERSTITIAL_PLACEMENT_ID";
	FacebookAd() {
	}

	@Override
	public boolean isAvailable() {
		// Providers are only usable on API level 15 or later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	private static final class Banner {
		final FrameLayout mAdFrame;
		final AdView mBanner;

		Banner(FrameLayout adFrame, AdView banner) {
			mAdFrame = adFrame;
			mBanner = banner;
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void create(AdBanner adBanner, FrameLayout adFrame) {
		mAdBanner = adBanner;
		// A repeat call for the same frame only replaces mAdBanner and starts no new request.
		if (!isCreated(adFrame)) {
			try {
				AdManager manager = adBanner.getAdManager();
				// banner size 2 selects the taller banner
				AdSize size = manager.getBannerSize() == 2
						? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
				AdView banner = new AdView(manager.getActivity(), BANNER_ID, size);
				banner.setAdListener(new BannerListener());
				adFrame.addView(banner);
				// Recorded before loading, so destroy, loadAd and setVisible can reach this view
				// from its frame.
				mBanners.add(new Banner(adFrame, banner));
				banner.loadAd();
			} catch (Exception ex) {
				ex.printStackTrace();
				mAdBanner.onBannerRequestFailed(this);
			}
		}
	}

	@Override
	public void destroy(FrameLayout adFrame) {
		for (Banner banner : mBanners) {
			if (banner.mAdFrame == adFrame) {
				banner.mAdFrame.removeView(banner.mBanner);
				banner.mBanner.destroy();
				// The loop must stop right after remove, because advancing the Vector iterator
				// after a removal throws ConcurrentModificationException.
				mBanners.remove(banner);
				break;
			}
		}
	}

	@Override
	public boolean isCreated(FrameLayout adFrame) {
		for (Banner banner : mBanners) {
			if (banner.mAdFrame == adFrame)
				return true;
		}
		return false;
	}

	@Override
 	public void loadAd(FrameLayout adFrame) {
		for (Banner banner : mBanners) {
			if (banner.mAdFrame == adFrame) {
				try {
					banner.mBanner.loadAd();
				} catch (Exception ex) {
					ex.printStackTrace();
					mAdBanner.onBannerRequestFailed(this);
				}
				break;
			}
		}
	}

	/**
	 * Nothing to do here; an AdView request already in flight is left to finish.
	 */
	@Override
	public void stopLoading(FrameLayout adFrame) {
	}

	@Override
	public void setVisible(FrameLayout adFrame, boolean isVisible) {
		for (Banner banner : mBanners) {
			if (banner.mAdFrame == adFrame) {
				int visible = isVisible ? View.VISIBLE : View.INVISIBLE;
				// INVISIBLE rather than GONE keeps the banner's layout space, and the check skips
				// redundant view updates.
				if (banner.mBanner.getVisibility() != visible)
					banner.mBanner.setVisibility(visible);
				break;
			}
		}
	}

	@Override
	public void loadFullscreenAd(FullscreenAd fullscreenAd) {
		mFullscreenAd = fullscreenAd;
		// Built once, with the Activity of the first FullscreenAd; later calls reuse it.
		if (mInterstitialAd == null) {
			mInterstitialAd = new com.facebook.ads.InterstitialAd(mFullscreenAd.getActivity(), FULLSCREEN_ID);
			mInterstitialAd.setAdListener(new FullscreenAdListener());
		}
		// An ad that is already loaded is reported at once, so onReceive comes either here or from
		// FullscreenAdListener.onAdLoaded.
		if (mInterstitialAd.isAdLoaded())
			mFullscreenAd.onReceive(this);
		else
			mInterstitialAd.loadAd();
	}

	@Override
	public void showFullscreenAd(FullscreenAd fullscreenAd) {
		mFullscreenAd = fullscreenAd;
		// Does nothing when no ad is loaded, so callers check isFullscreenAdLoaded first.
		if (mInterstitialAd != null && mInterstitialAd.isAdLoaded())
			mInterstitialAd.show();
	}

	@Override
	public boolean isFullscreenAdLoaded(FullscreenAd fullscreenAd) {
		return mInterstitialAd != null && mInterstitialAd.isAdLoaded();
	}

	/**
	 * Banner results go to mAdBanner; clicks and impressions are ignored.
	 */
	private class BannerListener implements AdListener {
		@Override
		public void onError(Ad ad, AdError adError) {
			mAdBanner.onBannerRequestFailed(FacebookAd.this);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			mAdBanner.onBannerRequestSucceeded(FacebookAd.this);
		}

		@Override
		public void onAdClicked(Ad ad) {

		}

		@Override
		public void onLoggingImpression(Ad ad) {

		}
	}

	/**
	 * Reports to mFullscreenAd, which is the object from the latest load or show call.
	 */
	private class FullscreenAdListener implements InterstitialAdListener {

		@Override
		public void onInterstitialDismissed(Ad ad) {
			mFullscreenAd.onDismissFullScreenAd(FacebookAd.this);
		}

		@Override
		public void onError(Ad ad, AdError error) {
			mFullscreenAd.onFailedToReceive(FacebookAd.this);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			mFullscreenAd.onReceive(FacebookAd.this);
		}

		@Override
		public void onAdClicked(Ad ad) {

		}

		@Override
		public void onLoggingImpression(Ad ad) {

		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {

		}
	}
}
