/*
 * Keeps one user theme as an XML file in private app storage, titled by its file name minus the
 * extension. store() writes the global Theme values in the layout that ThemeData.load(stream)
 * reads, and load() restores defaults before parsing, so the two round-trip.
 */
package com.telsafen.android.theme

import android.content.Context
import com.telsafen.android.ui.BaseActivity
import java.io.File
import java.io.IOException

class ThemeFile(
    private val activity: BaseActivity,
    override val filename: String
) :
    ThemeData(), Comparable<ThemeFile> {
    /** Returns true if two files have the same filename  */
    fun equals(file: ThemeFile): Boolean {
        return filename == file.filename
    }

    /** Returns true if two files have the same filename  */
    fun equals(file: File): Boolean {
        return file.getName() == filename
    }

    public override fun compareTo(other: ThemeFile): Int {
        return name.compareTo(other.name)
    }

    override val isEditable: Boolean
        get() = true

    override val name: String
        get() {
            // Only the last extension is stripped: "Dark.theme" gives "Dark", while ".theme" (dot
            // at position 0) or a name with no dot is returned whole.
            val pos = filename.lastIndexOf('.')
            return if (pos <= 0) filename else filename.substring(0, pos)
        }

    override fun store(): Boolean {
        val out = StringBuilder()
        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
        out.append("<").append(ROOT_TAG)
        if (Theme.OLD_THEME.getBoolean()) out.append(" ").append(Theme.OLD_THEME.attr!!.tag).append("=\"1\"")

        out.append(">")
        for (group in ThemeGroup.entries) {
            out.append("\n\t<").append(group.tag)
            for (theme in Theme.entries) if (theme.key == group) {
                out.append("\n\t\t").append(theme.attr!!.tag).append("=\"")
                when (theme.attr!!.type) {
                    ThemeAttribute.Type.BOOLEAN -> out.append(if (theme.getBoolean()) '1' else '0')

                    ThemeAttribute.Type.COLOR -> {
                        out.append('#')
                        // toHexString drops leading zeros, so 0x0000FF00 is written as #ff00. The
                        // reader shifts digits in from the right, so it still recovers the same
                        // value.
                        out.append(Integer.toHexString(theme.getColor()))
                    }

                    ThemeAttribute.Type.SIZE, ThemeAttribute.Type.TEXT_SIZE -> out.append(theme.getSize())
                }
                out.append("\"")
            }
            out.append(" />")
        }
        out.append("\n</").append(ROOT_TAG).append(">")

        // The old file is removed before writing, and a failed write removes the partial file too,
        // so a failure leaves no file under this name.
        activity.deleteFile(filename)
        try {
            val output =
                activity.openFileOutput(filename, Context.MODE_PRIVATE)
            try {
                output.write(out.toString().toByteArray())
            } finally {
                output.close()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            activity.deleteFile(filename)
            return false
        }

        return true
    }

    override fun load(): Boolean {
        // Defaults are restored first, so attributes missing from the file do not inherit the
        // previous theme's values.
        for (theme in Theme.entries) theme.restoreDefault()

        try {
            val input = activity.openFileInput(filename)
            try {
                return load(input)
            } finally {
                input?.close()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        return false
    }

    public override fun delete() {
        activity.deleteFile(filename)
    }

    fun rename(name: String): ThemeFile? {
        val file = ThemeFile(activity, name + THEME_EXT)
        // store() writes the global Theme values, so the renamed file holds whatever theme is
        // currently loaded. The old file is deleted only after the new one has been written.
        if (file.store()) {
            if (file.filename != filename) delete()
            return file
        }
        return null
    }

    companion object {
        const val THEME_EXT: String = ".theme"
        const val ROOT_TAG: String = "Theme"
    }
}
