/*
 * Shows fullscreen web ads in a dialog, cycling through a list of URLs and preloading each in a
 * WebView so show can display it at once. setFullscreenAds resets the index and posts run, which
 * advances and starts loading; the WebViewClient callbacks then mark that URL loaded or failed.
 * Dismissal, a page error and a tapped link all lead back to run.
 */
package com.telsafen.android.ads

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity
import java.util.Vector

class FullscreenAdPopup(private val activity: GameActivity) : WebViewClient(), Runnable, DialogInterface.OnDismissListener {
    private val webView: WebView
    private val dialog: Dialog
    private var currentAdIndex = 0
    private var fullscreenAds: Array<String> = emptyArray()
    private var currentUrl: String = ""
    private var loaded = false
    private var failed = false

    init {
        val content = activity.inflateView(R.layout.fullscreen_ad)
        webView = content.findViewById(R.id.FullscreenAdView)
        webView.webViewClient = this
        webView.settings.javaScriptEnabled = true
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(content)
        dialog.setOnDismissListener(this)

        val closeIcon: ImageView? = content.findViewById(R.id.FullscreenAdClose)
        closeIcon?.let {
            it.setImageDrawable(activity.loadIcon(R.drawable.ad_close, Color.WHITE))
            it.setOnClickListener { dialog.dismiss() }
        }
    }

    fun setFullscreenAds(ads: Vector<String>) {
        fullscreenAds = ads.toTypedArray()
        // -1 makes the next run start at index 0.
        currentAdIndex = -1
        activity.post(this)
    }

    override fun run() {
        if (fullscreenAds.isNotEmpty()) {
            // Wraps around, e.g. with three ads index 2 advances to 0.
            currentAdIndex = (currentAdIndex + 1) % fullscreenAds.size
            val url = fullscreenAds[currentAdIndex]
            // Skips reloading when the next URL is the one already shown and loaded.
            if (currentUrl == url && loaded)
                return
            loaded = false
            failed = false
            webView.loadUrl(url)
            currentUrl = url
        } else {
            currentUrl = ""
            currentAdIndex = 0
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // With a single ad the loaded page is kept for the next show; otherwise the next ad starts
        // loading.
        if (fullscreenAds.size > 1)
            run()
    }

    fun show(): Boolean {
        try {
            if (currentAdIndex >= 0 && loaded) {
                dialog.show()
                activity.setAnalyticsUserProperty("show_default_ads", currentUrl)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Log.d("FullscreenAdPopup","start load: $url")
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (url == currentUrl && !failed)
            // Only the current URL counts, and a page that raised an error stays unloaded.
            loaded = true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Retry (advancing to the next ad) after a minute
        if (request.url.toString() == currentUrl) {
            failed = true
            // The delayed run advances to the next ad rather than retrying the same one.
            webView.postDelayed(this, 60000)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Any navigation from the ad closes the dialog, which queues the next ad via onDismiss,
        // and opens the link outside the WebView; returning true stops the WebView from loading
        // it.
        dialog.dismiss()
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            activity.setAnalyticsUserProperty("click_default_ads", url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }
}
