/*
 * Contract each ad source implements for AdManager: lifecycle forwarding, fullscreen loading and
 * showing.
 */
package com.telsafen.android.ads

interface AdProvider {
    val name: String
    fun init()
    fun loadFullscreenAd()
    fun onResume()
    fun onPause()
    fun onStop()
    fun destroy()
    fun isAvailable() : Boolean
    fun showFullscreenAd() : Boolean
    fun setMuted(muted : Boolean)
}
