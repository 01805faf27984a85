/*
 * Holds one group of solitaire piles that share rules. Each constructor fills every rule field
 * either by reading an encoded BitStack in a fixed sequence or by asking a CustomGame for this
 * group index, then builds the group's Pile objects and passes the group itself to each. The piles
 * and the game read these fields: removal, adding, adding to an empty pile, the start deal, open
 * state, finish and redeal. getGrid reports how many grid cells the group needs, correct places
 * the piles on screen in pixels, and the two autoplay methods try piles in order and stop at the
 * first that moves.
 */
package com.telsafen.android.solitaires

import android.graphics.Rect

import com.telsafen.android.cards.CardData
import com.telsafen.android.custom.CustomGame

import kotlin.math.max

class PileGroup {
    val game: Game
    val index: Int
    val piles: Array<Pile>
    val closeRegion: Array<CloseRegion>
    var add: CardOrder
    var addType: Int
    val maxSize: Int
    val addSeries: CardOrder
    val addSeriesSize: Int
    val addSeriesType: Int
    val isPackPile: Boolean
    val isFoundation: Boolean
    val isRedealPile: Boolean
    val redealCondition: Condition

    /**
     * Together with redealUsed, this limits the group to certain redeal rounds; see isEnableUse.
     */
    private val isRedealUsed: Boolean
    /**
     * Bit mask indexed by game.redealCurrent. It is read only when isRedealUsed is set.
     */
    private val redealUsed: Int
    val removeSeries: CardOrder
    val removeSeriesSize: Int
    val removeCondition: Condition
    val removeType: Int
    var addEmptyType: Int
    val addEmptyCard: Int
    val isDisableEmptyFirstPile: Boolean
    val addCondition: Condition
    val addEmptyCondition: Condition
    val isAddEmptyAuto: Boolean
    private val portraitLayout: CardsLayout
    private val landscapeLayout: CardsLayout
    var startOpen: Int
    val startType: Int
    var startSize: Int
    val startLastCard: Int
    val openCondition: Condition
    val startCondition: CardOrder
    val finishCondition: Condition
    val visible: Int
    /**
     * The number of bits needed to number a pile inside the group. It is the smallest n with 2^n
     * >= pile count, or 0 for a single pile.
     */
    var numberSize: Int
    val isEmptySource: Boolean
    val isFixedCard: Boolean
    /**
     * Scratch rectangle that correct reuses for the whole group's area; every call overwrites it.
     */
    private val bounds: Rect = Rect()
    /**
     * A letter unique among the game's groups, picked in the stream constructor or supplied by
     * CustomGame.
     */
    val label: Char

    val layout: CardsLayout
        get() {
            // landscapeLayout may be the same object as portraitLayout when the stream has no
            // separate landscape layout.
            return if (game.screenType == Game.SCREEN_LANDSCAPE) landscapeLayout else portraitLayout
        }

