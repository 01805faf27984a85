package com.telsafen.android.ui.options

import android.graphics.Color
import android.view.View

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.solitairelib.R

/**
 * Options row for one color setting. It shows a swatch of the stored color, and a tap opens a
 * color picker whose result is saved under the same key.
 */
open class OptionsItemColor(adapter: OptionsListAdapter, private val colorKey: ColorKey) : OptionsItem(adapter, colorKey.key, colorKey.nameId), ColorSelection.Listener {
    override fun getNameViewId(): Int = R.id.OptionsItem_Name

    override fun getLayoutId(): Int = R.layout.options_item_color

    override fun updateView(view: View) {
        super.updateView(view)

        view.findViewById<View?>(R.id.OptionsItem_Color)?.setBackgroundColor(
            adapter.settings.get(colorKey))

        // The frame around the swatch is light gray on a dark theme and black otherwise.
        view.findViewById<View?>(R.id.OptionsItem_ColorLayoutFrame)?.setBackgroundColor(
            if (activity.getUiTheme().isDarkTheme()) Color.LTGRAY else Color.BLACK)
    }

    override fun onItemClick() {
        ColorSelection.show(activity, colorKey.nameId, 0,
            adapter.settings.get(colorKey), this)
    }

    override fun onColorChanged(key: Int, color: Int) {
        // The color is stored before the list refreshes, so the redrawn swatch shows the new
        // value. The key argument is not used.
        adapter.settings.set(colorKey, color)
        adapter.updateListView()
        adapter.onOptionKeyChanged(this.key, color)
    }
}
