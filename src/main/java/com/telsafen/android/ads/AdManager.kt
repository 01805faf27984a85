/*
 * Drives interstitial ads through an ordered list of AdProvider instances, trying each available
 * one in turn and falling back to a default popup when none loads. init reads the config once,
 * then creates, filters and reorders providers. Loading, the provider callbacks and showing move
 * state through NONE, LOADING, READY and NO_ADS under the providers lock.
 */
package com.telsafen.android.ads

import android.view.InflateException
import com.telsafen.android.settings.Flag
import com.telsafen.android.ui.GameActivity
import java.util.Collections
import java.util.Vector

class AdManager(val activity : GameActivity) {
    /**
     * NO_ADS means the last round found nothing to load; showInterstitialAd then shows the default
     * popup instead.
     */
    enum class State {NONE, LOADING, READY, NO_ADS }

    /**
     * Available providers of the current load round, in allProviders order; also the lock for
     * loading, showing and callbacks.
     */
    private val providers = Vector<AdProvider>()
    /**
     * Every created provider, filtered and ordered by the config; lifecycle and mute calls go to
     * all of them.
     */
    private var allProviders : Array<AdProvider> = emptyArray()
    private val defaultFullscreenAds = Vector<String>()
    private val miniBanners = Vector<MiniBanner>()

    private var listener : ReadyListener? = null

    private var defaultPopup : FullscreenAdPopup? = null

    var isInitialized : Boolean = false
        private set

    private var currentIndex : Int = 0
    private var currentProvider : AdProvider? = null

    var state : State = State.NONE
        private set

    /**
     * Filled at construction so getMiniBanners has content before init runs.
     */
    init{
        activity.initDefaultFullscreenAds(defaultFullscreenAds)
        activity.initMiniBanners(miniBanners)
    }

    /**
     * Runs once; a null config leaves providers in the order createAdProviders returned them.
     */
    @Synchronized fun init() {
        if (isInitialized)
            return

        val config = AdsConfig.loadSync(activity)
        allProviders = activity.createAdProviders(config)
        allProviders.forEach{ it.init() }
        isInitialized = true

        if (config != null)
            onAdsConfigLoaded(config)

        // Premium users get only adsSettingsUpdated; otherwise a consent update is posted too, and
        // a null consent info returns before adsSettingsUpdated.
        if (!activity.isPremium())
            activity.getConsentInfo() ?.also {
                activity.post {
                    it.requestConsentInfoUpdate()
                }
            } ?: return
        activity.post { activity.adsSettingsUpdated() }
    }

    val isLoadAdsInBackground : Boolean
        get() = activity.settings.get(Flag.LOAD_ADS_IN_BACKGROUND)

    fun destroy(){
        if (isInitialized)
            allProviders.forEach { it.destroy() }
    }

    fun onResume(){
        if(!activity.isPremium() && isInitialized) {
            allProviders.forEach { it.onResume() }
            // Starts a background load only from NONE.
            if ((state == State.NONE) && isLoadAdsInBackground)
                loadInterstitialAd()
        }
    }

    fun onPause(){
        if(!activity.isPremium() && isInitialized)
            allProviders.forEach {it.onPause()}
    }

    fun onStop(){
        if(!activity.isPremium() && isInitialized) {
            allProviders.forEach {it.onStop()}
            // Resetting to NONE discards a ready ad, so the next onResume can start a fresh load.
            state = State.NONE
            currentProvider = null
        }
    }

    fun getMiniBanners() : Array<MiniBanner>
        = miniBanners.toTypedArray()

    fun setMuted(muted : Boolean)
        = allProviders.forEach {
            it.setMuted(muted)
        }

