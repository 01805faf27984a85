/*
 * Builds the tableau of a custom game either as plain piles or as a figure of stacked lines,
 * driven by editor fields. prepare must run first: it reads TableauType and Waste, registers the
 * tableau, figure-line and waste indexes, and fills tableauCount, wasteCount, packLocation and
 * figureClosed, which the later queries read. Figure line sizes come from getPileCount according
 * to figureType, getFigureLayout places each line, and getFigureCondition ties a line to the index
 * after it for opening and removal.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.ConditionElement
import com.telsafen.android.solitaires.ConditionGroup
import com.telsafen.android.solitaires.CoordinateX
import com.telsafen.android.solitaires.CoordinateY
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import kotlin.math.min

/**
 * Base class for custom games whose tableau can be laid out as a figure (pyramid etc.)
 */

abstract class FigureGame(activity:BaseActivity, info:CustomGameInfo):CustomGame(activity, info)  {
    /**
     * Initial value given to the TableauType field; isTableauFigure treats 1 as the figure layout.
     */
    abstract val defaultTableauType:Int
    /**
     * Set by prepare: initPackLocation only when Waste is 1, PACK_AT_CENTER otherwise; packY reads
     * it.
     */
    var packLocation:Int = 0
    var wasteCount:Int = 0
    var wasteType:Int = 0
    var reserveCount:Int = 0
    /**
     * Filled from FigureClosed by prepare in figure mode; when true, figure lines start in state 2
     * and open only under getFigureCondition.
     */
    private var figureClosed = false

    /**
     * Stays 0 in figure mode, so getPileCount gives no plain tableau piles and tableauTitle falls
     * back to its default string.
     */
    private var tableauCount: Int = 0

    override fun getTableauCount() = tableauCount

    override fun getAutoplay(): Int =
        0

    override val maxTableauCardCount: Int
        get() = cardCount - 1

    override val isFinishPackNotEmpty: Boolean
        get() = true

    abstract fun initPackLocation():Int

    /**
     * True only for the types registered as figure lines, PYRAMID_INDEX up to PYRAMID_INDEX +
     * PYRAMID_INDEX_COUNT - 1.
     */
    fun isPyramidIndex(index: Int):Boolean = run {
        val type = getIndexType(index)
        (type in PYRAMID_INDEX until PYRAMID_INDEX + PYRAMID_INDEX_COUNT)
    }

    private fun getPyramidLine(index: Int): Int = getIndexType(index) - PYRAMID_INDEX

    override fun prepare() {
        // TableauType 0 gives one tableau index with TableauCount piles (default 1); any other
        // value registers one index per figure line.
        if (getField("TableauType") == 0) {
            tableauCount = getField("TableauCount", 1)

            addIndex(TABLEAU_INDEX, TABLEAU_LABEL)
        } else {
            tableauCount = 0

            // figureHeight is capped at figureWidth for types 0 and 1, so PYRAMID_LABEL needs at
            // least that many entries.
            val height = figureHeight
            for (i in 0 until height)
                addIndex(PYRAMID_INDEX + i, CustomGame.PYRAMID_LABEL[i])

            figureClosed = getField("FigureClosed") != 0
        }

        wasteType = getField("Waste")
        // Only Waste 1 adds a waste index with WasteCount piles (default 1); every other value
        // leaves no waste and centres the pack.
        when (wasteType) {
            1 -> {
                wasteCount = getField("WasteCount", 1)
                addIndex(WASTE_INDEX, WASTE_LABEL)
                packLocation = initPackLocation()
            }
            2, 3 -> {
                wasteCount = 0
                packLocation = PACK_AT_CENTER
            }
            else -> {
                wasteCount = 0
                packLocation = PACK_AT_CENTER
            }
        }
    }

    override val maxColumnCount: Int
        get() {
            // A figure uses its width; plain tableaus of 9 or 10 piles use their count, any other
            // count gives 8, and getTableauLayout widens when this exceeds 8.
            return if (isTableauFigure)
                figureWidth
            else {
                when (tableauCount) {
                    9, 10 -> tableauCount
                    else -> 8
                }
            }
        }

