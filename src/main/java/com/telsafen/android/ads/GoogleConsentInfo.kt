/*
 * Drives the consent flow of Google's User Messaging Platform, with this class receiving every
 * callback itself. requestConsentInfoUpdate asks for the current status with default parameters,
 * and on success the consent form is loaded if one is available. A loaded form is shown only while
 * consent is REQUIRED. When the form is dismissed with consent OBTAINED, the stored consent values
 * are logged and the activity is told its ads settings changed. Any other dismissal loads the form
 * again, so the user is prompted until consent is obtained or no longer required.
 */
package com.telsafen.android.ads

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.telsafen.android.ui.GameActivity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class GoogleConsentInfo private constructor(private val activity: GameActivity) : ConsentInfo,
    ConsentInformation.OnConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener, UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentForm.OnConsentFormDismissedListener {

    companion object {
        /**
         * Callers get only the ConsentInfo interface, because the constructor is private.
         */
        fun create(activity: GameActivity): ConsentInfo = GoogleConsentInfo(activity)

        /**
         * Only logs. It reads the two keys from the application's default shared preferences, with
         * defaults when they are absent.
         */
        fun logConsentStatus(activity: Activity) {
            val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)

            Log.d("ConsentStatus","IABTCF_TCString = "+sharedPref.getString("IABTCF_TCString",""));
            Log.d("ConsentStatus","IABTCF_gdprApplies = "+sharedPref.getInt("IABTCF_gdprApplies",0));
        }
    }

    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)

    override fun requestConsentInfoUpdate() {
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params, this, this)
    }

    override fun onConsentInfoUpdateSuccess() {
        // When no form is available, the flow ends after logging the stored values.
        if (consentInformation.isConsentFormAvailable) loadForm() else logConsentStatus(activity)
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.e("GoogleConsentInfo", formError.message)
        logConsentStatus(activity)
    }

    private fun loadForm() {
        // Loading is deferred through activity.post rather than run inside the calling callback,
        // and this object is passed as both load listeners.
        activity.post {
            UserMessagingPlatform.loadConsentForm(activity, this, this)
        }
    }

    override fun onConsentFormLoadSuccess(consentForm: ConsentForm) {
        // A form can load when the status is no longer REQUIRED, for example on a reload after
        // dismissal. It is not shown then, which ends the loop.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
            consentForm.show(activity, this)
        else logConsentStatus(activity)
    }

    /**
     * A load failure ends the flow without logging the stored values and without calling
     * adsSettingsUpdated.
     */
    override fun onConsentFormLoadFailure(formError: FormError) {
        Log.e("GoogleConsentInfo", formError.message)
    }

    override fun onConsentFormDismissed(formError: FormError?) {
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            logConsentStatus(activity)
            activity.adsSettingsUpdated()
        } else {
            if (formError != null) Log.e("GoogleConsentInfo", formError.message)
            // This starts the loop again: loadForm, then onConsentFormLoadSuccess, which shows the
            // form again only if the status is still REQUIRED.
            loadForm()
        }
    }
}
