/*
 * Defines a free-cell game on Type0Game with no stock, where each foundation gets a matching
 * tableau pile, plus one extra when "RetinueType" is 1. The tableau-count field, start size type,
 * last card and start condition all read the "RetinueType", foundation-count and "FoundationBuild"
 * settings.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity

class RetinueOfKingGame(activity: BaseActivity, info: CustomGameInfo) : Type0Game(activity, info) {
    override val isEnableStock = false
    override val isTwoFoundationGroup = false
    override val isEnableFreecells = true
    override val minFreeCellCount = 1
    override val reservePilesAvailability = PilesAvailability.UNAVAILABLE
    override val isEnableTableauSeries = true
    override val isUsedSecretPiles = false

    override fun createTableauFields() {
        addTitle(R.string.editor_tableau_piles)

        addField(object : EditorField(
            this@RetinueOfKingGame, "RetinueType",
            R.string.editor_tableau_count, FieldValues.TABLEAU_COUNT_4_5
        ) {
            // Choice titles follow the current foundation count: 4 foundations show the 4/5
            // choices, and any other count shows 8/9.
            override val valueTitles: IntArray get() {
                return if (getFoundationCount() == 4)
                    FieldValues.TABLEAU_COUNT_4_5
                else
                    FieldValues.TABLEAU_COUNT_8_9
            }
        })

        addField("TableauBuild", R.string.editor_tableau_build, FieldValues.TABLEAU_BUILD_SUIT_VALUES)
        addField("Series", R.string.editor_move_cards_by_series)
        addField("TableauEmpty", R.string.editor_add_to_empty_tableau, FieldValues.TABLEAU_ADD_EMPTY_VALUES)
    }

    /**
     * For example, 4 foundations with RetinueType 1 give 5 tableau piles, and with RetinueType 0
     * they give 4.
     */
    override fun getTableauCount(): Int =
        getFoundationCount() + if (getField("RetinueType") == 1) 1 else 0

    override fun getStartSizeType(index: Int): Int {
        return if (getIndexType(index) == TABLEAU_INDEX) 2 else super.getStartSizeType(index)
    }

    override fun getStartLastCard(index: Int): Int {
        return when (getIndexType(index)) {
            TABLEAU_INDEX -> {
                // RetinueType 0 gives last card 1, and any other value gives 2.
                if (getField("RetinueType") == 0)
                    1
                else
                    2
            }
            else -> super.getStartLastCard(index)
        }
    }

    override fun getStartCondition(game: Game, index: Int): CardOrder? {
        return if (getIndexType(index) == TABLEAU_INDEX)
            // The second argument depends on "FoundationBuild": 0 passes 8192, and any other value
            // passes 2.
            CardOrder(game, 5,
                if (getField("FoundationBuild") == 0)
                    8192
                else
                    2, 0, 0, true)
        else
            super.getStartCondition(game, index)
    }
}