    /**
     * Reads fields strictly in the encoded order, and some reads happen only under earlier flags.
     * Moving, adding or dropping any read shifts every field after it, including the piles read at
     * the end.
     */
    constructor(index: Int, game: Game, stack: BitStack) {
        this.game = game
        this.index = index
        // The stored value is one less than the pile count.
        val pileCount: Int = stack.readIntF(4, 10) + 1
        var bits: Int
        val condition_empty: Condition = ConditionEmpty()
        // smallest n with 2^n >= pileCount
        if (pileCount > 1) {
            // Example with 5 piles: bits=1, max=2; 5>2 gives bits=2, max=4; 5>4 gives bits=3,
            // max=8; the loop stops and numberSize=3.
            bits = 1
            var maxValue = 2
            while (pileCount > maxValue) {
                bits++
                maxValue = maxValue shl 1
            }
            numberSize = bits
        } else numberSize = 0
        isFoundation = stack.readFlag()
        // Because && short-circuits, the flag bit is consumed only when the game uses a pack.
        isPackPile = game.pack.isUse && stack.readFlag()
        // Redeal fields are present in the stream only when redeal is enabled; otherwise nothing
        // is read and neutral defaults apply.
        if (game.isEnableRedealOriginal) {
            isRedealPile = stack.readFlag()
            // The condition flag is read only for a redeal pile, and the condition only when that
            // flag is set.
            redealCondition = if (isRedealPile && stack.readFlag()) Condition.load(
                game,
                stack
            ) else condition_empty
            isRedealUsed = stack.readFlag()
            redealUsed = if (isRedealUsed) stack.readInt(game.redealCount + 1) else 0
        } else {
            isRedealPile = false
            redealCondition = condition_empty
            isRedealUsed = false
            redealUsed = 0
        }

        // Locals let each branch assign a value, so that every val below is set exactly once after
        // the branches.
        var addEmptyCond: Condition
        var addEmptyAuto: Boolean
        val addSize: Int
        var removeSeriesOrder: CardOrder?
        var removeSeriesCount: Int
        var addEmptyCards: Int
        var addCond: Condition
        var addSeriesOrder: CardOrder?
        var disableEmptyFirst: Boolean
        var emptySource: Boolean

        // For this game type, removal is fixed to the last card and adding is off. Only an
        // optional remove condition comes from the stream.
        if (game.gameType == 1) {
            removeType = Pile.REMOVE_LAST_ONLY
            add = CardOrder()
            addType = 0
            addEmptyType = 0
            addCond = condition_empty
            removeCondition = if (stack.readFlag()) Condition.load(game, stack) else condition_empty
            addEmptyCond = condition_empty
            addEmptyCards = 0
            addEmptyAuto = false
            removeSeriesCount = 0
            addSize = 0
            emptySource = false
            disableEmptyFirst = false
            removeSeriesOrder = null
            addSeriesOrder = null
        } else {
            // Each removal type reads its own fields. Types outside the three handled ones read
            // nothing more and get empty defaults.
            removeType = stack.readInt(1, 3)
            when (removeType) {
                Pile.REMOVE_LAST_ONLY, Pile.REMOVE_ANY_ONE -> {
                    removeCondition = if (stack.readFlag()) Condition.load(
                        game,
                        stack
                    ) else condition_empty
                    disableEmptyFirst = stack.readFlag()
                    emptySource = stack.readFlag()
                    removeSeriesCount = 0
                    removeSeriesOrder = null
                }
                Pile.REMOVE_ONE_OR_SERIES -> {
                    // The series order is read before the condition. No series count is stored, so
                    // removeSeriesSize stays 0.
                    removeSeriesOrder = CardOrder(game, stack)
                    removeCondition = if (stack.readFlag()) Condition.load(
                        game,
                        stack
                    ) else condition_empty
                    disableEmptyFirst = stack.readFlag()
                    emptySource = stack.readFlag()
                    removeSeriesCount = 0
                }
                Pile.REMOVE_SERIES_ONLY -> {
                    // The stored series count is one less than the real size.
                    removeSeriesCount = stack.readIntF(4, 9) + 1
                    removeSeriesOrder = CardOrder(game, stack)
                    removeCondition = if (stack.readFlag()) Condition.load(
                        game,
                        stack
                    ) else condition_empty
                    disableEmptyFirst = stack.readFlag()
                    emptySource = stack.readFlag()
                }
                else -> {
                    removeSeriesCount = 0
                    removeCondition = condition_empty
                    disableEmptyFirst = false
                    emptySource = false
                    removeSeriesOrder = null
                }
            }
            // Each add type reads a different set of fields. Any other value turns adding off and
            // reads nothing more.
            addType = stack.readInt(2)
            when (addType) {
                Pile.ADD_ONE_ONLY -> {
                    addSize = 0
                    addSeriesOrder = null
                    add = CardOrder(game, stack)
                    addCond = if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                    // The empty-pile rule is read inside each add branch, so it exists in the
                    // stream only when adding is on.
                    addEmptyType = stack.readInt(1, 2)
                    when (addEmptyType) {
                        Pile.ADD_EMPTY_ANY -> {
                            addEmptyCards = 0
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        Pile.ADD_EMPTY_FIXED -> {
                            // Two reads are packed into one Int: the first is shifted into bits 16
                            // and up, the second fills the low bits.
                            addEmptyCards = stack.readInt(4) shl 16 or stack.readInt(14)
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        else -> {
                            addEmptyCards = 0
                            addEmptyCond = condition_empty
                            addEmptyAuto = false
                        }
                    }
                }
                Pile.ADD_ONE_OR_SERIES -> {
                    addSize = 0
                    // Here the series order comes before the single-card order. Swapping the two
                    // constructor calls would read them into the wrong fields.
                    addSeriesOrder = CardOrder(game, stack)
                    add = CardOrder(game, stack)
                    addCond = if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                    addEmptyType = stack.readInt(1, 2)
                    when (addEmptyType) {
                        Pile.ADD_EMPTY_ANY -> {
                            addEmptyCards = 0
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        Pile.ADD_EMPTY_FIXED -> {
                            addEmptyCards = stack.readInt(4) shl 16 or stack.readInt(14)
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        else -> {
                            addEmptyCards = 0
                            addEmptyCond = condition_empty
                            addEmptyAuto = false
                        }
                    }
                }
                Pile.ADD_SERIES_ONLY -> {
                    // Series-only adding stores its size minus one, followed by the same layout as
                    // one-or-series.
                    addSize = stack.readIntF(4, 9) + 1
                    addSeriesOrder = CardOrder(game, stack)
                    add = CardOrder(game, stack)
                    addCond = if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                    addEmptyType = stack.readInt(1, 2)
                    when (addEmptyType) {
                        Pile.ADD_EMPTY_ANY -> {
                            addEmptyCards = 0
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        Pile.ADD_EMPTY_FIXED -> {
                            addEmptyCards = stack.readInt(4) shl 16 or stack.readInt(14)
                            addEmptyCond =
                                if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                            addEmptyAuto = stack.readFlag()
                        }
                        else -> {
                            addEmptyCards = 0
                            addEmptyCond = condition_empty
                            addEmptyAuto = false
                        }
                    }
                }
                else -> {
                    addSize = 0
                    add = CardOrder()
                    addEmptyType = 0
                    addEmptyCards = 0
                    addEmptyCond = condition_empty
                    addCond = condition_empty
                    addEmptyAuto = false
                    addSeriesOrder = null
                }
            }
        }
        // Both constructors always set this to 0.
        addSeriesType = 0
        isAddEmptyAuto = addEmptyAuto
        removeSeriesSize = removeSeriesCount
        addSeriesSize = addSize
        addEmptyCard = addEmptyCards
        isDisableEmptyFirstPile = disableEmptyFirst

        addEmptyCondition = addEmptyCond
        // Null orders become empty CardOrder objects, so these fields are never null.
        removeSeries = removeSeriesOrder ?: CardOrder()
        addSeries = addSeriesOrder ?: CardOrder()
        addCondition = addCond
        isEmptySource = emptySource
        // This flag is read after all add and remove rules and before the start rules;
        // setFixedCard uses it.
        isFixedCard = stack.readFlag()
        // Start type 1 stores a common start size. Type 2 stores a CardOrder and a last-card
        // value. Anything else stores nothing.
        startType = stack.readInt(1, 2)
        when (startType) {
            Pile.START_SIZE_COMMON -> {
                startSize = stack.readIntF(4, 13)
                startCondition = CardOrder()
                startLastCard = 0
            }
            Pile.START_SIZE_CONDITION -> {
                startSize = 0
                startCondition = CardOrder(game, stack)
                startLastCard = stack.readInt(1, 2)
            }
            else -> {
                startSize = 0
                startCondition = CardOrder()
                startLastCard = 0
            }
        }
        // The open state is in the stream only when some cards are dealt at start. Otherwise the
        // group starts with open state 0 and no open condition.
        if ((startType > 0) || (startSize > 0)) {
            startOpen = stack.readInt(1, 3)
            if (startOpen > 0) {
                openCondition = if (stack.readFlag()) Condition.load(game, stack) else condition_empty
                // Close regions follow only for START_COMMON_CLOSE_REGIONS; every other open state
                // gets an empty array.
                closeRegion = if (startOpen == Pile.START_COMMON_CLOSE_REGIONS) CloseRegion.load(stack) else arrayOf()
            } else {
                openCondition = condition_empty
                closeRegion = arrayOf()
            }
        } else {
            startOpen = 0
            openCondition = condition_empty
            closeRegion = arrayOf()
        }
        // The finish condition is optional, like the other conditions: a flag first, then the
        // condition only if the flag is set.
        finishCondition =
            if (stack.readFlag()) Condition.load(game, stack) else condition_empty
        portraitLayout = CardsLayout(stack)
        // Without the flag, both orientations share one layout object.
        landscapeLayout = if (stack.readFlag()) CardsLayout(stack) else portraitLayout
        visible = stack.readInt(1, 2)
        // Piles are built last because each Pile reads its own data from the stream after the
        // group's fields and receives this fully set group.
        piles = Array(pileCount) { Pile(it, this, stack) }
        var c: Char
        // The preferred letter is F for a foundation, S for a pack pile, C when the add condition
        // limits the first pile to one card, and T otherwise. The order of checks makes a
        // foundation that is also a pack pile an F.
        if (isFoundation) c = 'F' else if (isPackPile) c = 'S' else if (addCondition.isMaxSizeCondition(
                index
            ) && addCondition.getMaxSize(piles[0]) == 1
        ) c = 'C' else c = 'T'
        // the preferred label is taken: use the first free letter that is not F, S, C, T or P
        if (game.isLabelUsed(c)) {
            c = 'A'
            while (true) {
                if (!game.isLabelUsed(c) && ((c != 'F') && (c != 'S') && (c != 'C') && (c != 'T') && (c != 'P'))) break
                c++
            }
        }
        // Marking the letter makes later groups skip it.
        game.markLabelAsUsed(c)
        label = c
        // A foundation gets a fixed cap of 13 only when its pile count equals suitCount *
        // deckCount; every other group is unbounded.
        if (isFoundation && (piles.size == (game.pack.suitCount * game.pack.deckCount))) this.maxSize =
            13 else this.maxSize = Integer.MAX_VALUE
    }

    /**
     * Builds the same group from CustomGame answers for this index, so nothing here depends on
     * read order.
     */
    constructor(index: Int, game: Game, customGame: CustomGame) {
        this.game = game
        this.index = index
        val pileCount: Int = customGame.getPileCount(index)
        // An empty condition used as this group's redeal condition. It is also passed to each
        // CustomGame condition getter below.
        redealCondition = ConditionEmpty()
        // smallest n with 2^n >= pileCount
        if (pileCount > 1) {
            var n = 1
            var max = 2
            while (pileCount > max) {
                n++
                max = max shl 1
            }
            numberSize = n
        } else numberSize = 0
        isFoundation = customGame.isFoundationPile(index)
        isPackPile = customGame.isPackPile(index)
        // In a custom game, every non-foundation group is a redeal pile whenever the game enables
        // redeal. The redeal-used restriction is always off.
        isRedealPile = game.isEnableRedealOriginal && !isFoundation
        isRedealUsed = false
        redealUsed = 0
        removeType = customGame.getRemoveType(index)
        removeCondition = customGame.getRemoveCondition(game, index, redealCondition)
        // As in the stream constructor, this game type disables adding regardless of the custom
        // settings.
        if (game.gameType == 1) {
            add = CardOrder()
            addType = 0
        } else {
            addType = customGame.getAddType(index)
            add = customGame.getAddRules(game, index)
        }
        // With adding off, the empty-pile rule is also cleared.
        if (addType == 0) {
            addEmptyType = 0
            addEmptyCard = 0
        } else {
            addEmptyType = customGame.getAddEmptyType(index)
            addEmptyCard = customGame.getAddEmptyCard(index)
        }
        addSeriesType = 0
        maxSize = customGame.getMaxSize(index)
        isDisableEmptyFirstPile = customGame.isDisableEmptyFirstPile(index)
        addCondition = customGame.getAddCondition(game, index, redealCondition)
        addEmptyCondition = customGame.getAddEmptyCondition(game, index, redealCondition)
        addSeries = customGame.getSeriesOrder(game, index) ?: CardOrder()
        // Removal shares the add series object and size, so both directions follow one series
        // rule.
        removeSeries = addSeries
        addSeriesSize = customGame.getSeriesSize(game, index)
        removeSeriesSize = addSeriesSize
        isAddEmptyAuto = customGame.isEmptyAutoAdd(index)
        isEmptySource = customGame.isEmptySource(index)
        isFixedCard = customGame.isFixedCard(index)
        startType = customGame.getStartSizeType(index)
        startSize = if (startType == Pile.START_SIZE_COMMON) customGame.getStartSize(index, 0) else 0
        startLastCard = customGame.getStartLastCard(index)
        startCondition = customGame.getStartCondition(game, index) ?: CardOrder()
        // Custom groups never have close regions.
        closeRegion = arrayOf()
        // Same rule as the stream constructor: an open state is asked for only when cards are
        // dealt at start.
        startOpen =
            if ((startType > 0) || (startSize > 0)) customGame.getStartOpenState(index) else 0
        openCondition = customGame.getOpenCondition(game, index, redealCondition)
        finishCondition = customGame.getFinishCondition(game, index, redealCondition)
        portraitLayout = customGame.getPortraitLayout(index)
        landscapeLayout = customGame.getLandscapeLayout(index)
        visible = customGame.getVisibleType(index)
        // Piles are built after all group fields are set, because each Pile receives this group.
        piles = Array(pileCount) { Pile(it, this, customGame) }
        label = customGame.getLabel(index)
    }

    /**
     * Packs the column count into the high 16 bits and the row count into the low 16 bits.
     * Example: 7 piles in one row with no offsets gives lineSize 7 and lineCount 1, so the result
     * is (7 shl 16) + 1.
     */
    fun getGrid(landscape: Boolean): Int {
        val layout =
            if (landscape) landscapeLayout else portraitLayout
        // A lineSize of zero or less puts all piles in one line.
        val lineSize = if (layout.lineSize <= 0) piles.size else layout.lineSize
        // lineSize is 0 only when the group has no piles; the line count is then 1.
        val lineCount = if (lineSize == 0) 1 else (piles.size + lineSize - 1) / lineSize
        return (getGridColumn(layout, lineSize, lineCount) shl 16) + getGridRow(
            layout,
            lineSize,
            lineCount
        )
    }

    /**
     * A left edge measured from the right, or a right edge measured from the left, fixes the
     * column count directly as pos + 1. Otherwise the piles' own span is widened by the edge
     * offsets.
     */
    private fun getGridColumn(layout: CardsLayout, lineSize: Int, lineCount: Int): Int {
        if (layout.left.type == Coordinate.FROM_RIGHT) return layout.left.pos + 1
        if (layout.right.type == Coordinate.FROM_LEFT) return layout.right.pos + 1

        // In column layout, lines are columns, so the horizontal span is the number of lines.
        var gridSize = if (layout.isColumnLayout) lineCount else lineSize
        when (layout.left.type) {
            Coordinate.FROM_LEFT -> gridSize += layout.left.pos

            // A centered left edge at a negative offset needs twice that many cells to stay
            // symmetric. For example, pos -3 requires at least 6 columns.
            Coordinate.FROM_CENTER -> if (layout.left.pos < 0) gridSize = max(gridSize, -layout.left.pos * 2)

            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> if (layout.left.pos < 0) gridSize = max(
                gridSize,
                (-layout.left.pos + 1) * 2
            )
        }

        return when (layout.right.type) {
            Coordinate.FROM_RIGHT -> gridSize + layout.right.pos

            Coordinate.FROM_CENTER -> if (layout.right.pos > 0) max(
                gridSize,
                layout.right.pos * 2
            ) else gridSize

            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> if (layout.right.pos < 0) max(
                gridSize,
                (layout.right.pos + 1) * 2
            ) else gridSize

            else -> gridSize
        }
    }

    /**
     * Works like getGridColumn on the vertical axis. In column layout, lineSize is the vertical
     * span.
     */
    private fun getGridRow(layout: CardsLayout, lineSize: Int, lineCount: Int): Int {
        if (layout.top.type == Coordinate.FROM_BOTTOM) return layout.top.pos + 1
        if (layout.bottom.type == Coordinate.FROM_TOP) return layout.bottom.pos + 1

        var gridSize = if (layout.isColumnLayout) lineSize else lineCount
        when (layout.top.type) {
            Coordinate.FROM_TOP -> gridSize += layout.top.pos

            Coordinate.FROM_CENTER -> if (layout.top.pos < 0) gridSize = max(gridSize, -layout.top.pos * 2)

            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> if (layout.top.pos < 0) gridSize = max(gridSize, (-layout.top.pos + 1) * 2)
        }

        return when (layout.bottom.type) {
            Coordinate.FROM_BOTTOM -> gridSize + layout.bottom.pos

            Coordinate.FROM_CENTER -> if (layout.bottom.pos > 0) max(
                gridSize,
                layout.bottom.pos * 2
            ) else gridSize

            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> if (layout.bottom.pos < 0) max(
                gridSize,
                (layout.bottom.pos + 1) * 2
            ) else gridSize

            else -> gridSize
        }
    }


    /**
     * The group is usable unless redeal is on, the group is limited to certain rounds, and the
     * current round's bit is clear. Example: redealUsed 0b101 with redealCurrent 1 makes it
     * unusable.
     */
    val isEnableUse: Boolean
        get() = !(game.isEnableRedeal && isRedealUsed && ((redealUsed and (1 shl game.redealCurrent)) == 0))

    /**
     * Does nothing unless the group was configured with fixed cards.
     */
    fun setFixedCard() {
        if (isFixedCard) for (pile in piles) pile.setFixedCard()
    }

    /**
     * Turns the group's layout into a pixel rectangle and splits it into one cell per pile. Each
     * pile then gets its bounds set and its own correct called. Full lines are placed first, then
     * the last line, which may be short.
     */
    fun correct(yCenter: Int, halfCardHeight: Int) {
        // Layout needs card metrics, so without card data or piles nothing is moved.
        val cardData: CardData = game.cardData ?: return
        if (piles.size == 0) return

        val layout = this.layout
        val screen = game.screen
        val width = screen.width()
        val height = screen.height()

        bounds.top = layout.top.getTop(screen.top, height, cardData, game.additionOffset, yCenter, halfCardHeight)
        // Each edge is clamped to the screen separately, so the rectangle never extends past the
        // screen.
        if (bounds.top < screen.top) bounds.top = screen.top

        bounds.left = layout.left.getLeft(screen.left, width, cardData, game.additionOffset)
        if (bounds.left < screen.left) bounds.left = screen.left

        bounds.bottom = layout.bottom.getBottom(screen.top, height, cardData, game.additionOffset, yCenter, halfCardHeight)
        if (bounds.bottom > screen.bottom) bounds.bottom = screen.bottom

        bounds.right = layout.right.getRight(screen.left, width, cardData, game.additionOffset)
        if (bounds.right > screen.right) bounds.right = screen.right

        // Mirrors horizontally around the screen. With a screen of 0..1000 and bounds of 100..300,
        // the new bounds are 700..900.
        if (game.isMirrorLayout) {
            val left = screen.left + (screen.right - bounds.right)
            val right = screen.left + (screen.right - bounds.left)
            bounds.left = left
            bounds.right = right
        }

        val templateWidth = bounds.width()
        val templateHeight = bounds.height()

        // Example: 10 piles with lineSize 4 give lineCount 3 and optimalIndex 2, so there are two
        // full lines of 4 and a last line of 2.
        var lineSize = if (layout.lineSize <= 0) piles.size else layout.lineSize
        val lineCount = (piles.size + lineSize - 1) / lineSize

        // number of piles in the last, incomplete line
        val optimalIndex = (piles.size % lineSize)

        // Column layout: each line is a column stepped along x, and piles stack downwards inside
        // it.
        if (layout.isColumnLayout) {
            var cardWidth = templateWidth / lineCount
            var cardHeight = templateHeight / lineSize
            // Half of the height left over by integer division, used to center the stack
            // vertically.
            val y = templateHeight % lineSize / 2

            var x: Int
            val dx: Int
            if (game.isMirrorLayout) {
                // When mirrored, columns start at the rightmost slot and step left.
                x = bounds.left + (lineCount - 1) * cardWidth
                dx = -cardWidth
            }
            else {
                dx = cardWidth
                x = bounds.left
            }

            var index = 0
            // This loop covers every column except the last, which is placed below so it can use a
            // different size.
            for (column in 1..<lineCount) {
                var yOffset = bounds.top + y
                for (i in 0..<lineSize) {
                    if (index >= piles.size) break
                    piles[index].bounds.set(x, yOffset, x + cardWidth, yOffset + cardHeight)
                    piles[index].correct()
                    yOffset += cardHeight
                    index++
                }
                x += dx
            }

            // A short last column keeps the common size unless isOptimalLineSize is set. With that
            // flag, its cards take the remaining width and share the full height.
            if (optimalIndex > 0) {
                if (layout.isOptimalLineSize) {
                    cardWidth = templateWidth - cardWidth * (lineCount - 1)
                    cardHeight = (templateHeight - y) / optimalIndex
                }
                lineSize = optimalIndex
            }

            var yOffset = bounds.top + y
            for (i in 0..<lineSize) {
                if (index >= piles.size) break

                piles[index].bounds.set(x, yOffset, x + cardWidth, yOffset + cardHeight)
                piles[index].correct()
                yOffset += cardHeight
                index++
            }
        } else {
            // Row layout: each line is a row stepped down in y, and piles run across it. Spare
            // width from the division is split to center the row.
            var cardWidth = templateWidth / lineSize
            var cardHeight = templateHeight / lineCount
            val x = templateWidth % lineSize / 2

            var y = bounds.top
            var dx: Int
            var nextX: Int

            if (game.isMirrorLayout) {
                nextX = bounds.left + x + (lineSize - 1) * cardWidth
                dx = -cardWidth
            }
            else {
                nextX = bounds.left + x
                dx = cardWidth
            }

            var index = 0
            // Places all rows but the last; mirrored rows fill from right to left.
            for (line in 1..<lineCount) {
                var xOffset = nextX
                for (i in 0..<lineSize) {
                    if (index >= piles.size) break

                    piles[index].bounds.set(xOffset, y, xOffset + cardWidth, y + cardHeight)
                    piles[index].correct()
                    xOffset += dx
                    ++index
                }

                y += cardHeight
            }

            // A short last row is stretched to the full width when isOptimalLineSize is set. It
            // always runs left to right, even in a mirrored layout.
            if (optimalIndex > 0 && layout.isOptimalLineSize) {
                cardWidth = (templateWidth - x) / optimalIndex
                cardHeight = templateHeight - cardHeight * (lineCount - 1)

                nextX = bounds.left + x
                dx = cardWidth
            }

            // Places the last row. The break stops at the last pile when the row is short and was
            // not stretched.
            for (i in 0..<lineSize) {
                if (index >= piles.size) break

                piles[index].bounds.set(nextX, y, nextX + cardWidth, y + cardHeight)
                piles[index].correct()
                nextX += dx
                ++index
            }
        }
    }

    /**
     * Tries autoplay into empty piles only, passing true as the last argument. It returns true at
     * the first pile that makes a move.
     */
    fun autoplayToEmpty(moves: MoveMemory, autoplayAction: GameAction?, isNewMove: Boolean): Boolean {
        for (pile in piles) {
            if (pile.size == 0 && pile.autoplay(
                    moves,
                    !game.isUseCardLock, autoplayAction, isNewMove, true
                )
            ) return true
        }

        return false
    }

    /**
     * Returns true at the first pile that autoplays, so one call makes at most one group-level
     * move.
     */
    fun autoplay(moves: MoveMemory, autoplayAction: GameAction?, isNewMove: Boolean): Boolean {
        var autosize = Int.MAX_VALUE

        // only the shortest piles of the group (plus one card for type 2) take part
        if (game.autoplayType < Game.AUTOPLAY_ALL) {
            // Example: pile sizes 3, 1 and 4 give autosize 1, or 2 under AUTOPLAY_TWO, so only
            // those piles are tried.
            for (pile in piles) if (pile.size < autosize) autosize = pile.size

            if (game.autoplayType == Game.AUTOPLAY_TWO) autosize++
        }

        // With AUTOPLAY_ALL, autosize stays Int.MAX_VALUE and every pile is tried.
        for (pile in piles) {
            if (pile.size <= autosize && pile.autoplay(
                    moves, !game.isUseCardLock, autoplayAction, isNewMove, false
                )
            ) return true
        }

        return false
    }
}
