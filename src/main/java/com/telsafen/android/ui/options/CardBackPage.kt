/*
 * Card-back options page. A settings list sits beside either a grid of built-in backs or a preview
 * of a custom back. The stored CARDBACK_TYPE decides which one is shown: 0 shows the grid, and any
 * other value shows the preview and the custom settings. List changes go through
 * onOptionKeyChanged, which toggles visibility or redraws the cards and preview. A grid tap writes
 * the chosen index to IntKey.CARD_BACK.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import com.telsafen.android.cards.BuiltinCardBack
import com.telsafen.android.cards.CardBack
import com.telsafen.android.cards.CardData
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import java.util.Vector

class CardBackPage(activity: GameActivity) : GameActivityPage(activity, R.layout.options_card_back,
    R.string.card_back, R.drawable.icon_card_back), OptionsListAdapter.KeyChangeListener {

    private val customItems = Vector<OptionsItem>()
    private val listView: ListView
    private val adapter: OptionsListAdapter
    private val frameColorItem: OptionsItem
    private val preview: ImageView
    private val cardBackGrid: GridView

    init {
        // Type 0 means a built-in back chosen from the grid, and any non-zero type means a custom
        // back.
        val cardBackType = activity.settings[EnumKey.CARDBACK_TYPE]
        val isCustom = cardBackType != 0
        listView = pageView.findViewById(R.id.CardBack_List)
        adapter = OptionsListAdapter(activity, listView, this)
        adapter.addItem(OptionsItemPopupList(adapter, EnumKey.CARDBACK_TYPE))
        // customItems holds every setting that applies only to custom backs. The frame colour item
        // is also kept in its own field so it can be hidden on its own.
        customItems.add(OptionsItemImage(adapter, TextKey.CARDBACK_IMAGE, "cardback", R.string.background_image, false))
        customItems.add(OptionsItemPopupList(adapter, EnumKey.CARDBACK_IMAGE_TYPE))
        customItems.add(OptionsItemColor(adapter, ColorKey.CARDBACK_BORDER))
        customItems.add(OptionsItemFlag(adapter, Flag.CARDBACK_FRAME))
        frameColorItem = OptionsItemColor(adapter, ColorKey.CARDBACK_FRAME)
        customItems.add(frameColorItem)

        for (item in customItems) {
            adapter.addItem(item)
            item.isVisible = isCustom
        }
        // The frame colour is shown only when the back is custom and the frame flag is on.
        if (isCustom && !activity.settings[Flag.CARDBACK_FRAME]) {
            frameColorItem.isVisible = false
        }
        listView.adapter = adapter
        listView.onItemClickListener = adapter

        preview = pageView.findViewById(R.id.CardBack_Preview)
        cardBackGrid = pageView.findViewById(R.id.CardBack_Grid)
        // Building the adapter renders a bitmap for every built-in back right away.
        val cardBackAdapter = CardBackAdapter()
        cardBackGrid.adapter = cardBackAdapter
        cardBackGrid.onItemClickListener = cardBackAdapter

        // The preview is rendered even for built-in backs, and setCardBackType then decides
        // whether it is visible.
        updateCustomBackPreview()
        setCardBackType(cardBackType)
    }

    override fun applyTheme() {
        super.applyTheme()
        listView.invalidateViews()
    }

    /**
     * Renders a back from the activity's current state with fresh card data. Any exception is only
     * printed, and the old preview image stays.
     */
    private fun updateCustomBackPreview() {
        try {
            val cardBack = CardBack(activity)
            val cardData = CardData(activity, false)
            val bitmap = cardBack.createBitmap(activity, cardData)
            preview.setImageBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * INVISIBLE keeps the hidden view's layout space. For example, type 2 with the frame flag off
     * shows the preview and every custom item except the frame colour. After that, the visible
     * list is recomputed and redrawn, and a layout pass is requested.
     */
    private fun setCardBackType(type: Int) {
        if (type == 0) {
            cardBackGrid.visibility = View.VISIBLE
            preview.visibility = View.INVISIBLE
            for (item in customItems) {
                item.isVisible = false
            }
        } else {
            cardBackGrid.visibility = View.INVISIBLE
            preview.visibility = View.VISIBLE
            for (item in customItems) {
                item.isVisible = true
            }
            if (!activity.settings[Flag.CARDBACK_FRAME]) {
                frameColorItem.isVisible = false
            }
        }
        adapter.updateVisibleList()
        listView.invalidateViews()
        pageView.requestLayout()
    }

    override fun onOptionKeyChanged(key: String, value: Any) {
        if (key == EnumKey.CARDBACK_TYPE.key) {
            // This assumes the popup sends an Int. The return skips the card refresh, because only
            // visibility changes here.
            setCardBackType(value as Int)
            return
        }
        if (key == Flag.CARDBACK_FRAME.key) {
            // The value 1 just selects the custom branch again, so the frame colour follows the
            // new flag. Execution then falls through to refresh the cards and preview.
            setCardBackType(1)
        }
        // Every other key refreshes the game's cards and rebuilds the preview.
        activity.updateCards()
        updateCustomBackPreview()
    }

    override val menu: Array<Command> get() {
        return OptionsMainPage.getOptionsPageMenu(activity)
    }

    override fun onBackKey(): Boolean {
        // The cards are refreshed on leaving, so a back picked in the grid takes effect.
        activity.updateCards()
        return super.onBackKey()
    }

    /**
     * Grid adapter with a fixed set of samples. The grid position is used as the back number.
     */
    private inner class CardBackAdapter : ListAdapter, AdapterView.OnItemClickListener {
        private val samples: Array<Bitmap?>
        private val cardData: CardData

        init {
            cardData = CardData(activity, false)
            // There is one sample per BuiltinCardBack entry, built with CardBack(i), so index i in
            // the grid is back number i.
            val len = BuiltinCardBack.entries.size
            samples = arrayOfNulls(len)
            for (i in samples.indices) {
                val cardBack = CardBack(i)
                samples[i] = cardBack.createBitmap(activity, cardData)
            }
        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        /**
         * getItem returns null, so clicks rely only on the position.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        /**
         * Observers are ignored because the samples never change after init. A new selection is
         * shown through invalidateViews.
         */
        override fun registerDataSetObserver(observer: DataSetObserver) {}
        override fun unregisterDataSetObserver(observer: DataSetObserver) {}

        override fun isEmpty(): Boolean {
            return samples.isEmpty()
        }

        override fun getCount(): Int {
            return samples.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused, and a new one is inflated only when there is none.
            val view = convertView ?: activity.inflateView(
                R.layout.cardback_item_view,
                parent
            )

            val sample = samples[position]
            if (sample != null) {
                val back = view.findViewById<ImageView>(R.id.CardBackSample)
                if (back != null) {
                    back.setImageBitmap(sample)
                }
            }
            // The selected back gets a frame, and every other cell is reset to transparent,
            // because views are recycled.
            if (position == cardData.backNumber) {
                view.setBackgroundResource(R.drawable.select_frame)
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
            }
            return view
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            // The setting and the local backNumber are both updated, so the highlight moves right
            // away on the redraw.
            activity.settings[IntKey.CARD_BACK] = position
            cardData.backNumber = position
            cardBackGrid.invalidateViews()
        }
    }
}
