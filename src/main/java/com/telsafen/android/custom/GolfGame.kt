/*
 * Defines a golf-style custom game on top of FigureGame. createFields builds the editor options.
 * prepare registers the foundation index, and the per-index queries then branch on getIndexType:
 * foundation, tableau and waste get their own answers, and the rest fall back to FigureGame's
 * figure layouts and conditions. The options "FoundationBuild", "FoundationBuild2", "Wrap" and
 * "AnyCardOnJoker" are stored through getField and read again by the build rules, the wrap and
 * joker checks, and the rules text.
 */
package com.telsafen.android.custom

import android.text.Spanned

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.CoordinateX
import com.telsafen.android.solitaires.CoordinateY
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.RulesTextBuilder

class GolfGame(context: BaseActivity, info: CustomGameInfo) : FigureGame(context, info) {
    private val gameType = 2

    private val gamePurpose: String = activity.getString(R.string.rules504)


    override fun getGameType() = gameType

    override val defaultTableauType = 0


    override fun createFields() {
        super.createFields()

        addShuffleField()

        addPackField(FieldValues.WASTE_FOUNDATION_TYPE_VALUES, 6)

        addTitle(R.string.rules505)

        addField("FoundationBuild", R.string.editor_foundations_build, FieldValues.GOLF_BUILD_MAIN_VALUES)
        // This alternative build pairs with the main one: in getAddRules a value of 0 keeps only
        // the main order, and any other value indexes GOLF_BUILD_ALTERNATIVE_ORDERS.
        addField("FoundationBuild2", R.string.or, FieldValues.GOLF_BUILD_ALTERNATIVE_VALUES)
        addField("Wrap", R.string.editor_cards_wrap)
        addField(object : EditorField(this, "AnyCardOnJoker", R.string.editor_any_card_on_joker) {
            // The custom getter is evaluated on every read, so the option follows the current
            // "Desk" choice and is offered only for the two joker decks.
            override val isAvailable: Boolean get() {
                val desk = game.getField("Desk")
                return desk == FieldValues.DECK_ONE_AND_JOKERS || desk == FieldValues.DECK_TWO_AND_JOKERS
            }
        })
        addTitle(R.string.editor_tableau_piles)
        addTableauSizeField()
    }

    override fun prepare() {
        // The index list is reset and the foundation index is added before super.prepare() runs.
        resetIndex()
        addIndex(FOUNDATION_INDEX, FOUNDATION_LABEL) //Foundation
        super.prepare()
    }

    override fun initPackLocation(): Int {
        // Any waste count above zero puts the pack at the top; zero wastes centre it.
        return if (wasteCount > 0) PACK_AT_TOP else PACK_AT_CENTER
    }

    override fun isNoWrap(): Boolean {
        return getField("Wrap") == 0
    }

    override fun isPutAnyCardOnJoker(): Boolean {
        return getField("AnyCardOnJoker") != 0
    }

    override val packX: CoordinateX get() {
        // A centred pack sits at CoordinateX(2, -1, true); every other location uses
        // CoordinateX(1, 0, true).
        return if (packLocation == PACK_AT_CENTER)
            CoordinateX(2, -1, true) else CoordinateX(1, 0, true)
    }

    override fun getPileCount(index: Int): Int {
        // The foundation is always one pile, whatever the editor settings.
        return if (getIndexType(index) == FOUNDATION_INDEX) 1 else super.getPileCount(index)
    }

    override fun getRemoveType(index: Int): Int {
        // The foundation and all other piles get opposite remove and add types: 0/1 here, 1/0 in
        // getAddType.
        return if (getIndexType(index) == FOUNDATION_INDEX) 0 else 1
    }

    override fun getAddType(index: Int): Int {
        return if (getIndexType(index) == FOUNDATION_INDEX) 1 else 0
    }