    /**
     * Each disabled name removes the first provider of that name. orderOfProvider puts named
     * providers first in its order and the rest after in their previous order, e.g. [A,B,C] with
     * [C,A] gives [C,A,B]; unknown or repeated names are skipped.
     */
    private fun onAdsConfigLoaded(config: AdsConfig){
        if (config.disabledProviders.isNotEmpty()) {
            val list = Vector<AdProvider>()
            Collections.addAll(list, *allProviders)

            config.disabledProviders.forEach { name ->
                for (i in 0 until list.size) {
                    if (name == list[i].name) {
                        list.removeAt(i)
                        break
                    }
                }
            }
            if (list.size != allProviders.size)
                allProviders = list.toTypedArray()
        }

        if (config.orderOfProvider.isNotEmpty()) {
            val list = Vector<AdProvider>()
            Collections.addAll(list, *allProviders)

            var pos = 0
            config.orderOfProvider.forEach { name ->
                for (i in 0 until list.size) {
                    if (name == list[i].name) {
                        allProviders[pos] = list.removeAt(i)
                        pos++
                        break
                    }
                }
            }

            list.forEach { provider ->
                allProviders[pos] = provider
                pos++
            }
        } else if (config.primaryProvider != null) {
            // move the primary provider to the front, keeping the order of the others
            for (i in 1 until allProviders.size) {
                val provider = allProviders[i]
                if (config.primaryProvider == provider.name) {
                    // Shifts earlier providers one slot right, e.g. [A,B,C] with primary C becomes
                    // [C,A,B].
                    for (pos in i downTo 1)
                        allProviders[pos] = allProviders[pos - 1]
                    allProviders[0] = provider
                    break
                }
            }
        }

        // Rebuilt as the activity defaults followed by the config's fullscreen ads.
        defaultFullscreenAds.clear()
        activity.initDefaultFullscreenAds(defaultFullscreenAds)
        Collections.addAll(defaultFullscreenAds,*config.fullscreenAds)

        // Popup creation is posted to the activity; an inflate failure is only logged, leaving
        // defaultPopup null if not created before.
        activity.post{
            try {
                (defaultPopup
                        ?: FullscreenAdPopup(activity).apply { defaultPopup = this })
                .setFullscreenAds(defaultFullscreenAds)
            } catch (err: InflateException) {
                err.printStackTrace()
            }
        }

        miniBanners.clear()
        activity.initMiniBanners(miniBanners)
        val resources = activity.resources
        config.banners.forEach {
            miniBanners.add(MiniBanner(resources, it))
        }
    }

    fun setReadyListener(listener : ReadyListener) {
        this.listener = listener
    }

    fun resetReadyListener() {
        this.listener = null
    }

    fun loadInterstitialAd(): Unit
        = synchronized(providers) {
            // Does nothing while a load runs or an ad waits to be shown.
            if(activity.isPremium() || !isInitialized || (state == State.LOADING) || (state == State.READY))
                return

            providers.clear()

            // isAvailable is checked once per round; onFailedToReceiveInterstitialAd walks this
            // snapshot.
            allProviders.forEach {
                if (it.isAvailable())
                    providers.add(it)
            }

            if (providers.isNotEmpty()){
                state = State.LOADING
                currentIndex = 0
                providers[0].also { currentProvider = it }.loadFullscreenAd()
            } else {
                state = State.NO_ADS
                // The listener gets null when no provider was available.
                listener ?.onInterstitialAdReady(null)
            }
        }

    fun showInterstitialAd() : Boolean
        = synchronized(providers) {
            if (activity.isPremium())
                return false

            when(state) {
                State.READY -> {
                    activity.hideAdsLoading()
                    // A missing current provider counts as not shown; state returns to NONE either
                    // way.
                    val res = currentProvider?.showFullscreenAd() ?: false
                    currentProvider = null
                    state = State.NONE
                    res
                }
                State.NO_ADS -> {
                    activity.hideAdsLoading()
                    val res = defaultPopup?.show() ?: false
                    state = State.NONE
                    res
                }
                else -> false
            }
        }


    fun onFailedToReceiveInterstitialAd(provider : AdProvider)
        = synchronized(providers) {
            // Callbacks from a provider other than the current one, or after an ad is ready, are
            // ignored.
            if (currentProvider !== provider || (state == State.READY))
                return
            currentIndex++
            if (currentIndex >= providers.size) {
                // All providers failed: NO_ADS only if a popup exists, and the listener receives
                // the last failing provider. With background loading on, a new round starts after
                // 60_000 ms.
                state = if(defaultPopup != null) State.NO_ADS else State.NONE
                listener ?.onInterstitialAdReady(provider)
                if(isLoadAdsInBackground)
                    activity.postDelayed({loadInterstitialAd()},60_000)
            } else {
                state = State.LOADING
                providers[currentIndex].also { currentProvider = it }.loadFullscreenAd()
            }
        }

    fun onReceiveInterstitialAd(provider : AdProvider)
        = synchronized(providers) {
            // Accepted from any provider without checking currentProvider or state.
            state = State.READY
            currentProvider = provider
            listener ?.onInterstitialAdReady(provider)
        }

    fun onDismissInterstitialAd(){
        state = State.NONE
        if(isLoadAdsInBackground)
            loadInterstitialAd()
    }

    interface ReadyListener {
        fun onInterstitialAdReady(provider : AdProvider?)
    }
}
