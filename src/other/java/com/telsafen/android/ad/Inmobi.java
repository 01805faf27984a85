/*
 * Serves InMobi banners and interstitials as an AdProvider. Each FrameLayout gets at most one
 * IMBanner, kept with its frame in mBanners. Every per-frame method looks up that pair by frame
 * identity. The banner listener forwards success and failure to the AdBannner passed to the latest
 * create call, which drives the rotation. One interstitial is created lazily and reused. Its
 * listener reports to whichever FullscreenAd was passed last to loadFullscreenAd or
 * showFullscreenAd.
 */
package com.telsafen.android.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;
import java.util.Vector;

class Inmobi implements AdProvider {
	/**
	 * The app id is passed to both the IMBanner and the IMInterstitial constructors.
	 */
	static final String AD_ID = "YOUR_INMOBI_APP_ID"; 

	private AdBannner mAdBannner;
	/**
	 * Pairs each ad frame with its banner view; create adds at most one entry per frame.
	 */
	private final Vector<Banner> mBanners = new Vector<Banner>(); 
	private FullscreenAd mFullscreenAd;
	private IMInterstitial mInterstitialAd;
	
	private static final class Banner {
		final FrameLayout mAdFrame;
		final IMBanner mBanner;
		
		Banner(FrameLayout ad_frame, IMBanner banner) {
			mAdFrame = ad_frame;
			mBanner = banner;
		}
	}
	
	@Override
	public void create(AdBannner ad_banner, FrameLayout ad_frame) {
		// The callback target is replaced even when the frame already has a banner and the method
		// returns early.
		mAdBannner = ad_banner;
		if (isCreated(ad_frame))
			return;

		
		int ad_size;
		AdSize admob_size;
		// Maps the manager's banner size setting to the numeric size that IMBanner takes and to an
		// AdMob AdSize. The AdSize is used only for its pixel dimensions. Setting 1 uses
		// IAB_BANNER, 2 uses IAB_LEADERBOARD, and any other value uses BANNER.
		switch (ad_banner.getAdManager().getBannerSize()) {
		case 1:
			ad_size = 12;
			admob_size = AdSize.IAB_BANNER;
			break;
			
		case 2:
			ad_size = 11;
			admob_size = AdSize.IAB_LEADERBOARD;
			break;
			
		default:
			ad_size = 15;
			admob_size = AdSize.BANNER;
			break;
		}


		Activity activity = ad_banner.getActivity();
		IMBanner banner = new IMBanner(activity, AD_ID, ad_size);
		banner.setLayoutParams(new LinearLayout.LayoutParams(
				admob_size.getWidthInPixels(activity), admob_size.getHeightInPixels(activity)));
		banner.setIMBannerListener(new BannerListener());
		            
		ad_frame.addView(banner);
	
		mBanners.add(new Banner(ad_frame, banner));
		
		// Loading starts after the banner is registered, so a quick callback finds the frame in
		// mBanners.
		banner.loadBanner();
	}

	@Override
	public void destroy(FrameLayout ad_frame) {
		for (Banner banner : mBanners)
			if (banner.mAdFrame == ad_frame) {
				banner.mBanner.stopLoading();
				banner.mAdFrame.removeView(banner.mBanner);
				mBanners.remove(banner);
				// The break is needed: resuming the for-each after removing from the Vector would
				// throw ConcurrentModificationException.
				break;
			}
	}

	@Override
	public boolean isCreated(FrameLayout ad_frame) {
		boolean founded = false;
		for (Banner banner : mBanners)
			if (banner.mAdFrame == ad_frame) {
				founded = true;
				break;
			}
		
		return founded;
	}

	@Override
	public void loadAd(FrameLayout ad_frame) {
		for (Banner banner : mBanners)
			if (banner.mAdFrame == ad_frame) {
				banner.mBanner.loadBanner();
			}
	}

	@Override
	public void stopLoading(FrameLayout ad_frame) {
		for (Banner banner : mBanners)
			if (banner.mAdFrame == ad_frame) {
				banner.mBanner.stopLoading();
			}
	}

	@Override
	public void setVisibile(FrameLayout ad_frame, boolean visible) {
		for (Banner banner : mBanners)
			if (banner.mAdFrame == ad_frame) {
				// INVISIBLE hides the banner but keeps its layout space. Visibility is set only
				// when it changes.
				int visibility = visible ? View.VISIBLE : View.INVISIBLE;
				if (banner.mBanner.getVisibility() != visibility)
					banner.mBanner.setVisibility(visibility);
				
				break;
			}
	}
	
	private class BannerListener implements IMBannerListener {
		@Override
		public void onBannerInteraction(IMBanner arg0, Map<String, String> arg1) {}

		@Override
		public void onBannerRequestFailed(IMBanner arg0, IMErrorCode arg1) {
			Log.i("inmobi", "Request failed");	
			// Reports this provider, not the IMBanner, because AdBannner matches the report
			// against its provider array.
			mAdBannner.onBannerRequestFailed(Inmobi.this);
		}

		@Override
		public void onBannerRequestSucceeded(IMBanner arg0) {
			Log.i("inmobi", "Request succeeded");
			mAdBannner.onBannerRequestSucceeded(Inmobi.this);
		}

		@Override
		public void onDismissBannerScreen(IMBanner arg0) {}

		@Override
		public void onLeaveApplication(IMBanner arg0) {}

		@Override
		public void onShowBannerScreen(IMBanner arg0) {}
	}

	@Override
	public void loadFullscreenAd(FullscreenAd ad) {
		mFullscreenAd = ad;
		if (mInterstitialAd == null) {
			mInterstitialAd = new IMInterstitial(ad.getActivity(), Inmobi.AD_ID);
			mInterstitialAd.setIMInterstitialListener(new InterstitialAdListener());
		}
		// The interstitial is reloaded on every call; the listener reports the result to
		// mFullscreenAd.
		mInterstitialAd.loadInterstitial();
	}

	@Override
	public void showFullscreenAd(FullscreenAd ad) {
		mFullscreenAd = ad;
		// Requires an earlier loadFullscreenAd, since only that creates mInterstitialAd.
		mInterstitialAd.show();
	}
	
	private class InterstitialAdListener implements IMInterstitialListener {
		@Override
		public void onDismissInterstitialScreen(IMInterstitial arg0) {
			mFullscreenAd.onDismissFullScreenAd(Inmobi.this);
		}

		@Override
		public void onInterstitialFailed(IMInterstitial arg0, IMErrorCode arg1) {
			mFullscreenAd.onFailedToReceive(Inmobi.this);
		}

		@Override
		public void onInterstitialInteraction(IMInterstitial arg0, Map<String, String> arg1) {}

		@Override
		public void onInterstitialLoaded(IMInterstitial arg0) {
			mFullscreenAd.onReceive(Inmobi.this);
		}

		@Override
		public void onLeaveApplication(IMInterstitial arg0) {}

		@Override
		public void onShowInterstitialScreen(IMInterstitial arg0) {}
	}
}
