/*
 * Bundles the Google services the activity uses: Firebase analytics user properties, a Play
 * services availability check, the in-app review prompt and a Play licensing check. The
 * constructor first loads the last stored license result and then starts an asynchronous check.
 * That check's callback updates both the field and the stored settings, keeping a granted license
 * through server errors for up to 30 days. onDestroy releases the checker.
 */
package com.telsafen.android.ui;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleServices {
	private static final String LICENSE_KEY = "LICENSE";
	private static final String LICENSE_DATE_KEY = "LICENSE_DATE";
	private static final byte[] SALT = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private static final String mGooglePlayPublicKey ="YOUR_LICENSE_PUBLIC_KEY";

    private final GameActivity mActivity;
    private final LicenseChecker mChecker;
	private final FirebaseAnalytics mFirebaseAnalytics;
	private boolean mLicense;

	public GoogleServices(GameActivity activity) {
   		mActivity = activity;
  		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		// Seeds the flag from the stored result, so a previous grant counts before the
		// asynchronous check answers.
		mLicense = activity.mSettings.getBoolean(LICENSE_KEY, false);

        // The device id, together with the salt and package name, keys the policy's stored
        // responses to this app on this device.
        String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
        		new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
                mGooglePlayPublicKey);

        mChecker.checkAccess(new LicenseCallback());
    }

    public void onDestroy() {
    	mChecker.onDestroy();
    }

    public void setAnalyticsUserProperty(String name, String value) {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserProperty(name, value);
		}
   	}

    public boolean isAvailable() {
        final int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(mActivity);
        return status == ConnectionResult.SUCCESS;
    }

    public void rateApp() {
		ReviewManager reviewManager = ReviewManagerFactory.create(mActivity);
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = reviewManager.launchReviewFlow(mActivity, reviewInfo);
				flow.addOnCompleteListener(task1 -> {
				});
			} else {
				// When no review flow can be obtained, the app's store page opens through a market
				// URI instead.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
				mActivity.startActivity(intent);
			}
		});
    }

	class LicenseCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			Log.d("LicenseChecker", "Allow. Reason: " + reason);
			mLicense = true;
			// Records the grant time, which applicationError later measures against.
			mActivity.mSettings.putBoolean(LICENSE_KEY, true);
			mActivity.mSettings.putLong(LICENSE_DATE_KEY, System.currentTimeMillis());
		}

		@Override
		public void dontAllow(int reason) {
			Log.d("LicenseChecker", "Don't allow. Reason: " + reason);
			mLicense = false;
			mActivity.mSettings.putBoolean(LICENSE_KEY, false);
		}

		@Override
		public void applicationError(int errorCode) {
			Log.d("LicenseChecker", "Error: " + errorCode);
			if (mLicense) {
				// Errors revoke a cached grant only once it is older than 30 days. For example, a
				// grant stored 31 days ago gives about 2,678,400,000 ms, which exceeds
				// 2,592,000,000, so the license is cleared. A grant never stored reads 0, so its
				// age is the full current time and it is revoked.
				long time = System.currentTimeMillis() - mActivity.mSettings.getLong(LICENSE_DATE_KEY, 0);
				if (time > AlarmManager.INTERVAL_DAY * 30) {
					mLicense = false;
					mActivity.mSettings.putBoolean(LICENSE_KEY, false);
				}
			}
		}
	}
}
