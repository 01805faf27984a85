/*
 * Plain options row with a title, an optional second line and an optional icon. It keeps no value,
 * so a tap only reports its key to the adapter with the value 0.
 */
package com.telsafen.android.ui.options

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils

class OptionsItemCustom(
    adapter: OptionsListAdapter,
    key: String,
    nameId: Int,
    private val icon: Drawable? = null
) : OptionsItem(adapter, key, nameId) {

    override fun getNameViewId(): Int = R.id.OptionsItem_Name

    override fun getSecondNameViewId(): Int = R.id.OptionsItem_SecondName

    override fun getLayoutId(): Int = R.layout.options_item

    override fun updateView(view: View) {
        super.updateView(view)

        // Layouts without an icon view skip the icon step entirely.
        val iconView : ImageView = view.findViewById<ImageView?>(R.id.OptionsItem_Icon) ?: return
        // The icon is tinted with the row's text color. Without an icon the view is hidden, so a
        // recycled row shows none.
        if (icon != null) {
            icon.colorFilter = Utils.createColorFilter(textColor)
            iconView.setImageDrawable(icon)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
    }

    override fun onItemClick() {
        adapter.onOptionKeyChanged(this.key, 0)
    }
}
