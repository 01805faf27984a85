package com.telsafen.android.ui.options

import android.graphics.Bitmap
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView

import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.SuitOrder
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

/**
 * Row for settings.suitOrder, the order in which suits go to fixed-suit foundations. The row shows
 * the four suits of the current cards in that order; a tap offers every order of the four suits.
 */
class OptionsItemSuitOrder(adapter: OptionsListAdapter) :
    OptionsItem(adapter, IntKey.SUIT_ORDER.key, R.string.suit_order), Dialog.OnItemClickListener {

    override fun getNameViewId(): Int = R.id.OptionsItem_Name

    override fun getSecondNameViewId(): Int = R.id.OptionsItem_SecondName

    override fun getLayoutId(): Int = R.layout.options_item

    /**
     * The second line is drawn from suit images in updateView, so no text is kept here.
     */
    override fun updateView(view: View) {
        super.updateView(view)
        view.findViewById<TextView?>(R.id.OptionsItem_SecondName)?.apply {
            text = getSuitsText(adapter.settings.suitOrder.toVector().toIntArray(), getSuitImages())
            visibility = View.VISIBLE
        }
    }

    override fun onItemClick() {
        val images = getSuitImages()
        val items = Array<CharSequence>(ORDERS.size) { getSuitsText(ORDERS[it], images) }
        // A stored value that is no order of all four suits leaves no choice checked.
        val current = adapter.settings.suitOrder.toVector().toIntArray()
        val checked = ORDERS.indexOfFirst { it.contentEquals(current) }
        Dialog.showSingleChoiceItems(activity, name, items, checked, this)
    }

    override fun onDialogItemClicked(index: Int) {
        if (index < 0 || index >= ORDERS.size) return
        // The first suit goes to the highest two bits, as SuitOrder reads them.
        var value = 0
        for (suit in ORDERS[index])
            value = (value shl 2) or suit
        if (value == adapter.settings.suitOrder.value) return

        adapter.settings.setSuitOrder(SuitOrder(value))
        adapter.onOptionKeyChanged(key, value)
        adapter.updateListView()
    }

    /**
     * The suit images of the current cards, in the suit colours, about one text line high.
     */
    private fun getSuitImages(): Array<Bitmap> {
        val size = (SUIT_SIZE * activity.textScale).toInt()
        return activity.cardResources.getSuits(size, size)
    }

    /**
     * One image per suit, separated by spaces.
     */
    private fun getSuitsText(order: IntArray, images: Array<Bitmap>): CharSequence {
        val text = SpannableStringBuilder()
        for (suit in order) {
            if (text.isNotEmpty()) text.append(' ')
            val start = text.length
            text.append('*')
            if (suit in images.indices)
                text.setSpan(ImageSpan(activity, images[suit]), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    companion object {
        private const val SUIT_COUNT = 4
        private const val SUIT_SIZE = 18f

        /**
         * Every order of the four suits, 24 in all, in lexicographic order.
         */
        private val ORDERS: Array<IntArray> = run {
            val result = ArrayList<IntArray>()
            fun add(prefix: IntArray) {
                if (prefix.size == SUIT_COUNT) {
                    result.add(prefix)
                    return
                }
                for (suit in 0 until SUIT_COUNT)
                    if (suit !in prefix) add(prefix + suit)
            }
            add(IntArray(0))
            result.toTypedArray()
        }
    }
}
