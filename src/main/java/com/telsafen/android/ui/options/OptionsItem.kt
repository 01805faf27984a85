/*
 * Base for one row of the options list, holding the row's key, title and optional second line.
 * Subclasses supply the layout id and the view ids that updateView fills, and onItemClick decides
 * what a tap does. Subclass versions of updateView call this one first and then fill their own
 * views.
 */
package com.telsafen.android.ui.options

import android.view.View
import android.widget.TextView

import com.telsafen.android.ui.GameActivity

abstract class OptionsItem(val adapter: OptionsListAdapter, val key: String, val name: String) {
    val activity: GameActivity
    val textColor: Int
    open var secondName: String? = null
    open var isVisible: Boolean = true
    var isEnable: Boolean = true

    constructor(adapter: OptionsListAdapter, key: String, nameId: Int) : this(
        adapter,
        key,
        adapter.getString(nameId)
    )

    /**
     * The activity and text color are taken once, when the item is built, so every later
     * updateView uses that same color.
     */
    init {
        this.activity = adapter.activity
        this.textColor = activity.getUiTheme().getTextColor()
    }

    abstract fun getNameViewId(): Int

    /**
     * Zero means the layout has no second-name view, and updateView then skips that step.
     */
    open fun getSecondNameViewId(): Int {
        return 0
    }

    abstract fun getLayoutId(): Int

    open fun updateView(view: View) {
        val nameView = view.findViewById<TextView>(getNameViewId())
        if (nameView != null) {
            nameView.text = name
            nameView.setTextColor(textColor)
        }

        val secondNameId = getSecondNameViewId()
        if (secondNameId != 0) {
            val secondNameView = view.findViewById<TextView>(secondNameId)
            if (secondNameView != null) {
                secondNameView.setTextColor(textColor)
                val secondName = secondName
                // A null secondName hides the second-name view. A recycled row may come hidden
                // from another item, so a second name shows it again.
                if (secondName != null) {
                    secondNameView.text = secondName
                    secondNameView.visibility = View.VISIBLE
                } else secondNameView.visibility = View.GONE
            }
        }
    }

    abstract fun onItemClick()
}
