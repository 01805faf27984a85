/*
 * Fills the victory options page with a popup choice for the left button, a fullscreen flag, and
 * color items for the background, text and button, in that order.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

class VictoryStylePage(activity: GameActivity) :
    OptionsListPage(activity, R.string.victory_options_group, R.drawable.icon_statistics_popup) {

    override fun createOptionsList() {
        addPopupItem(EnumKey.VICTORY_LEFT_BUTTON)
        addItem(Flag.VICTORY_FULLSCREEN)
        addColorItem(ColorKey.VICTORY_BACKGROUND)
        addColorItem(ColorKey.VICTORY_TEXT)
        addColorItem(ColorKey.VICTORY_BUTTON)
    }
}
