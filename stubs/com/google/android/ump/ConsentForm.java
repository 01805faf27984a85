/*
 * Stand-in for the UMP SDK's ConsentForm: only the members the app calls. The stand-in never loads
 * one.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
