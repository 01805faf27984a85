package com.telsafen.android.ui.options

import com.telsafen.android.settings.Settings
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

/**
 * The game menu's per-game autoplay choice: a single-choice list of the Settings.Autoplay entries,
 * with the game's current value checked. Picking DEFAULT drops the game's override, so the global
 * autoplay setting applies again; the running game reads the value at its next autoplay.
 */
class AutoplaySettings private constructor() {

    companion object {
        @JvmStatic
        fun show(activity: GameActivity, gameID: Int) {
            val settings = activity.settings
            val entries = Settings.Autoplay.entries
            val items = Array<CharSequence>(entries.size) { activity.getString(entries[it].nameID) }

            Dialog.showSingleChoiceItems(activity, R.string.autoplay_settings, items,
                entries.indexOf(settings.getAutoplay(gameID))) { index ->
                settings.setAutoplay(gameID, entries[index])
            }
        }
    }
}
