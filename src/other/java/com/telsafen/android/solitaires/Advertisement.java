/*
 * Wraps an AdMob banner view: the constructor picks a banner size from the display diagonal and
 * the shorter display side, creates the AdView and registers itself as its listener. loadAd sends
 * a request. When a request fails, the object schedules itself as a Runnable, so run reloads after
 * 15 seconds, and this repeats after each further failure.
 */
package com.telsafen.android.solitaires;

import android.os.Handler;
import android.view.View;

import com.telsafen.android.ui.LaunchActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Advertisement implements AdListener, Runnable {
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	public AdView mAdView;
	
	public Advertisement(LaunchActivity activity, int display_width, int display_height) {	
		float diagonal = activity.getDisplayDiagonal();
		int min_size = Math.min(display_width, display_height);
		AdSize ad_size;
		// Size tiers: below 6 gives BANNER. Below 8 gives IAB_BANNER only when the shorter side is
		// at least 468, else BANNER. Anything larger gives IAB_LEADERBOARD from 728 up, else
		// IAB_BANNER. For example, diagonal 7 with sides 600x1024 gives IAB_BANNER.
		if(diagonal < 6) 
			ad_size = AdSize.BANNER;
		else if(diagonal < 8) {
			if(min_size >= 468)
				ad_size = AdSize.IAB_BANNER;
			else
				ad_size = AdSize.BANNER;
		} else {
			if(min_size >= 728) 
				ad_size = AdSize.IAB_LEADERBOARD;
			else
				ad_size = AdSize.IAB_BANNER;
		}
		mAdView = new AdView(activity, ad_size, AD_UNIT_ID);
		mAdView.setId(12306);
		mAdView.setAdListener(this);
	}
	
	public Advertisement(LaunchActivity activity) {
		AdSize ad_size;		
		float diagonal = activity.getDisplayDiagonal();
		// Uses the same tiers as the other constructor, but the shorter side comes from Utils
		// instead of from arguments.
		int min_size = Utils.getMinDislpaySide(activity);
		if(diagonal < 6) 
			ad_size = AdSize.BANNER;
		else if(diagonal < 8) {
			if(min_size >= 468)
				ad_size = AdSize.IAB_BANNER;
			else
				ad_size = AdSize.BANNER;
		} else {
			if(min_size >= 728) 
				ad_size = AdSize.IAB_LEADERBOARD;
			else
				ad_size = AdSize.IAB_BANNER;
		}
		mAdView = new AdView(activity, ad_size, AD_UNIT_ID);
		mAdView.setId(12306);
		mAdView.setAdListener(this);
	}
	
	public View getView() {
		return mAdView;
	}
	
	public void loadAd() {
		mAdView.loadAd(new AdRequest());
	}
	
	public void stopLoading() {
		mAdView.stopLoading();
	}
		
	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// retry loading after a delay
		Handler handler = new Handler();
		// The Handler binds to the looper of the thread running this callback, and posting this
		// object makes run call loadAd on it after 15000 ms.
		handler.postDelayed(this, 15000);
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
	}
	
	@Override
	public void run() {
		loadAd();
	}
}
