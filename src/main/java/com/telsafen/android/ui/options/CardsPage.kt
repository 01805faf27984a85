/*
 * Builds the card options page: a list of card-style, font, rank-size and card-color options
 * served by an OptionsListAdapter, next to a CardsPreview that draws sample cards from the current
 * settings. Whenever the adapter reports a changed key, or a seek bar moves the rank size, the
 * page rebuilds its CardDataImages from settings and hands them to the preview. The separator and
 * color items stay hidden until the CUSTOM_CARD_COLORS flag is on, so toggling that flag also
 * recomputes the visible rows. Leaving with the back key pushes the new card look to the activity
 * before the default back handling runs.
 */
package com.telsafen.android.ui.options

import android.widget.ListView
import android.widget.SeekBar
import com.telsafen.android.cards.CardData
import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.CardsPreview
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage

class CardsPage(activity: GameActivity, cardsImages: CardDataImages?) :
    GameActivityPage(activity, R.layout.options_cards, R.string.cards, R.drawable.icon_card),
    OptionsListAdapter.KeyChangeListener,
    SeekBar.OnSeekBarChangeListener{

    /**
     * Uses the images passed in when there are any, otherwise renders a fresh set from the current
     * settings.
     */
    private var images = cardsImages ?: CardDataImages(CardData(activity, false))
    private val adapter: OptionsListAdapter
    private val cardsPreview: CardsPreview

    init {
        val pageView = pageView

        val cardListView = pageView.findViewById<ListView>(R.id.OptionsCards_List)
        adapter = OptionsListAdapter(activity, cardListView, this)
        adapter.addItem(OptionsItemCardsStyle(adapter, R.string.cards_style))
        // The AJQK option only makes sense when the localized rank names differ from the Latin ones
        if (!activity.getString(R.string.Joker).equals("JOKER", ignoreCase = true)
            || !activity.getString(R.string.A).equals("A", ignoreCase = true)
            || !activity.getString(R.string.J).equals("J", ignoreCase = true)
            || !activity.getString(R.string.Q).equals("Q", ignoreCase = true)
            || !activity.getString(R.string.K).equals("K", ignoreCase = true)) {
            // Added only when at least one localized rank or joker name differs from its Latin
            // letter, ignoring case.
            adapter.addItem(OptionsItemFlag(adapter, Flag.USE_AJQK))
        }

        adapter.addItem(OptionsItemFont(adapter, TextKey.RANK_FONT_PATH, R.string.rank_font))

        adapter.addItem(OptionsItemRankSize(adapter))

        // This separator and the six color items below report themselves visible only while
        // CUSTOM_CARD_COLORS is set.
        adapter.addItem(OptionsItemCardSeparator(adapter))
        adapter.addItem(OptionsItemFlag(adapter, Flag.CUSTOM_CARD_COLORS))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.CARD_BACKGROUND))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.CARD_HIGHLIGHT))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.SUIT0))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.SUIT1))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.SUIT2))
        adapter.addItem(OptionsItemCardColor(adapter, ColorKey.SUIT3))

        // The adapter serves both as the row source and as the click handler for the list.
        cardListView.adapter = adapter
        cardListView.onItemClickListener = adapter


        cardsPreview = pageView.findViewById(R.id.OptionsCards_Preview)
        cardsPreview.setCards(activity, images, true)
    }

    override fun applyTheme() {
        super.applyTheme()

        // Looked up again rather than kept in a field; invalidating the views redraws every row
        // with the new theme.
        val list = pageView.findViewById<ListView>(R.id.OptionsCards_List)
        list?.invalidateViews()
    }

    override val menu: Array<Command>?
        get() = OptionsMainPage.getOptionsPageMenu(activity)

    /**
     * Its visibility getter reads the flag on each call, so whatever the setter stores never
     * changes what the getter returns.
     */
    private class OptionsItemCardColor(adapter: OptionsListAdapter, colorKey: ColorKey)
        : OptionsItemColor(adapter, colorKey) {
        override var isVisible: Boolean
            get() = adapter.activity.settings[Flag.CUSTOM_CARD_COLORS]
            set(value) {
                super.isVisible = value
            }
    }

    private class OptionsItemCardSeparator(adapter: OptionsListAdapter)
        : OptionsSeparator(adapter) {
        override var isVisible: Boolean
            get() = adapter.activity.settings[Flag.CUSTOM_CARD_COLORS]
            set(value) {
                super.isVisible = value
            }
    }

    /**
     * Images are rebuilt for every key, since any card option may change how cards render; the row
     * list is refreshed only for the colors flag.
     */
    override fun onOptionKeyChanged(key: String, value: Any) {
        images = CardDataImages(CardData(activity, false))
        if (key == Flag.CUSTOM_CARD_COLORS.key) {
            // The visible list must be recomputed before the list view is refreshed, or the view
            // would show the old set of rows.
            adapter.updateVisibleList()
            adapter.updateListView()
        }
        cardsPreview.setCards(activity, images, true)
    }

    override fun onBackKey(): Boolean {
        // Applies the changed card settings to the game before the page closes.
        activity.updateCards()
        return super.onBackKey()
    }

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        // The progress is the rank size minus 15. The preview is rebuilt only when the size
        // differs from the current rank size, so repeated callbacks with the same value do no work.
        if (value + IntKey.CARD_RANK_SIZE.min != activity.settings.cardRankSize) {
            // Progress 0 maps to the minimum rank size, so progress 5 stores the minimum plus 5.
            activity.settings[IntKey.CARD_RANK_SIZE] = value + IntKey.CARD_RANK_SIZE.min
            images = CardDataImages(CardData(activity, false))
            cardsPreview.setCards(activity, images, true)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // nop
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // nop
    }

    companion object {
        /**
         * The page is offered only when the smaller display side, as Utils reports it, is over
         * 240.
         */
        fun isEnableCardsPage(activity: GameActivity) = Utils.getMinDisplaySide(activity) > 240
    }
}
