/*
 * Sets up an editable Scorpion-style game on top of Type0Game, with the stock and free cells on,
 * no tableau series option and optional foundations. The field-creation methods register editor
 * fields, and the getters read them back through getField each time they are called. A foundation
 * count of zero, set by the UseFoundations field, changes autoplay, the tableau finish condition,
 * the purpose text and the foundation rules text. The ScorpionBuild field chooses between two
 * CardOrder setups for tableau adds and series, and the matching lines of the rules text.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.ConditionGroup
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.RulesTextBuilder

internal class ScorpionGame(activity: BaseActivity, info: CustomGameInfo) : Type0Game(activity, info) {
    override val isEnableStock = true

    override val isTwoFoundationGroup = false

    override val isEnableFreecells = true

    /**
     * Zero matches the lower bound of the FreecellCount editor field below, which runs from 0 to
     * 8.
     */
    override var minFreeCellCount = 0

    override val reservePilesAvailability = PilesAvailability.AVAILABLE

    override val isEnableTableauSeries = false

    override val isUsedSecretPiles = false

    /**
     * Any UseFoundations value other than 1 gives zero foundations, and the other overrides check
     * for that zero.
     */
    override fun getFoundationCount(): Int =
        if (getField("UseFoundations") == 1) super.getFoundationCount() else 0

    override fun createFoundationFields() {
        addTitle(R.string.editor_foundation_piles)
        addField("UseFoundations", R.string.editor_foundation_piles)
    }

    override fun createTableauFields() {
        addTitle(R.string.editor_tableau_piles)
        addTableauSizeField()
        addField("ScorpionBuild", R.string.editor_tableau_build, FieldValues.SCORPION_BUILD_VALUES)
        addField("TableauEmpty", R.string.editor_add_to_empty_tableau, FieldValues.TABLEAU_ADD_EMPTY_VALUES)
    }

    /**
     * Left empty so the editor offers no redeal field for this game.
     */
    override fun addRedealField() {
    }

    override fun createFreeCellFields() {
        addField(EditorField(this, R.string.editor_freecell_piles))
        addField(EditorField(this, "FreecellCount", R.string.editor_freecell_count, 0, 8))
        // Hidden while FreecellCount is 0, since there are then no free cells to fill.
        addField(object : EditorField(this, "FreecellFilled", R.string.editor_freecell_filled) {
            override val isAvailable get() = getField("FreecellCount") > 0
        })
    }
    /**
     * Read on every access, so a change in the editor shows up in the next rule query.
     */
    private val scorpionBuild: Int get() = getField("ScorpionBuild")

    override fun getFoundationBuild(): Int =
        1

    override fun getTableauTop(): Int =
        1

    /**
     * The autoplay value depends only on whether foundations are present.
     */
    override fun getAutoplay(): Int =
        if (getFoundationCount() > 0) {
            3
        } else {
            0
        }

    override fun getRemoveType(index: Int): Int {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX -> 0
            TABLEAU_INDEX -> 3
            else -> super.getRemoveType(index)
        }
    }

    override fun getAddType(index: Int): Int {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX -> 3
            TABLEAU_INDEX -> 2
            else -> super.getAddType(index)
        }
    }

    /**
     * On the tableau only the value 0 of ScorpionBuild (the Tabby build) passes 0 as the second
     * argument; every other build value, and the foundation, pass 1.
     */
    override fun getAddRules(game: Game, index: Int): CardOrder {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX -> CardOrder(game, 3, 1, true)
            TABLEAU_INDEX -> if (scorpionBuild == TABBY_SCORPION_VALUE) {
                CardOrder(game, 3, 0, true)
            } else CardOrder(game, 3, 1, true)
            else -> super.getAddRules(game, index)
        }
    }

    /**
     * On the tableau the Tabby build gets the same order the other builds use for adding, and the
     * other builds get (0, 0, true).
     */
    override fun getSeriesOrder(game: Game, index: Int): CardOrder? {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX -> CardOrder(game, 3, 1, true)
            TABLEAU_INDEX -> if (scorpionBuild == TABBY_SCORPION_VALUE) {
                CardOrder(game, 3, 1, true)
            } else CardOrder(game, 0, 0, true)
            else -> null
        }
    }

    /**
     * Only foundations have a series size; every other pile returns 0.
     */
    override fun getSeriesSize(game: Game, index: Int): Int {
        return if (getIndexType(index) == FOUNDATION_INDEX) {
            13
        } else 0
    }

    /**
     * Cards dealt into filled free cells are not counted here: with cardCount 52, four free cells
     * and FreecellFilled nonzero the result is 48, and with FreecellFilled 0 it stays 52.
     */
    override val maxTableauCardCount: Int get() {
        val count = cardCount

        return if (getFreeCellCount() > 0 && getField("FreecellFilled") != 0)
            count - getFreeCellCount()
        else
            count
    }

    /**
     * Without foundations the tableau gets its own ConditionGroup, with true as the last argument,
     * in place of the inherited condition.
     */
    override fun getFinishCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX -> ConditionGroup(game, 2, index, false)
            TABLEAU_INDEX -> if (getFoundationCount() == 0) {
                ConditionGroup(game, 2, index, true)
            } else super.getFinishCondition(game, index, emptyCondition)
            else -> super.getFinishCondition(game, index, emptyCondition)
        }
    }

    /**
     * With no foundations the text depends on the deck type: types 2, 3, 5 and 7 use rules490 and
     * all others use rules511.
     */
    override fun getGamePurpose(): String {
        return if (getFoundationCount() > 0) {
            super.getGamePurpose()
        } else {
            activity.getString(when (deckType) {
                2, 3, 5, 7 -> R.string.rules490
                else -> R.string.rules511
            })
        }
    }

    override fun getFoundationRulesText(builder: RulesTextBuilder) {
        val count = getFoundationCount()
        // No foundations means no foundation section in the rules text at all.
        if (count == 0) {
            return
        }
        val isSecret = isUsedSecretPiles

        // isUsedSecretPiles is false in this class, so only the TOP_ locations are reached; pack
        // location 1 or 3 puts the section on the right.
        val location = when (packLocation) {
            1, 3 -> if(isSecret) RulesTextId.SECOND_LINE_RIGHT else RulesTextId.TOP_RIGHT
            else -> if(isSecret) RulesTextId.SECOND_LINE_LEFT else RulesTextId.TOP_LEFT
        }
        val textId = if (count == 8) RulesTextId.FOUNDATION8 else RulesTextId.FOUNDATION4

        builder.startSection(textId, location)
        builder.addItem(RulesTextId.FOUNDATION_BUILD_SERIES)
        builder.endSection()
    }

    override fun getTableauRulesText(builder: RulesTextBuilder) {
        // The array is indexed by tableau count minus 2, so seven tableau piles use entry 5 and
        // the count must be at least 2.
        builder.startSection(RulesTextId.TABLEAU[getTableauCount() - 2])
        // The field is read once for the uses below.
        val scorpionBuild = scorpionBuild
        builder.addItem(RulesTextId.BUILD_DOWN[if (scorpionBuild == TABBY_SCORPION_VALUE) 0 else 1])
        if (getFreeCellCount() > 0) {
            builder.addItem(RulesTextId.TOP_ONE_PLAY_TABLEAU_OR_RESERVE)
        }
        builder.addItem(RulesTextId.TOP_ONE_OR_SERIES_PLAY_TABLEAU)
        builder.addItem(if (scorpionBuild == TABBY_SCORPION_VALUE) RulesTextId.SERIES_SEQUENCE_DOWN_BY_SUIT else RulesTextId.SERIES_REGARDLESS_SEQUENCE)

        val emptyFilled = getField("TableauEmpty")
        // TableauEmpty values with no matching text entry add no line.
        if (emptyFilled in 0..< RulesTextId.SPACES_FILLED.size) {
            builder.addItem(RulesTextId.SPACES_FILLED[emptyFilled])
        }
        builder.endSection()
    }

    companion object {
        /**
         * The ScorpionBuild value that selects the Tabby variant.
         */
        private const val TABBY_SCORPION_VALUE = 0
    }
}
