/*
 * Stand-in for Google's User Messaging Platform (UMP consent) SDK: only the members the app calls.
 * There is no consent service: requests fail on the main thread and no consent form ever loads.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** The real SDK's code for a form that is not available. */
    private static final int FORM_UNAVAILABLE = 3;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> failureListener.onConsentFormLoadFailure(
                new FormError(FORM_UNAVAILABLE, "No consent form (UMP stand-in)")));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
