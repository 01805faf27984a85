/*
 * Tracks the active theme for a GameActivity and lists the built-in and stored themes. It falls
 * back to built-in theme 0 whenever no theme is given or loading fails. Every switch calls load(),
 * which rewrites the global Theme values, and setCurrentTheme also records the choice in the
 * activity's settings.
 */
package com.telsafen.android.theme

import com.telsafen.android.ui.GameActivity
import java.io.File
import java.io.FilenameFilter
import java.util.Locale
import java.util.Vector

class ThemeManager(private val activity: GameActivity) {
    private var currentTheme: ThemeData

    init {
        val defTheme = BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME)
        defTheme.load()

        currentTheme = defTheme
    }

    fun loadThemeFile() {
        val theme = activity!!.getSettings().getThemeFile(activity)
        // Keeps the current theme if the settings name no file or the file fails to load.
        if ((theme != null) && theme.load()) currentTheme = theme!!
    }

    fun getThemes(themes: Vector<ThemeData>) {
        themes.clear()

        // The built-ins at indices 0 and 1 always come first, followed by the stored files sorted
        // by name.
        for (i in 0..<BuiltinTheme.THEME_COUNT) themes.add(BuiltinTheme(activity, i))

        themes.addAll(getAllFiles())
    }


    private fun getAllFiles(): Vector<ThemeFile> {
        val out = Vector<ThemeFile>()
        val dir = activity!!.getFilesDir()
        if (dir != null) {
            val files = dir.listFiles(ThemeFilenameFilter())
            if (files != null) {
                for (file in files) out.add(
                    ThemeFile(
                        activity,
                        file.getName()!!
                    )
                )
            }
        }
        out.sort()
        return out
    }

    fun getCurrentTheme(): ThemeData {
        return currentTheme
    }

    fun setCurrentTheme(theme: ThemeData?) {
        var theme = theme
        if ((theme == null) || !theme.load()) {
            val defTheme = BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME)
            defTheme.load()
            theme = defTheme
        }

        currentTheme = theme!!
        activity!!.getSettings().setThemeFile(currentTheme)
    }

    fun store() {
        currentTheme.store()
    }

    private class ThemeFilenameFilter : FilenameFilter {
        private val mLocale = Locale.getDefault()

        override fun accept(dir: File, filename: String): Boolean {
            // A name must be longer than the six-character extension, so a bare ".theme" is
            // rejected; the match ignores case.
            if (filename.length > ThemeFile.THEME_EXT.length) {
                val name = filename.lowercase(mLocale)
                if (name.endsWith(ThemeFile.Companion.THEME_EXT)) return true
            }
            return false
        }
    }
}
