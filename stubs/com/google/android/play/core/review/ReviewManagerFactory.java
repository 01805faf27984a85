/*
 * Stand-in for Play In-App Review's ReviewManagerFactory: only the members the app calls. There is
 * no Play Store here, so every review request fails and the app falls back to its store link.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Task.forException(new IllegalStateException("No Play Store (in-app review stand-in)"));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Task.forException(new IllegalStateException("No Play Store (in-app review stand-in)"));
            }
        };
    }
}
