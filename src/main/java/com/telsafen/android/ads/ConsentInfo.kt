package com.telsafen.android.ads

/**
 * Asks for the user's ad consent; AdManager.init calls it once the ads are set up for a user who
 * is not premium.
 */
interface ConsentInfo {
    fun requestConsentInfoUpdate()
}
