/*
 * Holds the data for one small promotional banner, namely its icon, title, info line and target
 * url, and handles a tap on it. Two constructors build it from string resources, where a resource
 * id of 0 gives an empty string. A third builds it from an AdsConfig.Banner and fetches its icon
 * from iconUrl. onClick treats the RATE_APP_URL marker specially and opens any other non-empty url
 * through an ACTION_VIEW intent.
 */
package com.telsafen.android.ads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.annotation.StringRes

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity

import java.net.MalformedURLException
import java.net.URL

class MiniBanner {
    val icon: Drawable?
    val title: String
    val info: String
    val url: String

    constructor(context: Context, icon: Drawable?, @StringRes title: Int, @StringRes info: Int, url: String) {
        this.icon = icon
        this.title = if (title == 0) "" else context.getString(title)
        this.info = if (info == 0) "" else context.getString(info)
        this.url = url
    }

    /**
     * Same as the four-resource constructor, but with no info line.
     */
    constructor(context: Context, icon: Drawable?, @StringRes title: Int, url: String) {
        this.icon = icon
        this.title = if (title == 0) "" else context.getString(title)
        this.info = ""
        this.url = url
    }

    constructor(res: Resources, banner: AdsConfig.Banner) {
        title = banner.title
        info = banner.subtitle
        url = banner.url
        // An empty iconUrl skips the fetch. A malformed one prints the stack trace, and in both
        // cases icon stays null.
        val image: Bitmap? = if (banner.iconUrl.isNotEmpty()) try {
            Utils.loadBitmap(URL(banner.iconUrl))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        } else null
        icon = if (image != null) BitmapDrawable(res, image) else null
    }

    fun getAppPackage(): String? = if (url.startsWith(MARKET_URL))
        url.substring(MARKET_URL.length) else null

    fun onClick(activity: GameActivity) {
        // An empty url makes the banner do nothing on tap.
        if (url != "") {
            if (url == RATE_APP_URL) {
                // The flag is recorded before rateApp runs.
                activity.settings.set(Flag.RATE_APP_SHOWN, true)
                activity.rateApp()
            } else {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // With no app to handle the url, the tap only prints the stack trace.
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        const val RATE_APP_URL = "rateApp"

        private  const val MARKET_URL = "https://play.google.com/store/apps/details?id="
    }
}
