/*
 * A ListAdapter backing an options ListView. It keeps every added item in add order, plus the
 * subset that was visible when last checked, and every position-based callback indexes that
 * visible subset. Distinct layout ids are collected as items are added, so each layout gets a view
 * type number by first appearance. A change in visibility needs updateVisibleList, which rebuilds
 * the subset and notifies observers, while a change in value only needs updateListView. Items
 * reach the settings, string resources and key-change listener through this adapter.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import com.telsafen.android.settings.Settings
import com.telsafen.android.ui.GameActivity
import java.util.Vector

class OptionsListAdapter(
    val activity: GameActivity,
    private val listView: ListView,
    var listener: KeyChangeListener? = null
) : ListAdapter, AdapterView.OnItemClickListener {
    private val items = Vector<OptionsItem>()
    private val visibleItems = Vector<OptionsItem>()
    private val dataSetObservable = DataSetObservable()
    /**
     * Distinct layout ids in order of first addition; an id's index is its view type.
     */
    private var itemLayoutId = IntArray(0)

    override fun getCount(): Int = visibleItems.size

    override fun getItem(position: Int): Any = visibleItems[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = visibleItems.elementAt(position)
        // A recycled convertView is reused as is: ListView only hands back views of the same view
        // type, and each type here stands for exactly one layout.
        val view = convertView ?: activity.inflateView(item.getLayoutId(), parent)
        item.updateView(view)
        return view
    }

    /**
     * Example: if items with layouts A then B were added, itemLayoutId is [A, B], so an item using
     * B has view type 1.
     */
    override fun getItemViewType(position: Int): Int {
        val id = visibleItems.elementAt(position).getLayoutId()
        var i = 0
        val len = itemLayoutId.size
        while (i < len) {
            if (id == itemLayoutId[i])
                return i
            i++
        }
        return 0
    }

    override fun getViewTypeCount(): Int = itemLayoutId.size

    override fun isEmpty(): Boolean = count == 0

    /**
     * A single disabled visible item, such as a separator, makes this false.
     */
    override fun areAllItemsEnabled(): Boolean {
        visibleItems.forEach {
            if (!it.isEnable)
                return false
        }
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return visibleItems[position].isEnable
    }

    /**
     * Observers are told when the visible list changes; row content changes are shown through
     * updateListView, which invalidates the ListView directly.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.unregisterObserver(observer)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        visibleItems.elementAt(position).onItemClick()
    }

    /**
     * Visibility is checked only here and in updateVisibleList, so an item that later becomes
     * visible appears only after updateVisibleList is called.
     */
    fun addItem(item: OptionsItem): OptionsItem {
        items.add(item)
        if (item.isVisible)
            visibleItems.add(item)
        val id = item.getLayoutId()
        var exist = false
        itemLayoutId.forEach {
            if (it == id)
                exist = true
        }
        if (exist)
            return item

        // The array grows by one slot with each new layout id. Example: [A] becomes [A, B].
        val oldId = itemLayoutId
        itemLayoutId = IntArray(oldId.size + 1)
        if (oldId.isNotEmpty())
            System.arraycopy(oldId, 0, itemLayoutId, 0, oldId.size)

        itemLayoutId[oldId.size] = id
        return item
    }

    /**
     * Rebuilding from items keeps the visible rows in their add order.
     */
    fun updateVisibleList() {
        visibleItems.clear()
        items.forEach {
            if (it.isVisible)
                visibleItems.add(it)
        }
        dataSetObservable.notifyChanged()
    }

    fun updateListView() {
        // This redraws the existing rows with current values and does not change the row count or
        // notify observers.
        listView.invalidateViews()
    }

    val settings: Settings get() = activity.settings

    fun getString(resId: Int): String = activity.getString(resId)

    /**
     * With no listener set, the change is dropped.
     */
    fun onOptionKeyChanged(key: String, value: Any) {
        listener?.onOptionKeyChanged(key, value)
    }

    interface KeyChangeListener {
        fun onOptionKeyChanged(key: String, value: Any)
    }
}
