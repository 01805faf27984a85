/*
 * Builds the ad settings for a game screen from an XML file in the app's private storage,
 * downloading it from the first server in BaseActivity.SERVERS that answers when the local copy is
 * missing, unreadable or over a day old. loadSync is the only way to get an instance: it runs
 * load, which first makes sure a local file exists, then parses it into provider choices, mini
 * banners and fullscreen ad URLs. A failed parse replaces the local file with a fresh download and
 * yields null, so a later load can succeed. After loading, the public accessors only read the
 * collected values.
 */
package com.telsafen.android.ads

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.XmlFile
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.Vector

class AdsConfig private constructor(private val activity: GameActivity) {

    var primaryProvider: String? = null
        private set
    var orderOfProvider: Array<String> = emptyArray()
        private set
    var disabledProviders: Array<String> = emptyArray()
        private set
    var easyAds: Boolean = false
        private set
    private val _banners: Vector<Banner> = Vector()
    /**
     * Returns a new array copy on each read, so callers cannot change the stored list.
     */
    val banners: Array<Banner>
        get() = _banners.toTypedArray()
    private val _fullscreenAds: Vector<String> = Vector()
    val fullscreenAds: Array<String>
        get() = _fullscreenAds.toTypedArray()
    /**
     * Used both as the private local file name and as the last path segment of the download URL.
     */
    private val filename: String = activity.adsConfigFile
    /**
     * One mini banner ad; the constructor moves a lone subtitle into the title slot, e.g. title ""
     * and subtitle "Play" become title "Play" and subtitle "".
     */
    class Banner(
        val url: String,
        title: String,
        subtitle: String,
        val iconUrl: String,
    ) {
        var title: String

        var subtitle: String

        init {
            if (title.isEmpty() && subtitle.isNotEmpty()) {
                this.title = subtitle
                this.subtitle = ""
            } else {
                this.title = title
                this.subtitle = subtitle
            }
        }
    }

