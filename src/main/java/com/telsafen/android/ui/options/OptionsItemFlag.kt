/*
 * Options row for an on/off setting, drawn as a checkbox image. A tap flips the stored flag,
 * reports the new value and refreshes the list. A row disabled through setEnabled ignores taps and
 * draws its checkbox in grayscale.
 */
package com.telsafen.android.ui.options

import android.view.View
import android.widget.ImageView

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils

class OptionsItemFlag(adapter: OptionsListAdapter, private val flag: Flag, name: String) : OptionsItem(adapter, flag.key, name) {
    private var isEnabled = true

    override fun getNameViewId(): Int {
        return R.id.OptionsItem_Name
    }

    override fun getSecondNameViewId(): Int {
        return R.id.OptionsItem_SecondName
    }

    override fun getLayoutId(): Int {
        return R.layout.options_item_flag
    }

    constructor(adapter: OptionsListAdapter, flag: Flag) : this(
        adapter, flag, adapter.getString(flag.nameId)
    ) {
        // An infoId of 0 means the flag has no description, which leaves secondName null and hides
        // the second line.
        secondName = if (flag.infoId == 0) null
        else adapter.activity.getString(flag.infoId)
    }

    override fun updateView(view: View) {
        super.updateView(view)

        val activity = this.activity
        val flagView = view.findViewById<ImageView?>(R.id.OptionsItem_Flag)
        flagView?.let{
            // The image follows the stored flag value, read again on each call, so it matches the
            // setting after a toggle.
            var image = activity.getUiTheme().getCheckboxImage(activity,
                activity.getSettings().get(flag))
            if (image != null) {
                if (!isEnabled) image.colorFilter = Utils.getGrayscaleFilter()
            } else
                image = null
            flagView.setImageDrawable(image)
        }
     }

    override fun onItemClick() {
        if (!isEnabled) return

        val settings = adapter.settings
        val value = !settings.get(flag)
        settings.set(flag, value)
        adapter.onOptionKeyChanged(key, value)
        adapter.updateListView()
    }

    /**
     * Takes effect on clicks at once, and on the image the next time updateView runs.
     */
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
}
