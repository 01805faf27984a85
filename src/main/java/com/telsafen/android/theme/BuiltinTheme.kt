/*
 * Provides the two themes built into the app as read-only ThemeData. The default theme is loaded
 * by resetting every Theme entry to its default, and the old theme is parsed from a bundled asset.
 * Neither theme can be stored, edited or deleted.
 */
package com.telsafen.android.theme

import android.content.Context
import com.telsafen.android.solitairelib.R
import java.io.IOException

class BuiltinTheme(private val context: Context, private val themeIndex: Int) : ThemeData() {

	override val name: String
		get() = when (themeIndex) {
			DEFAULT_THEME -> context.getString(R.string.theme_default)
			OLD_THEME -> context.getString(R.string.theme_old)
			else -> ""
		}

	override val filename: String
		get() = MARKER.toString() + themeIndex

	override val isEditable = false

	override fun store() = false

	override fun delete() {}

	override fun load(): Boolean {
		when (themeIndex) {
			DEFAULT_THEME -> {
				for (attr in Theme.entries)
					attr.restoreDefault()
				return true
			}
			OLD_THEME -> try {
				context.assets.open("old.theme").use {
					return load(it)
				}
			}
			catch (e: IOException) {
				e.printStackTrace()
			}
		}
		// Reached for an unknown index or when the asset cannot be opened or read.
		return false
	}

	companion object {
		const val MARKER = '*'

		const val THEME_COUNT = 2

		const val DEFAULT_THEME = 0
		private const val OLD_THEME = 1
	}
}
