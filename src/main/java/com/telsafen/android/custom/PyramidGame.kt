/*
 * Defines a pyramid-style custom solitaire on top of FigureGame, covering its editor fields, save
 * migration, pile setup, layouts and rules text. createFields registers the editor fields, and
 * onLoaded rewrites settings from older saves. prepare copies "TrashRule" and "ReserveSize" into
 * trashRule and reserveCount and registers the reserve index, so it must run before the per-index
 * getters, layouts and rules text read that state. Each getter branches on the pile index type
 * (tableau, waste, reserve, pyramid) and otherwise defers to the superclass.
 */
package com.telsafen.android.custom

import android.text.Spanned

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.CoordinateX
import com.telsafen.android.solitaires.CoordinateY
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.RulesTextBuilder

class PyramidGame(activity: BaseActivity, info: CustomGameInfo) : FigureGame(activity, info) {
    /**
     * Set from the "TrashRule" field in prepare, and 0 until then; 0 selects the first trash order
     * and the four-item rules text, and any other value selects the alternatives.
     */
    private var trashRule: Int = 0

    override fun getGameType() = 1

    override val defaultTableauType: Int
        get() = 1

    override fun createFields() {
        super.createFields()

        addField("TrashRule", R.string.editor_pair_removal, FieldValues.DISCARD_PAIR_VALUES)
        addShuffleField()
        addPackField(FieldValues.WASTE_ONLY_TYPE_VALUES, 3)
        addTitle(R.string.editor_tableau_piles)
        addTableauSizeField()
        addTitle(R.string.editor_reserve_piles)
        // Allows 0 to 10 reserve piles; 0 means prepare registers no reserve index.
        addField("ReserveSize", R.string.editor_reserve_count, 0, 10)
    }

    // Converts the settings of games saved before version 6
    override fun onLoaded(version: Int) {
        // Runs only for saves older than VERSION_6, so newer settings are left as they are.
        if (version < VERSION_6) {
            // Turns a figure-based tableau into plain piles, e.g. FigureWidth 7 and FigureHeight 4
            // become 7 tableau piles with a start size of 4, under tableau type 0.
            if (getField("TableauType") == 1 && figureType >= 3) {
                val width = getField("FigureWidth")
                val height = getField("FigureHeight")
                setField("TableauType", 0)
                setField("TableauCount", width)
                setField("TableauStartSizeType", 0)
                setField("TableauStartSize", height)
            }

            // Carries the old closed-tableau flag over to FigureClosed.
            if (isTableauFigure && getField("TableauClosed") != 0) {
                setField("FigureClosed", 1)
            }
        }
    }

    override fun prepare() {
        // Reset first because prepare can run more than once; getRulesText calls it again.
        resetIndex()

        trashRule = getField("TrashRule")
        super.prepare()
        // Read after super.prepare, and the reserve index is added only when it is positive, so
        // reserve branches elsewhere apply only when reserves exist.
        reserveCount = getField("ReserveSize")
        if (reserveCount > 0) {
            addIndex(RESERVE_INDEX, RESERVE_LABEL)
        }
    }

    override fun initPackLocation(): Int {
        // The pack goes to the bottom when there is a waste and to the center otherwise; packX and
        // the rules text use this choice.
        return if (wasteCount > 0) PACK_AT_BOTTOM else PACK_AT_CENTER
    }

    override val packX: CoordinateX
        get() = if (packLocation == PACK_AT_CENTER) CoordinateX(3, -1, false) else CoordinateX(1, 0, true)

    override fun getTrashRules(game: Game): CardOrder {
        // trashRule 0 gives CardOrder(game, 13), and any other value gives CardOrder(game, 1, 0,
        // true).
        return if (trashRule == 0) CardOrder(game, 13) else CardOrder(game, 1, 0, true)
    }

    override fun getPileCount(index: Int): Int {
        return if (getIndexType(index) == RESERVE_INDEX) reserveCount else super.getPileCount(index)
    }

    /**
     * Waste gets visible type 2, while reserve and pyramid indexes get 1.
     */
    override fun getVisibleType(index: Int): Int {
        return when (getIndexType(index)) {
            WASTE_INDEX -> 2
            RESERVE_INDEX -> 1
            else -> if (isPyramidIndex(index)) 1 else super.getVisibleType(index)
        }
    }

