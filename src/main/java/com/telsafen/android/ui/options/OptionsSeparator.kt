/*
 * A disabled divider row in the options list, with no name and no click action, painted in the
 * theme's text color.
 */
package com.telsafen.android.ui.options

import android.view.View
import com.telsafen.android.solitairelib.R

open class OptionsSeparator (adapter: OptionsListAdapter): OptionsItem(adapter, "", "") {

    override fun getLayoutId() = R.layout.options_separator

    override fun getNameViewId() = 0

    init {
        isEnable = false
    }

    override fun onItemClick() {}

    override fun updateView(view: View) {
        view.setBackgroundColor(activity.uiTheme.textColor)
    }
}
