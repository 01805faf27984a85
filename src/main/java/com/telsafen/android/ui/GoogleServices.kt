/*
 * Wraps the Google services the activity uses: Firebase Analytics user properties, a check for
 * Play services availability and an in-app review request. The analytics instance is fetched once,
 * at construction. rateApp requests review info asynchronously; if that request fails, it opens
 * the store listing for the app's package instead.
 */
package com.telsafen.android.ui

import android.content.Intent
import android.net.Uri

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics

class GoogleServices(private val activity: GameActivity) {
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)

    fun onDestroy() {}

    fun setAnalyticsUserProperty(property: String, value: String?) {
        firebaseAnalytics.setUserProperty(property, value)
    }

    fun isAvailable(): Boolean {
        // Any RuntimeException from the availability check is printed and reported as unavailable.
        return try {
            val apiAvailability = GoogleApiAvailabilityLight.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(activity)
            resultCode == ConnectionResult.SUCCESS
        } catch (ex: RuntimeException) {
            ex.printStackTrace()
            false
        }
    }

    fun rateApp() {
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        // The listener runs when requestReviewFlow completes. On success with non-null info, the
        // review flow is launched and its completion is ignored; a null result does nothing.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo? = task.result
                if (reviewInfo != null) {
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener {
                        /* The flow has finished. */
                    }
                }
            } else {
                // On failure, a market URI built from this package name is opened instead.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())))
            }
        }
    }
}
