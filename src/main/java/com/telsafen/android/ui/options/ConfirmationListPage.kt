/*
 * Builds the options page for confirmation settings as a list of flag items, shown in the order
 * they are added.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

class ConfirmationListPage internal constructor(activity: GameActivity) :
    com.telsafen.android.ui.options.OptionsListPage(
        activity,
        R.string.confirmation,
        R.drawable.icon_alert
    ) {
    /**
     * The first three labels fill the same do_not_ask_confirmation template with a menu item name,
     * so one string covers Start, Restart and Redeal; the last item is added without a label
     * argument.
     */
    override fun createOptionsList() {
        addItem(
            Flag.DONT_ASK_START,
            activity.getString(
                R.string.do_not_ask_confirmation,
                activity.getString(R.string.start_menu_item)
            )
        )
        addItem(
            Flag.DONT_ASK_RESTART, activity.getString(
                R.string.do_not_ask_confirmation, activity.getString(
                    R.string.restart_menu_item
                )
            )
        )
        addItem(
            Flag.DONT_ASK_REDEAL, activity.getString(
                R.string.do_not_ask_confirmation, activity.getString(
                    R.string.redeal_menu_item
                )
            )
        )
        addItem(
            Flag.HIDE_DONT_ASK_CHECKBOX, activity.getString(
                R.string.hide_do_not_ask_again,
                activity.getString(R.string.do_not_ask_again)
            )
        )
        addItem(Flag.DEADEND_START_CONFIRMATION)
    }
}
