/*
 * Shows an integer setting as an options-list row whose number is always read fresh from the
 * adapter's settings. Tapping the row opens a single-choice dialog listing every value from min to
 * max, with the current value preselected. The picked index is mapped back to a value, stored,
 * reported to the adapter, and the list is redrawn.
 */
package com.telsafen.android.ui.options

import android.view.View
import android.widget.TextView
import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

class OptionsItemInt(adapter: OptionsListAdapter, private val intKey: IntKey):
        OptionsItem(adapter,  intKey.key, intKey.nameId), Dialog.OnItemClickListener
{
    override fun getLayoutId() = R.layout.options_item_number

    override fun getNameViewId() = R.id.OptionsItem_Name

    override fun getSecondNameViewId() = R.id.OptionsItem_Number

    // Setting is ignored, because the shown number is recomputed from settings on every read.
    override var secondName: String?
        get() = getCurrentValue().toString()
        set(_) {}

    private val items: Array<CharSequence>

    private fun getCurrentValue() = adapter.settings.get(intKey)

    init {
        // One choice per value from min to max inclusive
        val size = intKey.max - intKey.min + 1
        items = Array<CharSequence>(size) { index -> (intKey.min + index).toString() }

    }

    override fun updateView(view: View) {
        super.updateView(view)
        // The layout's OptionsItem_SecondName view is hidden, so the value appears only in the
        // view named by secondNameViewId.
        view.findViewById<TextView>(R.id.OptionsItem_SecondName)?.visibility = View.GONE
    }

    override fun onItemClick() {
        // The dialog index is the value minus min; for example, with min 1 and value 3 the index
        // is 2.
        val current = getCurrentValue() - intKey.min
        Dialog.showSingleChoiceItems(activity, name, items, current, this)
    }

    override fun onDialogItemClicked(index: Int) {
        val value = index + intKey.min

        // Unchanged or out-of-range picks are skipped, so neither settings nor the adapter
        // listener is touched.
        if (value != getCurrentValue() && value >= intKey.min && value <= intKey.max) {
            adapter.settings.set(intKey, value)
            adapter.onOptionKeyChanged(intKey.key, value)
            adapter.updateListView()
        }
    }
}
