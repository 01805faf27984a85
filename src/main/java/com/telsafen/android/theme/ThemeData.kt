/*
 * Parses a theme XML stream into the shared Theme entries and declares what every theme source
 * must provide. Subclasses open their own stream in load() and hand it to load(stream). The values
 * land in global Theme state rather than in the object, so the theme loaded last is the one in
 * effect.
 */
package com.telsafen.android.theme

import android.util.Log
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.XmlFile
import java.io.InputStream

abstract class ThemeData {
    protected fun load(stream: InputStream): Boolean {
        // Returns false only when the XML cannot be read or the root is not Theme; a bad attribute
        // value is logged and skipped.
        val root = XmlFile.load(stream) ?: return false

        if (root.tag != "Theme") return false

        // The flag is reset first so that a file without this attribute leaves it off instead of
        // keeping the previous theme's value.
        Theme.OLD_THEME.setBoolean(false)
        var str = root.getAttribute(Theme.OLD_THEME.attr!!.tag)
        if (str != null) try {
            Theme.OLD_THEME.setBoolean(str.toInt())
        } catch (e: NumberFormatException) {
            Log.e("ThemeData.load", "\"$str\".toInt() exception")
        }

        for (theme in Theme.entries) {
            val key = theme.key
            // An entry without a group key, or whose group element or attribute is absent, keeps
            // the value it already holds.
            if (key == null) continue
            val group = root.getNode(key.tag)
            if (group == null)
                continue

            str = group.getAttribute(theme.attr!!.tag)
            if (str == null) continue

            when (theme.attr!!.type) {
                ThemeAttribute.Type.BOOLEAN -> try {
                    theme.setBoolean(str.toInt())
                } catch (e: NumberFormatException) {
                    Log.e("ThemeData.load", "\"" + str + "\".toInt() exception")
                }

                ThemeAttribute.Type.COLOR -> if (str[0] == '#') {
                    var color = 0
                    // Each character shifts the value four bits left before its digit is added, so
                    // only the last eight digits survive in the 32-bit result.
                    for (index in 1 until str.length) color =
                        (color shl 4) + Utils.hexCharToInt(str[index])
                    theme.setColor(color)
                } else try {
                    theme.setColor(str.toInt())
                } catch (e: NumberFormatException) {
                    Log.e("ThemeData.load", "\"" + str + "\".toInt() exception")
                }

                ThemeAttribute.Type.SIZE, ThemeAttribute.Type.TEXT_SIZE -> try {
                    theme.setSize(str.toFloat())
                } catch (e: NumberFormatException) {
                    Log.e("ThemeData.load", "\"" + str + "\".toFloat() exception")
                }
            }
        }

        return true
    }

    abstract val isEditable: Boolean

    abstract val name: String

    abstract val filename: String?

    abstract fun load(): Boolean

    abstract fun store(): Boolean

    abstract fun delete()
}