    override fun addTableauSizeField() {
        // The four figure fields report isAvailable only while TableauType is 1, and the base size
        // fields are added after them.
        addField(EditorField(this, "TableauType",
                R.string.editor_tableau_piles_type, FieldValues.TABLEAU_TYPE_VALUES).apply { value = defaultTableauType })

        addField(object : EditorField(this, "FigureType",
                R.string.editor_figure_type, FieldValues.FIGURE_TYPE_VALUES) {
            override val isAvailable: Boolean
                get() = game.isTableauFigure
        })

        addField(object : EditorField(this, "FigureWidth", R.string.editor_figure_width, 6, 10) {
            override val isAvailable: Boolean
                get() = game.isTableauFigure
        })

        addField(object : EditorField(this, "FigureHeight", R.string.editor_figure_height, 6, 10) {
            override val isAvailable: Boolean
                get() = game.isTableauFigure
        })

        addField(object : EditorField(this, "FigureClosed", R.string.editor_figure_closed) {
            override val isAvailable: Boolean
                get() = game.isTableauFigure
        })

        super.addTableauSizeField()
    }

    override fun getFinishCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        val type = getIndexType(index)
        // Plain tableau and figure piles share one finish condition element; every other pile gets
        // the empty condition passed in.
        return if (type == TABLEAU_INDEX || type in PYRAMID_INDEX until PYRAMID_INDEX + PYRAMID_INDEX_COUNT)
            ConditionElement(game, 0, 0, index, -1)
        else emptyCondition
    }

    override val isTableauFigure: Boolean
        get() = getField("TableauType") == 1

    val figureType: Int
        get() = getField("FigureType")

    private val figureWidth: Int
        get() = getField("FigureWidth")

    private val figureHeight: Int
        get() {
            val height = getField("FigureHeight")
            val type = figureType
            // Types 0 and 1 grow or shrink by one pile per line, so the height cannot exceed the
            // width; for example, width 6 with height 8 gives 6 lines.
            return if (type == 0 || type == 1) min(height, figureWidth) else height
        }

    override val packY: CoordinateY
        get() {
            return when (packLocation) {
                PACK_AT_TOP, PACK_AT_RIGHT -> CoordinateY(0, 0, false)
                else -> CoordinateY(1, 0, true)
            }
        }

    override fun getSeriesOrder(game: Game, index: Int): CardOrder? = null

    override fun getPileCount(index: Int): Int {
        return when (getIndexType(index)) {
            WASTE_INDEX -> wasteCount
            TABLEAU_INDEX -> tableauCount
            else -> if (isPyramidIndex(index)) {
                val line = getPyramidLine(index)

                when (figureType) {
                    0 -> line - figureHeight + 1 + figureWidth
                    1 -> figureWidth - line
                    2 -> {
                        val h = figureHeight / 2
                        figureWidth - (if (line < h) h - line else line - h)
                    }
                    3 -> {
                        val w = figureWidth
                        if (line and 1 == 0) w else w - 1
                    }
                    else -> 0
                }
            } else 0
        }
    }

    fun getFigureLayout(index: Int): CardsLayout? {
        return if (isPyramidIndex(index)) {
            val count = getPileCount(index)
            val line = getPyramidLine(index)

            // Odd counts use spacing 3 and even counts spacing 2, and the line spans -half to
            // +half; for example, 5 piles give spacing 3 from -2 to 2.
            val isOdd = count and 1 != 0
            val spacing = if (isOdd) 3 else 2
            val half = count / 2

            val h = getField("FigureHeight")

            val startX = CoordinateX(spacing, -half, false)
            val endX = CoordinateX(spacing, half, false)

            val i = line - h / 2
            val startY: CoordinateY
            val endY: CoordinateY
            if ((i-1) and 1 == 0) {
                startY = CoordinateY(2, (i-1)/2, false)
                endY = CoordinateY(2, ((i-1)/2) + 1, false)
            } else {
                startY = CoordinateY(3, i/2, false)
                endY = CoordinateY(3, i/2, false)
            }

            CardsLayout(0, 0, count, false, startX, startY, endX, endY)
        } else
            null
    }

    fun getTableauLayout(tableauLineCount: Int, topPos: Int, bottomPos: Int): CardsLayout {
        var isWide = false
        // 9 or more columns select shift 5 and up to 10 piles per row; otherwise the shift is 4
        // and there are 8 per row.
        var shiftX = if (maxColumnCount > 8) {
            isWide = true
            5
        } else
            4

        val startX = CoordinateX(2, -shiftX, false)
        val endX = CoordinateX(2, shiftX, false)
        val startY = CoordinateY(0, topPos, topPos > 0)
        val endY = CoordinateY(1, bottomPos, bottomPos > 0)

        val maxPerRow  = if (isWide) 10 else 8

        val layout:Int
        val width:Int
        // Up to maxPerRow piles fit in one row and up to 2 * maxPerRow go in two rows; more than that use
        // tableauLineCount rows. For example, 12 piles with maxPerRow = 8 give width 6, and 25 piles over
        // 3 lines give width 9.
        if (tableauCount > maxPerRow) {
            // Beyond two full rows the width divides by tableauLineCount, so that count must be
            // positive here.
            if (tableauCount > maxPerRow * 2) {
                layout = 2
                width = (tableauCount + tableauLineCount - 1) / tableauLineCount
            } else {
                layout = 0
                width = (tableauCount + 1) / 2
            }
        } else {
            layout = 0
            width = tableauCount
        }

        return CardsLayout(layout, 0, width, false, startX, startY, endX, endY)
    }

     override fun getStartOpenState(index: Int): Int =
        if (isPyramidIndex(index))
            /**
             * Figure piles ignore the base start state; they start in state 2 when FigureClosed
             * is set and in state 0 otherwise.
             */
            if (figureClosed) 2 else 0
        else
            super.getStartOpenState(index)

    override fun getOpenCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        // Closed figure lines open under the figure condition; open figures and other piles keep
        // the base rule.
        return if (isPyramidIndex(index) && figureClosed)
            getFigureCondition(game, index, emptyCondition)
        else
            super.getOpenCondition(game, index, emptyCondition)
    }

    override fun getRemoveCondition(game: Game, index: Int, emptyCondition: Condition): Condition =
            if (isPyramidIndex(index))
                getFigureCondition(game, index, emptyCondition)
            else
                super.getRemoveCondition(game, index, emptyCondition)

    val tableauTitle: Int
        get() {
            // Figure types 0 and 1 share one title string; plain tableaus index
            // RulesTextId.TABLEAU by tableauCount - 2, so 1 pile or a count past the table gets
            // editor_tableau_piles.
            return if (isTableauFigure) {
                when (figureType) {
                    0, 1 -> R.string.rules447
                    2 -> R.string.rules436
                    else -> R.string.rules428
                }
            } else {
                val index = tableauCount - 2
                if (index in 0 until RulesTextId.TABLEAU.size) RulesTextId.TABLEAU[index] else R.string.editor_tableau_piles
            }
        }

    fun getFigureCondition(game:Game, index:Int, emptyCondition: Condition):Condition {
        if (isPyramidIndex(index)) {
            val line = getPyramidLine(index)
            // Every line except the last pairs two elements on index + 1; add2 is -2 when the next
            // line is one pile wider and -3 when it is one narrower, which matches each type's
            // sizes in getPileCount.
            if (line < figureHeight - 1) {
                val add2 = when (figureType) {
                    0 -> -2
                    1 -> -3
                    2 -> if (line >= figureHeight / 2) -3 else -2
                    else -> when {
                        getPileCount(index) >= figureWidth -> -3
                        else -> -2
                    }
                }

                return ConditionGroup(arrayOf(ConditionElement(game, 0, 0, index + 1, -1), ConditionElement(game, 0, 0, index + 1, add2)), true)
            } else
                return emptyCondition
        }
        return emptyCondition
    }
}
