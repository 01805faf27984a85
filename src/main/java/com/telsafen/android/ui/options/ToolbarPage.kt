package com.telsafen.android.ui.options

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

/**
 * Options page for the play page's toolbar: where it sits in portrait and in landscape, whether
 * the title gives way to it in landscape, and which button set it shows.
 */
class ToolbarPage(activity: GameActivity) :
    OptionsListPage(activity, R.string.theme_group_toolbar, R.drawable.icon_more) {

    override fun createOptionsList() {
        addPopupItem(EnumKey.PORTRAIT_TOOLBAR)
        addPopupItem(EnumKey.LANDSCAPE_TOOLBAR)
        addItem(Flag.HIDE_TITLE_IN_LANDSCAPE)
        addItem(Flag.HIDE_TIMER)
        addItem(Flag.COMBINE_GAME_AND_MOVES)
    }

    /**
     * Every row of this page changes how the play page is arranged, so any change rebuilds it.
     */
    override fun onOptionKeyChanged(key: String, value: Any) {
        activity.updatePlayPageLayout()
    }
}
