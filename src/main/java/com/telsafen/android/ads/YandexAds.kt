/*
 * Adapts the Yandex interstitial SDK to the AdProvider interface. loadFullscreenAd requests an ad
 * for adUnitId, and the load listener stores the result and reports success or failure to
 * activity.adManager. showFullscreenAd shows the stored ad only if one is present, and attaches
 * the event listener at that moment. A dismissal, or a failure to show, drops the stored ad and
 * notifies the manager, so another load is needed before the next show. onStop and destroy also
 * drop the ad, and destroy also cancels any pending load. Pause, resume, init and mute are no-ops.
 */
package com.telsafen.android.ads

import android.util.Log

import com.telsafen.android.ui.GameActivity
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

class YandexAds(
    private val activity: GameActivity,
    private val adUnitId: String,
) : AdProvider {
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created on first use by loadFullscreenAd or destroy.
     */
    private val adLoader: InterstitialAdLoader by lazy {
        InterstitialAdLoader(activity)
    }
    /**
     * Never changes, so isAvailable always reports true.
     */
    private val available = true
    override val name = "yandex"

    override fun isAvailable(): Boolean = available

    override fun init() {}

    override fun destroy() {
        destroyInterstitialAd()
        adLoader.cancelLoading()
    }

    override fun onPause() {}

    private fun destroyInterstitialAd() {
        // Detaching the listener first stops later events from the discarded ad from reaching
        // adListener and the manager.
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
    }

    override fun onResume() {}

    override fun onStop() {
        destroyInterstitialAd()
    }

    override fun setMuted(muted: Boolean) {
        // Не используется Yandex Interstitial
    }

    override fun loadFullscreenAd() {
        val adRequestConfig = AdRequest.Builder(adUnitId).build()
        adLoader.loadAd(adRequestConfig, adLoadListener)
    }

    override fun showFullscreenAd(): Boolean {
        // Returns false when nothing has loaded yet, or after a dismissal or onStop cleared the
        // ad.
        val interstitialAd = interstitialAd ?: return false
        interstitialAd.setAdEventListener(adListener)
        interstitialAd.show(activity)
        return true
    }

    private val adLoadListener = object: InterstitialAdLoadListener {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // Replaces any ad stored earlier.
            this@YandexAds.interstitialAd = interstitialAd
            activity.adManager.onReceiveInterstitialAd(this@YandexAds)
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            activity.adManager.onFailedToReceiveInterstitialAd(this@YandexAds)
        }
    }

    private val adListener = object: InterstitialAdEventListener {
        override fun onAdShown() {
            // Вызывается, когда рекламный объект открыт на экране.
        }
        override fun onAdFailedToShow(adError: AdError) {
            // Вызывается, когда ошибка SDK не позволяет предоставить рекламный объект.
            Log.e(TAG, adError.description)
            // Reuses the dismissal path, so the manager is released even though the ad never
            // appeared.
            onAdDismissed()
        }
        override fun onAdDismissed() {
            // The ad is cleared before the manager hears of the dismissal. From then until the
            // next successful load, showFullscreenAd returns false.
            destroyInterstitialAd()
            activity.adManager.onDismissInterstitialAd()
        }
        override fun onAdClicked() {
            // Вызывается, при нажатии на рекламное объявление.
        }
        override fun onAdImpression(impressionData: ImpressionData?) {
        }
    }

    companion object {
        private const val TAG = "YandexAds"
    }
}
