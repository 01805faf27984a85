/*
 * A disabled section header row in the options list that shows its title in the theme's header
 * colours and does nothing when tapped.
 */
package com.telsafen.android.ui.options

import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import com.telsafen.android.solitairelib.R

class OptionsItemHeader(adapter: OptionsListAdapter, titleId: Int) :
    OptionsItem(adapter, "", titleId) {
    private val layoutId: Int
    private var nameViewId: Int = 0
    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun getNameViewId(): Int {
        return nameViewId
    }

    /**
     * Replaces the base updateView entirely. It colours the whole row background and writes the
     * name in the default typeface into the list_letter text view.
     */
    override fun updateView(v: View) {
        val theme = adapter.activity.uiTheme
        v.setBackgroundColor(theme.listHeaderBackgroundColor)
        val view = v.findViewById<TextView>(R.id.ListLetter_Text)
        if (view != null) {
            view.text = name
            view.typeface = Typeface.DEFAULT
            view.setTextColor(theme.listHeaderTextColor)
        }
    }

    override fun onItemClick() {
        //nothing to do
    }

    init {
        isEnable = false
        layoutId = R.layout.list_letter
    }
}
