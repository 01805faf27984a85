/*
 * Builds the game options page from flag items and enum popups, and reacts when some of them
 * change. The move-to-nearest item is kept so its enabled state can follow the move-by-tapping
 * flag, both when the list is built and after each change. The other handled keys trigger
 * orientation or layout updates on the activity, or a notice.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

internal class GameStylePage(activity: GameActivity) : OptionsListPage(
    activity, R.string.game_options_group, R.drawable.icon_game_menu
) {
    /**
     * Set only in createOptionsList; onOptionKeyChanged reads it, so as a lateinit property it
     * throws if MOVE_BY_TAPPING changes before the list is built.
     */
    private lateinit var moveToNearest: OptionsItemFlag

    override fun createOptionsList() {
        addItem(Flag.MIRROR_LAYOUT)
        addItem(Flag.ANIMATION)
        addItem(Flag.DEAL_ANIMATION)
        addPopupItem(EnumKey.ANIMATION_SPEED)
        addItem(Flag.NOT_TERMINATE_ANIMATION_BY_TAP)
        addItem(Flag.MOVE_BY_TAPPING)
        moveToNearest = addItem(Flag.MOVE_TO_NEAREST_PILE)
        // The item is enabled only while MOVE_BY_TAPPING is set.
        moveToNearest.setEnabled(activity.settings[Flag.MOVE_BY_TAPPING])
        addItem(Flag.HIDE_PACK_SIZE)
        addItem(Flag.HIDE_PACK_REDEAL)
        addPopupItem(EnumKey.AUTOPLAY)
        addItem(Flag.EQUAL_SUIT_AUTOPLAY)
        addItem(Flag.FIXED_FOUNDATION_SUIT)
        addItem(OptionsItemSuitOrder(adapter))
        addItem(Flag.SORT_AVAILABLE_MOVES)
        addItem(Flag.RESET_TIMER_ON_RESTART)
        addItem(Flag.START_TIMER_BY_TAP)
        addPopupItem(EnumKey.AUTO_PAUSE_DELAY)
        addPopupItem(EnumKey.ORIENTATION)
        addItem(Flag.KEEP_SCREEN_ON)
        addItem(Flag.PORTRAIT_HEIGHT_2_3)
        addItem(Flag.PORTRAIT_HEIGHT_IN_MENU)
        addPopupItem(EnumKey.GAME_ITEM_CLICK)
        addItem(Flag.DOUBLE_BACK_TO_EXIT)
    }

    /**
     * Each handled key returns at once; a key not matched here changes nothing on this page.
     */
    override fun onOptionKeyChanged(key: String, value: Any) {
        if (key == EnumKey.ORIENTATION.key) {
            activity.setOrientation()
            return
        }
        if (key == EnumKey.LANDSCAPE_TOOLBAR.key || key == Flag.MIRROR_LAYOUT.key) {
            activity.updatePlayPageLayout()
            return
        }
        if (key == Flag.MOVE_BY_TAPPING.key) {
            moveToNearest.setEnabled(activity.settings[Flag.MOVE_BY_TAPPING])
            // The adapter is refreshed so the list redraws the item's new enabled state.
            adapter.updateListView()
            return
        }
        // A change of the autoplay setting only shows a notice here and applies nothing else.
        if (key == EnumKey.AUTOPLAY.key) {
            Dialog.showMessage(activity, R.string.autoplay_moved)
            return
        }
    }
}
