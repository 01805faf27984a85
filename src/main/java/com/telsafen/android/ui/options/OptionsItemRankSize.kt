package com.telsafen.android.ui.options

import android.view.View
import android.widget.SeekBar

import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R

/**
 * Seek-bar row for the card rank size, IntKey.CARD_RANK_SIZE from min to max. The progress is the
 * size minus min. The bar reports to the adapter's listener when that listener is a
 * SeekBar.OnSeekBarChangeListener (CardsPage), which stores the size and redraws its preview; the
 * row itself stores nothing.
 */
class OptionsItemRankSize(adapter: OptionsListAdapter) :
    OptionsItem(adapter, IntKey.CARD_RANK_SIZE.key, IntKey.CARD_RANK_SIZE.nameId) {

    override fun getNameViewId(): Int = R.id.OptionsItem_Name

    override fun getLayoutId(): Int = R.layout.options_item_seekbar

    override fun updateView(view: View) {
        super.updateView(view)
        val seekBar = view.findViewById<SeekBar?>(R.id.OptionsItem_SeekBar) ?: return
        // The listener is attached only after the bar shows the stored size, so binding a row
        // reports no change.
        seekBar.setOnSeekBarChangeListener(null)
        seekBar.max = IntKey.CARD_RANK_SIZE.max - IntKey.CARD_RANK_SIZE.min
        seekBar.progress = adapter.settings.cardRankSize - IntKey.CARD_RANK_SIZE.min
        seekBar.setOnSeekBarChangeListener(adapter.listener as? SeekBar.OnSeekBarChangeListener)
    }

    /**
     * The size is set by dragging the bar, so a tap on the row does nothing.
     */
    override fun onItemClick() {}
}