    private fun load(): Boolean {
        try {
            // Opening and closing at once only tests that the local file exists; a missing one
            // throws FileNotFoundException, caught below.
            activity.openFileInput(filename).close()
            // Refresh the local copy when it is older than one day
            val loadedTime = activity.settings.getLong(CONFIG_TIME_KEY, 0L)
            // A stored time of 0 means no download was ever recorded; otherwise a copy saved, say,
            // 25 hours ago exceeds DAY_IN_MILLIS and is refetched. The result is ignored, so
            // parsing proceeds with whichever file is present.
            if (loadedTime == 0L || System.currentTimeMillis() - loadedTime > DateUtils.DAY_IN_MILLIS) {
                loadRemoteConfigFile()
            }
        } catch (_: FileNotFoundException) {
            // With no local file nothing can be parsed unless the download succeeds.
            if (!loadRemoteConfigFile())
                return false
        }

        try {
            activity.openFileInput(filename).use { inp ->
                val xml = XmlFile.load(inp)
                if (xml == null) {
                    // An unparsable file is replaced by a fresh download, but this call still
                    // reports failure.
                    loadRemoteConfigFile()
                    return false
                }
                if (xml.tag != ADS_TAG) {
                    // A root other than Ads leaves the block without returning, so control reaches
                    // the refetch and the false result after the try.
                    return@use
                }
                primaryProvider = xml.getAttribute(PRIMARY_ATTR)
                val lang = Locale.getDefault().language
                // A language-specific attribute such as order-de for German wins; an absent or
                // empty one falls back to the plain order attribute.
                val order =
                    (xml.getAttribute("$ORDER_ATTR-$lang") ?: "").ifEmpty { xml.getAttribute(
                        ORDER_ATTR
                    ) ?: "" }.trim()
                if (order.isNotEmpty())
                    // Entries are separated by single spaces and dropLastWhile only strips
                    // trailing empty pieces; without a usable order the initial empty array stays.
                    orderOfProvider = order.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                xml.getAttribute(DISABLE_ATTR)?.let { disable ->
                    disabledProviders =
                        disable.trim().split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                }
                // Only the six listed words change the flag, matched after lowercasing and
                // trimming; any other value keeps the current setting, initially false.
                xml.getAttribute(EASY_ATTR)?.lowercase()?.trim()?.let { easy ->
                    easyAds = when (easy) {
                        "on" -> true
                        "true" -> true
                        "1" -> true
                        "off" -> false
                        "false" -> false
                        "0" -> false
                        else -> easyAds
                    }
                }
                for (node in xml.nodes) {
                    when (node.tag) {
                        BANNER_TAG -> {
                            var title: String = node.getAttribute(TITLE_ATTR, "")
                            var subtitle: String = node.getAttribute(SUBTITLE_ATTR, "")
                            var image: String = node.getAttribute(ICON_ATTR, "")
                            var url: String = node.getAttribute(URL_ATTR, "")
                            // A child node named after the language code overrides each banner
                            // attribute separately, keeping the default for any it lacks.
                            node.getNode(lang)?.let { localized ->
                                title = localized.getAttribute(TITLE_ATTR, title)
                                subtitle =
                                    localized.getAttribute(SUBTITLE_ATTR, subtitle)
                                image =
                                    localized.getAttribute(ICON_ATTR, image)
                                url = localized.getAttribute(URL_ATTR, url)
                            }
                            // A banner needs a target URL plus something to show: a title,
                            // subtitle or icon.
                            if (url.isNotEmpty() &&
                                (title.isNotEmpty() || subtitle.isNotEmpty() || image.isNotEmpty())
                            )
                                _banners.add(
                                    Banner(
                                        url, title, subtitle,
                                        image
                                    )
                                )
                        }

                        FULLSCREEN_TAG -> {
                            // Fullscreen entries are just URLs, localized the same way; empty ones
                            // are dropped.
                            var fullscreen = node.getAttribute(URL_ATTR) ?: ""
                            node.getNode(lang)?.let { localized ->
                                fullscreen =
                                    localized.getAttribute(URL_ATTR, fullscreen)
                            }
                            if (fullscreen.isNotEmpty())
                                _fullscreenAds.add(fullscreen)
                        }
                    }
                }

                Log.d("AdsConfig", "Success loaded")
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached after an IOException or a wrong root tag.
        loadRemoteConfigFile()
        return false
    }

    private fun loadRemoteConfigFile(): Boolean {
        for (server in BaseActivity.SERVERS) {
            // Servers are tried in order, each at <server>/rk/<filename>; the first non-empty
            // response wins.
            val data = Utils.readURL(URL("$server/rk/$filename"))
            if (data != null && data.isNotEmpty()) {
                // The old copy is deleted before the new data is written into private storage.
                activity.deleteFile(filename)
                try {
                    activity.openFileOutput(filename, Context.MODE_PRIVATE).use { stream ->
                        stream.write(data)
                        stream.flush()
                    }
                    // The timestamp is saved only after a successful write; it is what the one-day
                    // check in load reads.
                    activity.settings.setLong(CONFIG_TIME_KEY, System.currentTimeMillis())
                    return true
                } catch (e: FileNotFoundException) {
                    // A failed write falls through to the next server.
                    e.printStackTrace()
                }
            }
        }
        return false
    }

    companion object {
        private const val ADS_TAG = "Ads"
        private const val PRIMARY_ATTR = "primary"
        private const val ORDER_ATTR = "order"
        private const val BANNER_TAG = "MiniBanner"
        private const val FULLSCREEN_TAG = "Fullscreen"
        private const val TITLE_ATTR = "title"
        private const val SUBTITLE_ATTR = "subtitle"
        private const val URL_ATTR = "url"
        private const val ICON_ATTR = "icon"
        private const val CONFIG_TIME_KEY = "ADS_CONFIG_TIME"
        private const val DISABLE_ATTR = "disable"
        private const val EASY_ATTR = "easy"

        /**
         * Returns null whenever load reports failure, so callers must cope with having no config.
         */
        fun loadSync(activity: GameActivity): AdsConfig? {
            val config = AdsConfig(activity)
            return if (config.load())
                config
            else
                null
        }
    }
}
