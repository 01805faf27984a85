/*
 * An abstract page that hosts a ListView of option rows driven by an OptionsListAdapter.
 * Subclasses fill the list in createOptionsList through the addItem helpers, each of which builds
 * an item bound to the shared adapter and registers it. The page acts as the adapter's key-change
 * listener, and its default handler does nothing.
 */
package com.telsafen.android.ui.options

import android.widget.ListView
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage

abstract class OptionsListPage(activity: GameActivity, nameId: Int, iconId: Int) :
    GameActivityPage(activity, R.layout.list_page, nameId, iconId),
    OptionsListAdapter.KeyChangeListener {

    protected val adapter: OptionsListAdapter

    init {
        val listView = findViewById(R.id.ListPage_List) as ListView
        adapter = OptionsListAdapter(activity, listView, this)
        // List creation is posted to run after construction, so subclass properties exist when
        // createOptionsList runs, and the adapter is attached only once its items are in place.
        activity.post{
            createOptionsList()
            listView.adapter = adapter
            listView.onItemClickListener = adapter
        }
    }

    override val menu: Array<Command>
        get() = OptionsMainPage.getOptionsPageMenu(activity)

    protected abstract fun createOptionsList()

    protected fun addItem(item: OptionsItem) {
        adapter.addItem(item)
    }

    fun addItem(flag: Flag) = OptionsItemFlag(adapter, flag).also { adapter.addItem(it) }

    fun addItem(flag: Flag, name: String) = OptionsItemFlag(adapter, flag, name).also { adapter.addItem(it) }

    fun addPopupItem(enumKey: EnumKey) = OptionsItemPopupList(adapter, enumKey).also { adapter.addItem(it) }

    fun addPopupItem(flag: Flag, itemNameIds: IntArray) = OptionsItemPopupList(adapter, flag, itemNameIds).also { adapter.addItem(it) }

    fun addColorItem(colorKey: ColorKey) = OptionsItemColor(adapter, colorKey).also { adapter.addItem(it) }

    override fun onOptionKeyChanged(key: String, value: Any) {}

    /**
     * Pass invalidate as true when the values shown in rows changed as well as their visibility.
     */
    fun updateVisibleList(invalidate: Boolean) {
        adapter.updateVisibleList()
        if (invalidate)
            adapter.updateListView()
    }

    /**
     * Rows are redrawn so that they pick up the new theme colors.
     */
    override fun applyTheme() {
        super.applyTheme()
        adapter.updateListView()
    }
}
