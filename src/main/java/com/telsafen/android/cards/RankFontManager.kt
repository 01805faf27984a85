/*
 * Keeps the card-rank font list, with the SystemFont entries first and then each loadable .ttf
 * file in /system/fonts sorted by name, all addressed by one id. With five SystemFont entries, id
 * 6 picks ttfFonts[1]. Setting currentId changes the current Typeface and stores the id, and for a
 * file font also its absolute path, in the activity settings. init must run first: it fills the
 * file list and then restores the saved choice, matching a file font by path because its id shifts
 * when the folder contents change.
 */
package com.telsafen.android.cards

import android.content.Context
import android.graphics.Typeface

import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

import java.io.File
import java.util.Locale
import java.util.Vector

internal class RankFontManager (private val activity: GameActivity) {
    var current: Typeface = Typeface.DEFAULT!!
        private set

    /**
     * Out-of-range ids are ignored, so field, current and settings stay unchanged. A system id
     * clears the saved path, and a file id saves that file's path.
     */
    var currentId:Int = 0
        set(id: Int) {
            val settings = activity.settings
            val systemFonts = SystemFont.entries.toTypedArray()
            if (id in systemFonts.indices) {
                current = systemFonts[id].typeface
                settings[TextKey.RANK_FONT_PATH] = null

                field = id
                settings[IntKey.CARD_RANK_FONT] = id
            } else {
                val index = id - systemFonts.size
                if (index in ttfFonts.indices) {
                    val ttf = ttfFonts[id - systemFonts.size]
                    current = ttf.font
                    settings[TextKey.RANK_FONT_PATH] = ttf.path

                    field = id
                    settings[IntKey.CARD_RANK_FONT] = id
                }
            }
        }

    val currentName: String
        get() = getNameById(currentId)

    private val ttfFonts = Vector<TtfFont>()

    /**
     * Returns an empty string for an id outside both ranges, such as a negative id.
     */
    private fun getNameById(fontId: Int): String {
        val systemFonts = SystemFont.entries.toTypedArray()
        if (fontId in systemFonts.indices)
            return systemFonts[fontId].getName(activity)

        val index = fontId - systemFonts.size
        if (index in ttfFonts.indices)
            return ttfFonts[index].name

        return ""
    }

    private class TtfFont(file: File, val font: Typeface) : Comparable<TtfFont> {
        val path: String = file.getAbsolutePath()
        /**
         * Drops the last four characters, the .ttf extension that init requires, so the sort and
         * displayed names use the bare file name.
         */
        val name: String = file.name.substring(0, file.name.length - 4)

        override fun compareTo(other: TtfFont): Int {
            return name.compareTo(other.name)
        }
    }

    enum class SystemFont(val typeface: Typeface, private val nameId: Int, private val nameText: String) {
        DEFAULT(Typeface.DEFAULT, R.string.default_font, "Default"),
        DEFAULT_BOLD(Typeface.DEFAULT_BOLD, R.string.bold_font, "Bold"),
        MONOSPACE(Typeface.MONOSPACE, 0, "Monospace"),
        SANS_SERIF(Typeface.SANS_SERIF, 0, "Sans serif"),
        SERIF(Typeface.SERIF, 0, "Serif");

        fun getName(context: Context): String {
            // A nameId of 0 means there is no string resource, so nameText is used as is.
            return  if (nameId != 0) context.getString(nameId) else nameText
        }
    }

    fun init() {
        val fontFiles = File("/system/fonts").listFiles()

        if (fontFiles != null) {
            //Collect fonts
            val locale = Locale.getDefault()
            val files = ArrayList<File>()
            for (file in fontFiles)
                if (!file.isDirectory && file.name.lowercase(locale).endsWith(".ttf"))
                    files.add(file)

            // Files that Typeface cannot load are logged and skipped, so they get no id.
            for (file in files)
                try {
                    val typeface = Typeface.createFromFile(file)
                    if (typeface != null)
                        ttfFonts.add(TtfFont(file, typeface))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
        // Sorting before the saved id is restored keeps file ids in name order, the same order
        // getFontNames lists.
        ttfFonts.sort()

        val settings = activity.settings
        val fontId = settings[IntKey.CARD_RANK_FONT]
        val systemFonts = SystemFont.entries.toTypedArray()
        // Assigning currentId also writes the id back to settings. A saved file id whose path is
        // no longer found leaves the default font and id 0.
        if (fontId in systemFonts.indices) {
            current = systemFonts[fontId].typeface
            currentId = fontId
        } else if (fontId >= systemFonts.size) {
            val path = settings[TextKey.RANK_FONT_PATH]
            if (path != null) {
                for (i in ttfFonts.indices) {
                    val ttf = ttfFonts[i]
                    if (path == ttf.path) {
                        this.current = ttf.font
                        currentId = i + systemFonts.size
                        break
                    }
                }
            }
        }
    }

    val count: Int
        get() = SystemFont.entries.size + ttfFonts.size

    /**
     * Each name's index in the returned array equals its font id.
     */
    fun getFontNames(): Array<String> {
        val names = ArrayList<String>()
        SystemFont.entries.mapTo(names) { it.getName(activity) }
        ttfFonts.mapTo(names) { it.name }

        return names.toTypedArray()
    }

    /**
     * Falls back to Typeface.DEFAULT for an unknown id.
     */
    fun getFontById(fontId: Int): Typeface {
        val systemFonts = SystemFont.entries.toTypedArray()
        if (fontId in systemFonts.indices)
            return systemFonts[fontId].typeface

        val index = fontId - systemFonts.size
        if (index in ttfFonts.indices)
            return ttfFonts[index].font

        return Typeface.DEFAULT
    }
}
