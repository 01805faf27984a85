/*
 * An options row for a boolean flag or an enum setting: it shows the current choice as its second
 * name, and a click opens a single-choice dialog listing every choice. The choice labels are
 * resolved once from string resource ids in the constructor. Each constructor sets exactly one of
 * flag and enumKey, and currentValue turns the stored setting into a list index. Picking a
 * different index writes the setting, reports the key to the adapter's listener and redraws the
 * list.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

class OptionsItemPopupList: OptionsItem, Dialog.OnItemClickListener {
    override fun getLayoutId() = R.layout.options_item

    override fun getNameViewId() = R.id.OptionsItem_Name

    override fun getSecondNameViewId() = R.id.OptionsItem_SecondName

    private val items: Array<CharSequence>

    private val flag: Flag?

    private val enumKey: EnumKey?

    constructor(adapter: OptionsListAdapter, flag: Flag, itemNameIds: IntArray): super(adapter, flag.key, flag.nameId) {
        // For a flag, the label at index 0 stands for false and every other index stands for true.
        items = Array(itemNameIds.size) {i -> adapter.getString(itemNameIds[i])}
        this.flag = flag
        this.enumKey = null
    }

    constructor(adapter: OptionsListAdapter, enumKey: EnumKey): super(adapter, enumKey.key, enumKey.nameId) {
        val itemNameIds = enumKey.valueNameIds
        items = Array(itemNameIds.size) {i -> adapter.getString(itemNameIds[i])}
        this.flag = null
        this.enumKey = enumKey
    }

    override var secondName: String?
        get() {
            val index = currentValue
            // A stored value with no matching label, such as enum value 5 with only 3 labels,
            // gives null, so no second name is shown.
            return if (index in items.indices)
                items[index].toString()
            else
                null
        }
        set(_) {}

    override fun onItemClick() {
        val value = currentValue
        Dialog.showSingleChoiceItems(activity, name, items, value, this)
    }

    override fun onDialogItemClicked(index: Int) {
        // Picking the choice already stored, or an index outside the labels, changes nothing and
        // notifies nobody.
        if (index == currentValue || index < 0 ||  index >= items.size)
            return

        val settings = adapter.settings
        flag?.let {
            settings.set(it, index != 0)
            adapter.onOptionKeyChanged(it.key, index != 0)
        }
        enumKey?.let {
            settings.set(it, index)
            adapter.onOptionKeyChanged(it.key, index)
        }
        adapter.updateListView()
    }

    private val currentValue: Int
        get() = when {
            // A flag maps to index 1 when set and 0 when clear, matching the labels' order.
            flag != null  -> if (adapter.settings[flag]) 1 else 0
            enumKey != null -> adapter.settings[enumKey]
            else -> 0
        }
}
