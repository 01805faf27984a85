/*
 * Options row for picking one of the built-in card designs. Its second line always names the
 * design in use. A tap opens a single-choice dialog, and the answer applies the design, reports
 * the change to the adapter and refreshes the list.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.cards.BuiltinCards
import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

class OptionsItemCardsStyle(adapter: OptionsListAdapter, nameId: Int) :
    OptionsItem(
        adapter, IntKey.CARDS_NUMBER.key, nameId
    ), Dialog.OnItemClickListener {

    override fun getNameViewId(): Int {
        return R.id.OptionsItem_Name
    }

    override fun getSecondNameViewId(): Int {
        return R.id.OptionsItem_SecondName
    }

    override fun getLayoutId(): Int {
        return R.layout.options_item
    }

    // Always derived from the current card resources, so assignments are ignored
    override var secondName: String?
        get() {
            // The current card resources id is used as an index into BuiltinCards entries. With
            // three entries, id 2 names entries[2], while id -1 or 3 gives null, which hides the
            // second line.
            val cardsId = activity.getCardResources().id
            val cardResources = BuiltinCards.entries
            if ((cardsId >= 0) && (cardsId < cardResources.size))
                return activity.getString(cardResources[cardsId].nameId)
            return null
        }
        set(value) {}

    override fun onItemClick() {
        val activity = this.activity
        val builtinCards = BuiltinCards.entries.toTypedArray()
        val items = arrayOfNulls<CharSequence>(builtinCards.size)
        for (i in items.indices) items[i] = activity.getString(builtinCards[i].nameId)
        val cards = activity.getCardResources()
        // The current id preselects the matching entry, and this item receives the chosen index.
        Dialog.showSingleChoiceItems(
            activity, this.name, items, cards.id, this
        )
    }

    override fun onDialogItemClicked(index: Int) {
        val cardResources = BuiltinCards.entries.toTypedArray()
        // Only indices of a built-in design are applied, and the key is reported with the index as
        // its value.
        if ((index >= 0) && (index < cardResources.size)) {
            activity.setBuiltinCardResources(index)
            adapter.onOptionKeyChanged(this.key, index)
            adapter.updateListView()
        }
    }
}