    override fun getAddRules(game: Game, index: Int): CardOrder {
        if (getIndexType(index) == FOUNDATION_INDEX) {
            // Both field values index lookup tables. An out-of-range value throws
            // IndexOutOfBoundsException, which is caught, and the code falls through to
            // CardOrder(game, 4, 0, true). For example, with FoundationBuild2 = 0 the main order
            // is used with 0 and true; with FoundationBuild2 = 2, entry 2 of the alternative table
            // is passed with false.
            try {
                val builds = FieldValues.GOLF_BUILD_MAIN_ORDERS[getField("FoundationBuild")]
                val buildAlt = getField("FoundationBuild2")
                return if (buildAlt == 0) {
                    CardOrder(game, builds, 0, true)
                } else {
                    CardOrder(
                        game,
                        builds,
                        FieldValues.GOLF_BUILD_ALTERNATIVE_ORDERS[buildAlt],
                        false
                    )
                }
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
            return CardOrder(game, 4, 0, true)
        }
        // Indices other than the foundation get a default CardOrder.
        return CardOrder()
    }

    override fun getStartSize(index: Int, pileNumber: Int): Int {
        // The foundation is dealt one card at the start.
        return if (getIndexType(index) == FOUNDATION_INDEX) 1 else super.getStartSize(index, pileNumber)
    }

    override fun getPortraitLayout(index: Int): CardsLayout {
        val left: CoordinateX
        val top: CoordinateY
        val right: CoordinateX
        val bottom: CoordinateY
        val lineSize: Int
        when (getIndexType(index)) {
            FOUNDATION_INDEX -> { //Foundation
                left = CoordinateX(2, 0, true)
                top = CoordinateY(1, 0, false)
                right = CoordinateX(2, 1, true)
                bottom = CoordinateY(1, 0, false)
                lineSize = 1
            }
            // Portrait passes (5, 1, 1) to getTableauLayout, and landscape passes (4, 0, 1).
            TABLEAU_INDEX -> return getTableauLayout(5, 1, 1)
            WASTE_INDEX -> { //Stock
                // The stock step depends on whether there is exactly one waste; lineSize follows
                // the waste count.
                left = if (wasteCount == 1)
                    CoordinateX(2, 0, false) else CoordinateX(0, 0, false)
                top = CoordinateY(0, 0, false)
                right = CoordinateX(1, 1, true)
                bottom = CoordinateY(0, 0, false)
                lineSize = wasteCount
            }
            else -> {
                // Other indices use the figure layout when one exists. Otherwise they get a
                // single-card layout at zero offsets.
                val figureLayout = getFigureLayout(index)
                if (figureLayout != null)
                    return figureLayout
                top = CoordinateY(0, 0, false)
                left = CoordinateX(0, 0, true)
                bottom = top
                right = left
                lineSize = 1
            }
        }
        // Portrait layouts never use column layout; only the landscape stock does.
        return CardsLayout(0, 0, lineSize, false, left, top, right, bottom)
    }

    override fun getLandscapeLayout(index: Int): CardsLayout {
        val left: CoordinateX
        val top: CoordinateY
        val right: CoordinateX
        val bottom: CoordinateY
        val lineSize: Int
        val isColumnLayout: Boolean
        when (getIndexType(index)) {
            FOUNDATION_INDEX -> { //Foundation
                left = CoordinateX(2, 0, true)
                top = CoordinateY(1, 0, false)
                right = CoordinateX(2, 1, true)
                bottom = CoordinateY(1, 0, false)
                lineSize = 1
                isColumnLayout = false
            }
            TABLEAU_INDEX -> return getTableauLayout(4, 0, 1)
            WASTE_INDEX -> { //Stock
                // In landscape the stock piles stand in a column at the right edge, with the waste
                // step below it.
                left = CoordinateX(1, 1, false)
                top = CoordinateY(0, 1, true)
                right = CoordinateX(1, 0, false)
                // A single waste gives the stock a bottom step of 2; several wastes give 1.
                bottom = if (wasteCount == 1)
                    CoordinateY(2, 0, false) else CoordinateY(1, 0, false)
                lineSize = wasteCount
                isColumnLayout = true
            }
            else -> {
                val figureLayout = getFigureLayout(index)
                if (figureLayout != null)
                    return figureLayout
                top = CoordinateY(0, 0, false)
                left = CoordinateX(0, 0, true)
                bottom = top
                right = left
                lineSize = 1
                isColumnLayout = false
            }
        }
        return CardsLayout(0, 0, lineSize, isColumnLayout, left, top, right, bottom)
    }

    override fun getOpenCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        // Pyramid piles use the figure condition to open only when "TableauClosed" is nonzero.
        // Removal, by contrast, always uses it.
        if (isPyramidIndex(index) && getField("TableauClosed") != 0)
            return getFigureCondition(game, index, emptyCondition)
        return super.getOpenCondition(game, index, emptyCondition)
    }

    override fun getRemoveCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        if (isPyramidIndex(index))
            return getFigureCondition(game, index, emptyCondition)
        return super.getRemoveCondition(game, index, emptyCondition)
    }

    override fun getGamePurpose() = gamePurpose

    override fun getRulesText(): Spanned {
        val builder = RulesTextBuilder(activity)

        // The foundation is placed bottom-left only when the pack is at the bottom and there is
        // more than one waste; every other case is described as bottom-centre.
        builder.startSection(
            RulesTextId.FOUNDATION1,
            if (packLocation == PACK_AT_BOTTOM && wasteCount > 1)
                RulesTextId.BOTTOM_LEFT else RulesTextId.BOTTOM_CENTER
        )
        builder.addItem(RulesTextId.BUILD_UP_DOWN[0])
        // A "Wrap" value of 0 maps to no wraparound, the same test isNoWrap uses.
        builder.addItem(if (getField("Wrap") == 0)
                RulesTextId.NO_WRAPAROUND else RulesTextId.WRAPAROUND)
        builder.endSection()

        builder.startSection(tableauTitle)
        builder.addItem(RulesTextId.TOP_ONE_PLAY_FOUNDATION)
        builder.addItem(RulesTextId.NO_BUILDING)
        builder.endSection()

        // Stock and waste share the tableau's rule that their top card plays to the foundation.
        getStockAndWasteRulesText(
            builder, wasteType, packLocation, 0,
            RulesTextId.TOP_ONE_PLAY_FOUNDATION
        )
        return builder.text
    }

    /**
     * No index has a size limit.
     */
    override fun getMaxSize(index: Int) = Integer.MAX_VALUE
}
