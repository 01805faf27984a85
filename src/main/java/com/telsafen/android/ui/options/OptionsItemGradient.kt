/*
 * Shows the background gradient type row with a preview in the two background colours, and on
 * click opens a dialog holding a grid of every gradient type. The item acts as the grid's adapter
 * and click listener, and each cell's position is the gradient type it previews. A cell tap stores
 * that type, and only when the settings report a change does it redraw the list and notify the
 * adapter. The tap then dismisses the dialog. The dialog reference is held from showView until
 * onDialogClosed clears it.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListAdapter

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

class OptionsItemGradient(adapter: OptionsListAdapter, nameId: Int) :
    OptionsItem(adapter, IntKey.GRADIENT_TYPE.key, nameId), ListAdapter, AdapterView.OnItemClickListener,
    Dialog.OnCloseListener {
    private val layoutId: Int
    private val nameViewId: Int
    /**
     * Set while the grid dialog is open, so that a grid tap can dismiss it.
     */
    private var dialog: Dialog? = null
    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun getNameViewId(): Int {
        return nameViewId
    }

    /**
     * Draws the stored gradient type into the row's preview with the current background colours.
     */
    override fun updateView(v: View) {
        super.updateView(v)
        val settings = adapter.settings
        val preview = v.findViewById<GradientPreview>(R.id.OptionsItem_Gradient)
        preview?.setGradient(
            settings[IntKey.GRADIENT_TYPE],
            settings[ColorKey.BACKGROUND_COLOR1], settings[ColorKey.BACKGROUND_COLOR2]
        )
    }

    override fun onItemClick() {
        val view: View = activity.inflateView(R.layout.gradient_grid)
        val grid = view.findViewById<GridView>(R.id.GradientGrid)
        grid.adapter = this
        grid.onItemClickListener = this
        dialog = Dialog.showView(activity, name, view, this)
    }

    /**
     * One cell per gradient type from 0 to max. For example, if max were 3 there would be four
     * cells, at positions 0 to 3.
     */
    override fun getCount(): Int {
        return IntKey.GRADIENT_TYPE.max + 1
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Recycled cell views are reused. Every cell is repainted with its position as the gradient
     * type, and the colours are read fresh from the settings.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        if (view == null) view =
            activity.inflateView(R.layout.gradient_sample, parent)
        val settings = adapter.settings
        val preview = view!!.findViewById<GradientPreview>(R.id.GradientSample)
        preview?.setGradient(
            position, settings[ColorKey.BACKGROUND_COLOR1],
            settings[ColorKey.BACKGROUND_COLOR2]
        )
        return view
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEmpty(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {}
    override fun unregisterDataSetObserver(observer: DataSetObserver) {}
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // settings.set returns whether the value changed. Tapping the type already chosen
        // therefore skips the refresh and notification, but still closes the dialog.
        if (adapter.settings.set(IntKey.GRADIENT_TYPE, position)) {
            adapter.updateListView()
            adapter.onOptionKeyChanged(IntKey.GRADIENT_TYPE.key, position)
        }
        if (dialog != null) dialog!!.dismiss()
    }

    /**
     * Drops the reference so that a later tap does not dismiss a dialog that is already closed.
     */
    override fun onDialogClosed() {
        dialog = null
    }

    init {
        layoutId = R.layout.options_item_gradient
        nameViewId = R.id.OptionsItem_Name
    }
}