    /**
     * Waste, reserve and pyramid piles each start with one card.
     */
    override fun getStartSize(index: Int, pileNumber: Int): Int {
        return when (getIndexType(index)) {
            WASTE_INDEX, RESERVE_INDEX -> 1
            else -> if (isPyramidIndex(index)) 1 else super.getStartSize(index, pileNumber)
        }
    }

    override fun getStartOpenState(index: Int): Int {
        return when (getIndexType(index)) {
            WASTE_INDEX, RESERVE_INDEX -> 0
            else -> super.getStartOpenState(index)
        }
    }

    /**
     * Tableau uses getTableauLayout(5, 1, 1); other indexes fall back to a single pile at the
     * origin when getFigureLayout returns null.
     */
    override fun getPortraitLayout(index: Int): CardsLayout {
        return when (getIndexType(index)) {
            TABLEAU_INDEX -> getTableauLayout(5, 1, 1)

            WASTE_INDEX -> {
                // With more than one waste pile the pack sits at x 0, and with one it sits at x 2.
                val packX = CoordinateX(if (wasteCount > 1) 0 else 2, 0, false)
                val wasteX = CoordinateX(1, 1, true)
                val y = CoordinateY(1, 0, false)
                val wasteY = CoordinateY(1, 0, false)

                CardsLayout(2, 0, wasteCount, false, packX, y, wasteX, wasteY)
            }

            RESERVE_INDEX -> {
                val reserveX = CoordinateX(0, 0, false)
                val x = CoordinateX(1, 0, false)
                val y = CoordinateY(0, 0, false)
                val nextY = CoordinateY(0, 0, false)
                // Lays out reserveCount piles, starting at x 0 and stepping by x 1.
                CardsLayout(2, 0, reserveCount, false, reserveX, y, x, nextY)
            }

            else -> getFigureLayout(index) ?: run {
                val y = CoordinateY(0, 0, false)
                val x = CoordinateX(0, 0, true)
                CardsLayout(0, 0, 1, false, x, y, x, y)
            }
        }
    }

    /**
     * Matches the portrait cases, but waste and reserve pass true as the fourth argument and
     * tableau uses getTableauLayout(4, 0, 0).
     */
    override fun getLandscapeLayout(index: Int): CardsLayout {
        return when (getIndexType(index)) {
            TABLEAU_INDEX -> getTableauLayout(4, 0, 0)

            WASTE_INDEX -> {
                val packX = CoordinateX(1, 0, false)
                val wasteX = CoordinateX(1, 0, false)
                val packY = CoordinateY(0, 0, false)
                val wasteY = CoordinateY(1, 1, true)
                CardsLayout(0, 0, wasteCount, true, packX, packY, wasteX, wasteY)
            }

            RESERVE_INDEX -> {
                val x = CoordinateX(0, 0, false)
                val y = CoordinateY(0, 0, false)
                CardsLayout(0, 0, reserveCount, true, x, y, CoordinateX(0, 0, false), CoordinateY(1, 0, false))
            }

            else -> getFigureLayout(index) ?: run {
                val y = CoordinateY(0, 0, false)
                val x = CoordinateX(0, 0, true)
                CardsLayout(0, 0, 1, false, x, y, x, y)
            }
        }
    }

    override fun getGamePurpose(): String {
            // figureType 0 and 1 share one purpose text, and any value above 3 uses the default.
            return when (figureType) {
                0, 1 -> activity.getString(R.string.rules446)
                2 -> activity.getString(R.string.rules435)
                3 -> activity.getString(R.string.rules427)
                else -> activity.getString(R.string.rules458)
            }
        }

    override fun getRulesText(): Spanned {
            // Refreshes trashRule, reserveCount and the pack state from the current fields before
            // they are read below.
            prepare()
            val builder = RulesTextBuilder(activity)
            builder.startSection(tableauTitle)
            if (trashRule == 0) {
                builder.addItem(R.string.rules437)
                builder.addItem(R.string.rules438)
                builder.addItem(R.string.rules439)
                builder.addItem(R.string.rules440)
            } else {
                builder.addItem(R.string.rules429)
            }
            builder.endSection()
            // The reserve section appears only when reserve piles exist.
            if (reserveCount > 0) {
                builder.startSection(R.string.editor_reserve_piles, RulesTextId.TOP)
                builder.addItem(RulesTextId.TOP_ONE_PLAY_FOUNDATION)
                builder.endSection()
            }
            getStockAndWasteRulesText(builder, wasteType, packLocation, 0, R.string.rules085)
            return builder.text
        }
}
