/*
 * Models one solitaire pile: it holds cards as a CardList, places them on screen, deals its
 * starting cards and decides which moves into and out of it the rules of its PileGroup allow.
 * Per-pile settings (fixed card, start size, closed regions) come from a CustomGame or a BitStack,
 * or else from the group. correct places cards inside bounds under cardsSync, and draw, isBelong
 * and getOverlapping read those places back. Dealing runs by calling dealStep until it returns
 * false, after which the deal flag stays set until reset. Move checks compare suit and rank bit
 * masks: getAddCardMasks gives the cards that may come next, isEnableAdd and isEnableRemove filter
 * moves, and AutoplayData keeps the best-scoring autoplay source.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas
import android.graphics.Rect
import com.telsafen.android.cards.CardData
import com.telsafen.android.custom.CustomGame
import java.util.Vector
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class Pile : CardList {

    /**
     * Set by the layout code when some cards are hidden or squeezed below their normal step;
     * correct clears it before each layout.
     */
    var isExpandable = false
    var shuffleSize = 0
    var isShuffleOpen = BooleanArray(0)

    val group: PileGroup
    val number: Int

    /**
     * Number of cards the size-based start types deal here; it is taken per pile only for
     * START_SIZE_INDIVIDUAL, otherwise from the group.
     */
    private val startSize: Int
    /**
     * Ranges of card positions dealt face down when startOpen uses close regions; isDealCardOpen
     * reads them.
     */
    private val closeRegion: Array<CloseRegion>

    /**
     * Once true, dealStep does nothing; only reset clears it again.
     */
    private var dealCompleteFlag = false
    /**
     * xPos and yPos are the origin of the first card; they also place the empty placeholder and
     * serve hit tests and distances for an empty pile.
     */
    private var xPos = 0
    private var yPos = 0
    /**
     * Suit and rank that setFixedCard pulls out of the pack; both are 0 when the group has no
     * fixed card.
     */
    private var fixedSuit: Int
    private var fixedRank: Int
    /**
     * Mask for the empty-pile placeholder; 0 means draw draws nothing. correctEmptyCard recomputes
     * it.
     */
    private var emptyCard = 0

    val bounds = Rect()
    /**
     * Layout first sets this to the rectangle of one card at the start position, even for an empty
     * pile, and then passes it to getBounds once the cards are placed.
     */
    val cardBounds = Rect()
    private val autoplayData = AutoplayData()

    val label: String
        get() = "${group.label}$number"

    val game: Game
        get() = group.game

    val isFoundation: Boolean
        get() = group.isFoundation

    constructor(number: Int, group: PileGroup, customGame: CustomGame) : super() {
        this.group = group
        this.number = number

        if (group.isFixedCard) {
            fixedSuit = customGame.getFixedSuit(group.index, number)
            fixedRank = customGame.getFixedRank(group.index, number)
        } else {
            fixedRank = 0
            fixedSuit = fixedRank
        }

        startSize = if (group.startType == START_SIZE_INDIVIDUAL) {
            customGame.getStartSize(group.index, number)
        } else {
            group.startSize
        }

        closeRegion = if (group.startOpen == START_INDIVIDUAL_CLOSE_REGIONS) {
            customGame.getCloseRegion(group.index, number)
        } else {
            group.closeRegion
        }
    }

    /**
     * Reads the same settings from a BitStack in a fixed order (suit in 2 bits, rank in 4, then
     * start size, then close regions), each only when the group flags ask for it, so whatever
     * wrote the stack must use the same order and conditions.
     */
    constructor(number: Int, group: PileGroup, stack: BitStack) : super() {
        this.group = group
        this.number = number
        if (group.isFixedCard) {
            fixedSuit = stack.readInt(2)
            fixedRank = stack.readInt(4)
        } else {
            fixedRank = 0
            fixedSuit = fixedRank
        }
        startSize = if (group.startType == START_SIZE_INDIVIDUAL) {
            stack.readIntF(4, 13)
        } else {
            group.startSize
        }
        closeRegion = if (group.startOpen == START_INDIVIDUAL_CLOSE_REGIONS) {
            CloseRegion.load(stack)
        } else {
            group.closeRegion
        }
    }

    /**
     * Returns before touching isExpandable when bounds has no area or no CardData exists, so the
     * old positions stay. Placement runs under cardsSync, so draw and hit tests that take the same
     * lock never see half-updated positions.
     */
    fun correct() {
        if (bounds.width() <= 0 || bounds.height() <= 0) return

        val data = game.cardData ?: return

        isExpandable = false

        synchronized(cardsSync) {
            when (group.layout.layout) {
                CardsLayout.TOP_DOWN, CardsLayout.BOTTOM_UP -> verticalCorrect(data)
                else -> horizontalCorrect(data)
            }

            getBounds(cardBounds, data)
        }
    }

    /**
     * Stacks every card on the origin; all but the last get INVISIBLE_CARD and the last gets
     * nextOffset 0, so only the top card shows. isExpandable is set only when something is hidden,
     * that is with more than one card.
     */
    private fun correctVisibleOnlyLast() {
        val size = size
        if (size > 0) {
            if (size > 1) {
                for (card in this) {
                    card.xPos = xPos
                    card.yPos = yPos
                    card.nextOffset = Card.INVISIBLE_CARD
                }
                isExpandable = true
            }
            lastCard?.let {
                it.xPos = xPos
                it.yPos = yPos
                it.nextOffset = 0
            }
        }
    }

    /**
     * Shows the last count cards at steps of xOff or yOff and stacks the older ones invisibly at
     * the origin. rest is the leftover space; rest - 1 pixels shift the visible run. Example:
     * width 300, card 100, offset 30 give freeSpace 200, count 7, rest 20; with 10 cards, cards 0
     * to 2 sit at xPos, the run starts at xPos + 19 and the last card lands at xPos + 199, its
     * edge at xPos + 299.
     */
    private fun correctVisibleOptimal(xOff: Int, yOff: Int, offset: Int, count: Int, rest: Int) {
        var x: Int = xPos
        var y: Int = yPos

        val size = size
        val firstVisible = max(size - count, 0)

        for (card in get(0..<firstVisible)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = Card.INVISIBLE_CARD
            isExpandable = true
        }

        if (rest > 0 && firstVisible > 0) {
            run lastHidden@{
                val restOffset = rest - 1
                // With rest 1 the shift would be 0, so the last hidden card keeps INVISIBLE_CARD
                // and nothing moves.
                if (restOffset <= 0) return@lastHidden

                get(firstVisible - 1)?.nextOffset = offset

                // Only the sign of the step is used here; the shift is always restOffset pixels in
                // the direction the cards run.
                if (xOff > 0)
                    x += restOffset
                else if (xOff < 0)
                    x -= restOffset

                if (yOff > 0)
                    y += restOffset
                else if (yOff < 0)
                    y -= restOffset
            }
        }

        for (card in get(firstVisible..<size - 1)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = offset

            x += xOff
            y += yOff
        }

        lastCard?.let {
            it.xPos = x
            it.yPos = y
            it.nextOffset = 0
        }
    }

    /**
     * Places cards along x inside bounds. The step is the CardData x offset, or the full card
     * width when any card may be removed, so each card shows whole and nextOffset is 0. Closed
     * cards at the start take a third of the step, and when the row does not fit, steps shrink to
     * fit the width.
     */
    private fun horizontalCorrect(data: CardData) {
        val layout = group.layout
        val isAnyCardRemovable = group.removeType == REMOVE_ANY_ONE
        var xOff: Int
        val cardWidth = data.width
        val cardHeight = data.height
        var offset = if (isAnyCardRemovable) cardWidth else data.xOffset
        offset = max(1, offset)
        var nextOffset: Int
        val mirrorLayout = game.isMirrorLayout

        // Mirror layout swaps the two horizontal directions; any other layout value returns and
        // leaves all positions as they were.
        val layoutVariant = when (layout.layout) {
            CardsLayout.LEFT_TO_RIGHT -> if (mirrorLayout) CardsLayout.RIGHT_TO_LEFT else CardsLayout.LEFT_TO_RIGHT
            CardsLayout.RIGHT_TO_LEFT -> if (mirrorLayout) CardsLayout.LEFT_TO_RIGHT else CardsLayout.RIGHT_TO_LEFT
            else -> return
        }

        when (layoutVariant) {
            CardsLayout.LEFT_TO_RIGHT -> {
                xPos = bounds.left
                xOff = offset
                nextOffset = Card.NEXT_RIGHT
            }
            CardsLayout.RIGHT_TO_LEFT -> {
                // Right to left starts at the right edge, so the first card touches bounds.right
                // and the steps are negative.
                xPos = bounds.right - cardWidth
                xOff = -offset
                nextOffset = Card.NEXT_LEFT
            }
            else -> return
        }

        if (isAnyCardRemovable)
            nextOffset = 0

        val yAlign = when (layout.align) {
            CardsLayout.ALIGN_BOTTOM -> bounds.bottom - cardHeight

            CardsLayout.ALIGN_CENTER -> bounds.top + (bounds.height() - cardHeight) / 2

            else -> bounds.top
        }

        yPos = yAlign
        cardBounds.set(xPos, yAlign, xPos + cardWidth, yAlign + cardHeight)

        val size = size
        // An empty pile still gets xPos, yPos and cardBounds above, which the placeholder and hit
        // tests use.
        if (size == 0) return

        if (size == 1) {
            firstCard?.let {
                it.xPos = xPos
                it.yPos = yPos
                it.nextOffset = 0
            }
            return
        }

        when (group.visible) {
            VISIBLE_ONLY_LAST -> {
                correctVisibleOnlyLast()
                return
            }

            // freeSpace is the space left after one card; 1 + freeSpace / offset cards fit.
            VISIBLE_OPTIMAL -> {
                val freeSpace = bounds.width() - cardWidth
                correctVisibleOptimal(xOff, 0, nextOffset, 1 + freeSpace / offset, freeSpace % offset)
                return
            }
        }

        var x: Int = xPos
        val y: Int = yPos

        // number of closed cards at the start of the pile
        var firstOpen = 0

        // Closed cards are counted only for VISIBLE_ALL and when closing is not region-based. If
        // every card is closed, firstOpen drops by one so the last card is laid like an open card.
        if (
            group.startOpen < START_COMMON_CLOSE_REGIONS &&
            group.visible == VISIBLE_ALL &&
            size > 1
        ) {
            for (card in this) {
                if (card.isOpened) break
                firstOpen++
            }
            if (firstOpen == size) firstOpen--
        }

        // When everything fits, closed cards step a third of xOff, keeping its sign, and the rest
        // step the full xOff.
        var hiddenOffset: Int = xOff / 3
        val hiddenWidth = firstOpen * offset / 3
        val visibleCount = size - firstOpen - 1

        // Example: width 300, card 100, offset 30, 10 cards with 3 closed: 30 + 6 * 30 + 100 = 310
        // exceeds 300, so hiddenOffset becomes 10 and xOff (300 - 100 - 30) / 6 = 28. Had xOff
        // dropped below hiddenOffset, every gap would be set to the same even step.
        if (hiddenWidth + visibleCount * offset + cardWidth > bounds.width()) {
            hiddenOffset = offset / 3
            if (firstOpen > 0 && firstOpen < size - 1) {
                xOff = (bounds.width() - cardWidth - hiddenWidth) / visibleCount
                if (xOff < hiddenOffset) {
                    hiddenOffset = (bounds.width() - cardWidth) / (size - 1)
                    xOff = hiddenOffset
                }
            } else {
                // With no closed prefix, or with only the last card open, the cards spread evenly:
                // 10 cards of width 100 over 300 step 200 / 9 = 22, and isExpandable marks the
                // squeeze.
                xOff = (bounds.width() - cardWidth) / (size - 1)
                isExpandable = true
            }
            // The squeezed steps above are computed as positive sizes, so they are negated here
            // for the leftward direction.
            if (layoutVariant == CardsLayout.RIGHT_TO_LEFT) {
                hiddenOffset = -hiddenOffset
                xOff = -xOff
            }
        }

        for (card in get(0..<firstOpen)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = nextOffset
            x += hiddenOffset
        }

        for (card in get(firstOpen..<size - 1)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = nextOffset
            x += xOff
        }

        // The top card is placed after the loop so that its nextOffset is 0 whatever the step.
        lastCard?.let {
            it.xPos = x
            it.yPos = y
            it.nextOffset = 0
        }
    }

    /**
     * Vertical counterpart of horizontalCorrect with the CardData y offset and heights. Cards run
     * down from bounds.top or up from bounds.bottom, and mirror layout swaps left and right
     * alignment instead of the direction; ALIGN_CENTER ignores mirroring.
     */
    private fun verticalCorrect(data: CardData) {
        val layout = group.layout
        val isAnyCardRemovable = group.removeType == REMOVE_ANY_ONE
        val cardWidth = data.width
        val cardHeight = data.height
        var yOff: Int
        val offset = max(1, if (isAnyCardRemovable) cardHeight else data.yOffset)
        var nextOffset: Int
        val mirrorLayout = game.isMirrorLayout

        when (layout.layout) {
            CardsLayout.TOP_DOWN -> {
                yPos = bounds.top
                yOff = offset
                nextOffset = Card.NEXT_DOWN
            }
            CardsLayout.BOTTOM_UP -> {
                yPos = bounds.bottom - cardHeight
                yOff = -offset
                nextOffset = Card.NEXT_UP
            }
            else -> return
        }

        if (isAnyCardRemovable)
            nextOffset = 0

        val xAlign = when (layout.align) {
            CardsLayout.ALIGN_RIGHT -> if (mirrorLayout) bounds.left else bounds.right - cardWidth

            CardsLayout.ALIGN_CENTER -> bounds.left + (bounds.width() - cardWidth) / 2

            else -> if (mirrorLayout) bounds.right - cardWidth else bounds.left
        }

        xPos = xAlign
        cardBounds.set(xAlign, yPos, cardWidth + xAlign, yPos + cardHeight)

        val size = size
        if (size == 0) return

        if (size == 1) {
            firstCard?.let {
                it.xPos = xPos
                it.yPos = yPos
                it.nextOffset = 0
            }
            return
        }

        when (group.visible) {
            VISIBLE_ONLY_LAST -> {
                correctVisibleOnlyLast()
                return
            }

            VISIBLE_OPTIMAL -> {
                val freeSpace = bounds.height() - cardHeight
                correctVisibleOptimal(0, yOff, nextOffset, 1 + freeSpace / offset, freeSpace % offset)
                return
            }
        }

        val x: Int = xPos
        var y: Int = yPos

        // number of closed cards at the start of the pile
        var firstOpen = 0

        if (
            group.startOpen < START_COMMON_CLOSE_REGIONS &&
            group.visible == VISIBLE_ALL &&
            size > 1
        ) {
            for (card in this) {
                if (card.isOpened) break
                firstOpen++
            }
            if (firstOpen == size) firstOpen--
        }

        var hiddenOffset: Int = yOff / 3
        val hiddenHeight = firstOpen * offset / 3
        val visibleCount = size - firstOpen - 1

        // The same fitting rule as horizontalCorrect, with heights in place of widths.
        if (hiddenHeight + visibleCount * offset + cardHeight > bounds.height()) {
            hiddenOffset = offset / 3
            if (firstOpen > 0 && firstOpen < size - 1) {
                yOff = (bounds.height() - data.height - hiddenHeight) / visibleCount
                if (yOff < hiddenOffset) {
                    hiddenOffset = (bounds.height() - cardHeight) / (size - 1)
                    yOff = hiddenOffset
                }
            } else {
                yOff = (bounds.height() - cardHeight) / (size - 1)
                isExpandable = true
            }
            // The steps are positive here and are negated for bottom-up piles.
            if (layout.layout == CardsLayout.BOTTOM_UP) {
                hiddenOffset = -hiddenOffset
                yOff = -yOff
            }
        }

        for (card in get(0..<firstOpen)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = nextOffset
            y += hiddenOffset
        }

        for (card in get(firstOpen..<size - 1)) {
            card.xPos = x
            card.yPos = y
            card.nextOffset = nextOffset
            y += yOff
        }

        lastCard?.let {
            it.xPos = x
            it.yPos = y
            it.nextOffset = 0
        }
    }

    /**
     * Empties the pile and re-arms dealing. The placeholder mask becomes every card when the group
     * has addEmptyCard set, else 0, until correctEmptyCard recomputes it.
     */
    fun reset() {
        clear()

        emptyCard = if (group.addEmptyCard == 0) 0 else Card.SUIT_RANK_MASK
        dealCompleteFlag = false
    }

    /**
     * Moves the fixed card out of the pack if it is still there, then ends the deal when a
     * size-based start is already full, for example with a start size of 1.
     */
    fun setFixedCard() {
        val card = game.pack.removeCardBy(fixedRank, fixedSuit)
        if (card != null) append(card)

        if (group.startType < START_SIZE_CONDITION && size >= startSize) {
            dealCompleteFlag = true
        }
    }

    /**
     * Whether the next dealt card goes face up, judged by size before the card is added, which is
     * the position it will take. With START_ALL_CLOSE_EXCEPT_LAST only position startSize - 1 is
     * open. A region with first 2 and length 3 closes positions 2, 3 and 4. Any other startOpen
     * value deals face up.
     */
    private val isDealCardOpen: Boolean
        get() {
            val size = size

            when (group.startOpen) {
                START_ALL_OPEN ->
                    return true

                START_ALL_CLOSE_EXCEPT_LAST ->
                    return size == startSize - 1

                START_ALL_CLOSE ->
                    return false

                START_COMMON_CLOSE_REGIONS,
                START_INDIVIDUAL_CLOSE_REGIONS ->
                    closeRegion.forEach {
                        if (it.first <= size && size < it.first + it.length)
                            return false
                    }
            }

            return true
        }

    /**
     * Ends the deal. If it stopped early, for example because the pack ran out, the top card is
     * still turned up for START_ALL_CLOSE_EXCEPT_LAST, and a redraw is requested.
     */
    private fun dealFinish() {
        lastCard?.let {
            if (!it.isOpened && group.startOpen == START_ALL_CLOSE_EXCEPT_LAST) {
                it.isOpened = true
                game.needRedraw()
            }
        }

        dealCompleteFlag = true
    }

    /**
     * This getter also sets the flag when the group is unused or a size-based start is full, so
     * later dealStep calls return false at once.
     */
    val isDealComplete: Boolean
        get() {
            if (
                !dealCompleteFlag && (!group.isEnableUse || group.startType < START_SIZE_CONDITION && size >= startSize)
            ) {
                dealCompleteFlag = true
            }

            return dealCompleteFlag
        }

    /**
     * Deals at most one card per call. True means a card was moved or a move was started through
     * dealAction; false means nothing moved. Without dealAction the card moves at once; with it,
     * game.moveCardFromPack does the move.
     */
    fun dealStep(dealAction: GameAction?): Boolean {
        if (dealCompleteFlag)
            return false

        if (!group.isEnableUse) {
            dealCompleteFlag = true
            return false
        }

        val pack = game.pack
        val open = isDealCardOpen

        when (group.startType) {
            START_SIZE_COMMON,
            START_SIZE_INDIVIDUAL -> {
                // Deals while the pile is below startSize and the pack has cards; reaching
                // startSize after a direct move finishes the deal in the same call.
                if (size < startSize && pack.size != 0) {
                    if (dealAction == null) {
                        pack.moveLastTo(this)?.let {
                            it.isOpened = open
                        }
                    } else if (game.moveCardFromPack(this, open, dealAction)) {
                        // After a move through an action the call returns at once; the next call
                        // finds the pile full or the pack empty and reaches dealFinish through the
                        // else branch.
                        return true
                    }

                    if (size >= startSize) {
                        dealFinish()
                    }
                } else {
                    dealFinish()
                }
            }

            // Deals cards until the pack's top card matches one of the masks startCondition gives.
            // startLastCard then decides what happens: END puts the match at the end and stops,
            // START inserts it at position 0 and stops, and PACK stops without taking it unless
            // the pile is still empty.
            START_SIZE_CONDITION -> {
                val pileCard = pack.lastCard ?: run {
                    dealFinish()
                    return false
                }

                val variants = group.startCondition.getNextCard(intArrayOf(0))
                val lastMask = pileCard.mask

                for (mask in variants) {
                    // A variant matches when it contains every bit of the card's mask.
                    if (mask and lastMask == lastMask) {
                        when (group.startLastCard) {
                            START_LAST_CARD_TO_PILE_END -> {
                                // The break leaves the loop, and the code below still deals this
                                // card to the end of the pile.
                                dealCompleteFlag = true
                                break
                            }

                            START_LAST_CARD_TO_PILE_START -> {
                                dealCompleteFlag = true
                                if (dealAction == null) {
                                    pack.moveLastTo(this, 0)?.let {
                                        it.isOpened = open
                                    }
                                } else if (!game.moveCardFromPack(this, open, dealAction)) {
                                    // If the move through the action fails, the next variant is
                                    // tried with the deal flag already set.
                                    continue
                                }
                                return true
                            }

                            START_LAST_CARD_TO_PACK -> {
                                // For an empty pile nothing happens here, so the loop goes on and
                                // the matching card is dealt below anyway.
                                if (size > 0) {
                                    dealFinish()
                                    return false
                                }
                            }
                        }
                    }
                }

                if (dealAction != null) {
                    return game.moveCardFromPack(this, open, dealAction)
                }

                pack.moveLastTo(this)?.let {
                    it.isOpened = open
                    return true
                }
            }
        }

        return false
    }

    /**
     * Recomputes the placeholder mask and reports whether it changed, so the caller knows if a
     * redraw is needed.
     */
    fun correctEmptyCard(): Boolean {
        val emptyCard = emptyCard

        this.emptyCard = getEmptyAddCardMask()

        return emptyCard != this.emptyCard
    }

    /**
     * For an empty pile this only refreshes the placeholder. Otherwise the top card is turned up
     * when openCondition accepts it, and the turn is recorded in memory when one is given; true
     * means something changed.
     */
    fun openLastCard(memory: MoveMemory?): Boolean {
        val card = lastCard
        if (card == null) {
            return correctEmptyCard()
        } else if (
            !card.isOpened &&
            group.openCondition.check(card.mask, number, null, false)
        ) {
            card.isOpened = true
            memory?.addOpenCard(this)
            return true
        }
        return false
    }

    /**
     * With no visible card, draws a placeholder for emptyCard. A rank is passed only when the rank
     * bits are one single bit that the pack has: 1 shl 3 gives rank 3, while several bits or a
     * missing one leave rank at -1.
     */
    override fun draw(canvas: Canvas, data: CardData) {
        if (hasVisibleCard) {
            super.draw(canvas, data)
        } else {
            val mask = emptyCard and Card.RANK_MASK
            if (mask == 0) return

            val availableCards = game.pack.availableCards
            var emptyRank = 1
            var rank = -1
            for (index in 0..< 14) {
                if (mask == emptyRank && availableCards and emptyRank != 0) {
                    rank = index
                    break
                }
                emptyRank = emptyRank shl 1
            }

            data.drawEmpty(canvas, xPos, yPos, rank)
        }
    }

    /**
     * number is the index of the first card to lift and count the length of the run. The checks
     * run in order: bounds, group use, the REMOVE_DISABLE case, face-up cards, removeCondition,
     * then the removeType rule.
     */
    fun isEnableRemove(number: Int, count: Int): Boolean {
        if (size == 0){
            return false
        }

        if (size < count || number < 0 || number >= size) {
            return false
        }

        if (!group.isEnableUse) {
            return false
        }

        // REMOVE_DISABLE still allows taking from a foundation when the FOUNDATION_ENABLE_REMOVE
        // customization is on, and then no further check applies.
        if (group.removeType == REMOVE_DISABLE) {
            return group.isFoundation &&
                game.customization and Customization.FOUNDATION_ENABLE_REMOVE.mask != 0
        }

        // Every card of the run must be face up.
        for (i in 0..< count) {
            val card = get(number + i)
            if (card != null && !card.isOpened) {
                return false
            }
        }

        val card = get(number) ?: return false

        // With isDisableEmptyFirstPile, a move that would empty pile number 0 is refused.
        if (
            group.removeCondition.check(card.mask, this.number, group, false) &&
            (!group.isDisableEmptyFirstPile || this.number != 0 || size != count)
        ) {
            when(group.removeType) {
                REMOVE_LAST_ONLY ->
                    if (count == 1 && number == size - 1) {
                        return true
                    }

                REMOVE_ANY_ONE -> return count == 1

                // A run must reach the top card and follow the removeSeries order;
                // REMOVE_SERIES_ONLY also needs exactly removeSeriesSize cards.
                REMOVE_ONE_OR_SERIES ->
                    return number + count == size &&
                        group.removeSeries.checkOrder(this, number, count, true)

                REMOVE_SERIES_ONLY ->
                    return group.removeSeriesSize == count &&
                        number + count == size &&
                        group.removeSeries.checkOrder(this, number, count, true)

                else -> return true
            }
        }

        return false
    }

    /**
     * Whether the group allows single cards to be taken at all, whatever the pile now holds.
     */
    fun isEnableRemoveByOne(): Boolean {
        return when (group.removeType) {
            REMOVE_ANY_ONE,
            REMOVE_ONE_OR_SERIES,
            REMOVE_LAST_ONLY -> true

            REMOVE_DISABLE ->
                group.isFoundation &&
                    game.customization and Customization.FOUNDATION_ENABLE_REMOVE.mask != 0

            else -> false
        }
    }

    fun isEnableType1Remove(): Boolean {
        return size > 0 && group.removeCondition.check(0, number, null, false)
    }

    /**
     * Checks whether count cards from index number of fromPile may be placed here. In order: this
     * pile is usable and not the source, the size limit holds, the lead card passes addCondition
     * (and addEmptyCondition for an empty pile), the addType series rules hold, and the lead card
     * matches a mask from getAddCardMasks.
     */
    fun isEnableAdd(
        fromPile: Pile,
        number: Int,
        count: Int
    ): Boolean {
        if (fromPile == this || !group.isEnableUse || group.addType == ADD_DISABLE) {
            return false
        }

        // maxSize is the lower of the group limit and the limit addCondition gives for this pile.
        if (count < 1 || number < 0 || size + count > maxSize) {
            return false
        }

        val card = fromPile.get(number) ?: return false

        if (
            !group.addCondition.check(card.mask, this.number, fromPile.group, false) ||
            (size == 0 && !group.addEmptyCondition.check(card.mask, this.number, fromPile.group, false))
        ) {
            return false
        }

        when (group.addType) {
            ADD_ONE_ONLY ->
                if (count != 1) return false

            // checkOrder gets true as its last argument except on foundations when gameType is not
            // 2.
            ADD_ONE_OR_SERIES ->
                if (
                    !group.addSeries.checkOrder(
                        fromPile, number, count,
                        !group.isFoundation || game.gameType == 2
                    )
                ) return false

            ADD_SERIES_ONLY ->
                if (
                    count != group.addSeriesSize ||
                    !group.addSeries.checkOrder(
                        fromPile, number, count,
                        !group.isFoundation || game.gameType == 2
                    )
                ) return false
        }

        // addSeriesType can limit runs of more than one card to empty or to non-empty piles.
        if (count > 1) {
            when (group.addSeriesType) {
                ADD_SERIES_TO_EMPTY_ONLY -> if (size > 0) return false
                ADD_SERIES_TO_NONEMPTY_ONLY -> if (size == 0) return false
            }
        }

        // For a rank 0 lead card the check moves to the first real card of the run, stepped back
        // once with getPrevCard for each card before it, which gives the masks the lead position
        // would need. Example: with two rank 0 cards and a real card at i 2, that card is stepped
        // back twice. A run of only rank 0 cards keeps the mask for all cards.
        if (card.rank == 0) {
            if (group.isFoundation && game.gameType != 2) return false

            var masks = intArrayOf(Card.SUIT_RANK_MASK)
            var i = 1
            while (i < count) {
                val nextCard = fromPile.get(number + i) ?: return false
                if (nextCard.rank == 0) {
                    i++
                    continue
                }
                masks = intArrayOf(nextCard.mask)
                repeat(i) {
                    masks = group.addSeries.getPrevCard(masks)
                }
                break
            }

            return checkCardMasks(masks, getAddCardMasks())
        }

        return checkCardMask(card.mask, getAddCardMasks())
    }

    /**
     * Single-card form of isEnableAdd for a card given directly; groups with ADD_SERIES_ONLY
     * accept it only when the series size is 1. A rank 0 card is tested as the mask for all cards.
     */
    fun isEnableAdd(fromPile: Pile, card: Card): Boolean {
        return fromPile != this && group.isEnableUse &&
            group.addType != ADD_DISABLE &&
            size + 1 <= maxSize &&
            group.addCondition.check(card.mask, number, fromPile.group, false) &&
            (size != 0 || group.addEmptyCondition.check(card.mask, number, fromPile.group, false)) &&
            (group.addType != ADD_SERIES_ONLY || group.addSeriesSize == 1) &&
            if (card.rank != 0) {
                checkCardMask(card.mask, getAddCardMasks())
            }
            else {
                (!group.isFoundation || game.gameType == 2) &&
                checkCardMask(Card.SUIT_RANK_MASK, getAddCardMasks())
            }
    }

    fun isEnableMove(fromPile: Pile, number: Int, count: Int): Boolean =
        fromPile.isEnableRemove(number, count) && isEnableAdd(fromPile, number, count)

    private fun checkCardMasks(cardMasks: IntArray, pileMasks: IntArray): Boolean = cardMasks.any {
        checkCardMask(it, pileMasks)
    }

    /**
     * A pile mask accepts a card mask only when they share at least one suit bit and at least one
     * rank bit.
     */
    private fun checkCardMask(cardMask: Int, pileMasks: IntArray): Boolean = pileMasks.any {
        val mask = it and cardMask
        (mask and Card.SUIT_MASK != 0 && mask and Card.RANK_MASK != 0)
    }

    /**
     * Masks of the cards this pile would take next: the empty-pile mask when empty, else
     * group.add.getNextCard of the top card. Over rank 0 top cards, the last real card is found
     * and getNextCard is applied once more per card above it: with 5 cards, card 2 real and cards
     * 3 and 4 rank 0, it applies to card 2 and then twice more. With no real card the walk starts
     * from the empty mask.
     */
    private fun getAddCardMasks(): IntArray {
        if (group.addType == ADD_DISABLE)
            return intArrayOf()

        val card = lastCard ?: return intArrayOf(getEmptyAddCardMask())

        if (card.rank != 0) {
            return group.add.getNextCard(intArrayOf(card.mask))
        }

        var list = intArrayOf(getEmptyAddCardMask())
        val size = size

        var index = size - 2
        while (index >= 0) {
            val c = get(index)
            if (c != null && c.rank != 0) {
                list = group.add.getNextCard(intArrayOf(c.mask))
                break
            }
            index--
        }

        for (i in index + 1..<size) {
            list = group.add.getNextCard(list)
        }

        return list
    }

    /**
     * Mask of the cards an empty pile takes: the base from addEmptyType, minus each rank that
     * addEmptyCondition rejects, widened to every card by TABLEAU_ANY_CARD_TO_EMPTY on
     * non-foundations unless addEmptyCard's rank bits equal 1, then cut to the cards the pack has.
     */
    private fun getEmptyAddCardMask(): Int {
        var mask = 0

        if (group.addType > ADD_DISABLE) {
            mask = when (group.addEmptyType) {
                ADD_EMPTY_ANY -> Card.SUIT_RANK_MASK

                ADD_EMPTY_FIXED -> group.addEmptyCard

                else -> 0
            }

            // Each rank is tested together with the suit bits of the mask, and a rank that fails
            // is cleared.
            if (group.addEmptyCondition !is ConditionEmpty) {
                var rankBit = 1
                while (rankBit <= Card.RANK_MASK) {
                    if (
                        rankBit and mask != 0 &&
                        !group.addEmptyCondition.check((Card.SUIT_MASK and mask) or rankBit, number, null, false)
                    ) {
                        mask = mask and rankBit.inv()
                    }
                    rankBit = rankBit shl 1
                }
            }

            if (
                game.customization and Customization.TABLEAU_ANY_CARD_TO_EMPTY.mask != 0 &&
                !group.isFoundation && group.addEmptyCard and Card.RANK_MASK != 1
            ) {
                mask = Card.SUIT_RANK_MASK
            }
        }

        return game.pack.availableCards and mask
    }

    /**
     * Tries to make one automatic move into this pile. With isEmptyAutoplay it works only on an
     * empty pile and takes only suit suitOrder[number % size]: pile 5 with four entries uses entry
     * 1. Every non-foundation pile with cards offers runs by its removeType, AutoplayData keeps
     * the best and start carries it out.
     */
    fun autoplay(moves: MoveMemory, isIgnoreLock: Boolean, autoplayAction: GameAction?, isNewMove: Boolean, isEmptyAutoplay: Boolean): Boolean {
        val data = autoplayData
        val game = game
        var suitOrder = -1

        if (isEmptyAutoplay) {
            if (size > 0) return false
            val order = game.pack.suitOrder
            if (order.isEmpty()) return false
            suitOrder = order[number % order.size]
        }

        data.reset(isIgnoreLock)

        if (data.srcPile == null) {
            val piles = game.notFoundations.filter { it.size > 0 }

            piles.forEach { pile ->
                val lastIndex = pile.size - 1
                when (pile.group.removeType) {
                    REMOVE_ANY_ONE -> {
                        for (index in lastIndex downTo 0) {
                            data.setPile(pile, index, 1, suitOrder)
                        }
                    }
                    REMOVE_LAST_ONLY ->
                        data.setPile(pile, lastIndex, 1, suitOrder)

                    // The run length grows from the top card down until setPile refuses one, so
                    // only runs ending at the top card are offered.
                    REMOVE_ONE_OR_SERIES -> {
                        if (group.addType == ADD_ONE_ONLY) {
                            data.setPile(pile,  lastIndex, 1, suitOrder)
                        } else if (group.addType > ADD_ONE_ONLY) {
                            for (c in 1..pile.size) {
                                if (!data.setPile(pile, pile.size - c, c, suitOrder)) break
                            }
                        }
                    }
                    REMOVE_SERIES_ONLY -> {
                        // Offers exactly removeSeriesSize cards from the top when the source holds
                        // that many.
                        val count = pile.size - pile.group.removeSeriesSize

                        if (count >= 0 && group.addType > ADD_ONE_ONLY) {
                            data.setPile(pile, count, pile.group.removeSeriesSize, suitOrder)
                        }
                    }

                    else -> {}
                }
            }
        }

        return data.start(moves, isNewMove, autoplayAction)
    }

    /**
     * Score for moving card index of this source pile into pile; higher wins in setPile. Sources
     * whose group takes no cards score 100, or 200 with isEmptySource; others 500, or 600 when the
     * move uncovers a closed card. The source size is added, so 5 cards uncovering a closed card
     * give 605.
     */
    private fun getAutoplayPriority(pile: Pile, index: Int): Int {
        var priority = if (group.addType == ADD_DISABLE) {
            if (group.isEmptySource) 200 else 100
        }
        else {
            val card = if (index > 0) get(index - 1) else null
            if (card != null && !card.isOpened) 600 else 500
        }

        // When the target is empty and there are several foundation groups, a card whose suit
        // already starts another pile of the target's group drops to base 0.
        if (pile.size == 0 && game.foundationGroupCount > 1) {
            get(index)?.let { card ->
                for (foundation in pile.group.piles) {
                    if (foundation != pile && foundation.size > 0) {
                        val first = foundation.firstCard
                        if (first != null && first.suit == card.suit) {
                            priority = 0
                            break
                        }
                    }
                }
            }
        }

        return priority + size
    }

    /**
     * Ranks a possible move into this pile, larger being better: 9 for a lone rank 0 card when the
     * empty-pile mask's low bits equal 1, then foundation targets, then cards on cards, then empty
     * piles.
     */
    fun getAddPriority(fromPile: Pile, number: Int, count: Int): Int {
        val fromCard = fromPile.get(number)

        if (count == 1 && fromCard != null && fromCard.rank == 0) {
            if (getEmptyAddCardMask() and 0x00ffff == 1)
                return 9
        }

        return when {
            // Moves between piles of one foundation group score 3 onto cards and 2 onto an empty
            // pile; any other move to a foundation scores 8.
            group.isFoundation -> when {
                fromPile.isFoundation && group == fromPile.group -> {
                    if (size > 0) 3 else 2
                }

                else -> 8
            }
            // For an empty non-foundation pile, moving a whole pile within the same group scores
            // 1, a card from a foundation 4 and anything else 5.
            size == 0 -> when {
                count == fromPile.size && group == fromPile.group -> 1

                fromPile.isFoundation -> 4

                else -> 5
            }
            else -> {
                // Onto a card, the same suit scores 7 and a different suit 6.
                val card = lastCard ?: return 0
                if (fromCard == null) return 0
                if (fromCard.suit == card.suit) 7 else 6
            }
        }
    }

    private val maxSize: Int
        get() = min(group.maxSize, group.addCondition.getMaxSize(this))

    /**
     * Counts how many top cards of fromPile could reach this pile one at a time: it moves them
     * while both piles allow it, then calls moveLastTo count times toward fromPile to undo the
     * trial. Rank 0 cards at the top of the moved run are subtracted unless every moved card is
     * rank 0. Counts below 2 return 0.
     */
    fun getSequentiallyAddCount(fromPile: Pile): Int {
        var count = 0
        var added = 0

        while(
            fromPile.size > 0 &&
            fromPile.isEnableRemove(fromPile.size - 1, 1) &&
            isEnableAdd(fromPile, fromPile.size - 1, 1)
        ) {
            if (fromPile.moveLastTo(this) != null) {
                count++
            }
        }

        // When count is 0 this range is empty.
        for (card in this[size - 1 downTo size - count]) {
            if (card.rank == 0) added++
            else break
        }

        repeat(count) {
            moveLastTo(fromPile)
        }

        if (added < count) {
            count -= added
        }

        return if (count > 1)
            count
        else 0
    }

    /**
     * Checks whether count top cards can move using other piles as temporary storage. If there is
     * no single-card slot, one series slot is counted as one. Example: oneCount 1 and seriesCount
     * 2 give maxParked = 1 + 2*1 + 2*2 = 7, which allows runs of up to 8.
     */
    fun isEnableComplexAdd(fromPile: Pile, count: Int): Boolean {
        if (group.addType == ADD_DISABLE) return false
        if (maxSize < size + count) return false

        // From here size means fromPile's size, not this pile's.
        val size = fromPile.size

        val cards = fromPile[size - count  until size]

        for (card in cards) {
            if (!card.isOpened) return false
        }

        val fromCard = fromPile[size - count]

        if (fromCard != null && fromCard.rank == 0) { // a card of rank 0 matches any card
            var mask = intArrayOf(Card.SUIT_RANK_MASK)

            for (i in size - count + 1..<size) {
                val card = fromPile[i]
                if (card != null) {
                    if (card.rank == 0) {
                        continue
                    }
                    mask = intArrayOf(card.mask)
                    for (j in size - count + 1..i) {
                        mask = group.add.getPrevCard(mask)
                    }
                    break
                }
            }

            if (!checkCardMasks(mask, getAddCardMasks())) return false
        }

        // The lead card must be addable alone and the run must follow group.add order; then empty
        // piles other than the two involved are counted as parking spaces by complexMovePileType.
        if (isEnableAdd(fromPile, size - count, 1) &&
            group.add.checkOrder(fromPile, size - count, count, !group.isFoundation)
        ) {
            var seriesCount = 0
            var oneCount = 0

            game.piles.forEach { pile ->
                if (pile != fromPile && pile != this) {
                    when (pile.complexMovePileType) {
                        COMPLEX_TYPE_SERIES -> seriesCount++
                        COMPLEX_TYPE_ONLY_ONE -> oneCount++
                    }
                }
            }

            if (oneCount == 0) {
                seriesCount--
                oneCount++
            }

            val variants = seriesCount + oneCount

            // Enough slots to park every card of the run except the lead one.
            if (variants >= count - 1) {
                return true
            }

            if (variants >= 2 && seriesCount > 0) {
                var maxParked = oneCount

                for (i in 1..seriesCount) {
                    maxParked += (oneCount + 1) * i
                }

                return maxParked >= count - 1
            }
        }

        return false
    }

    /**
     * How this pile counts as parking in isEnableComplexAdd: SERIES adds to seriesCount, ONLY_ONE
     * to oneCount, DISABLE to nothing. A pile with cards is always DISABLE; ONLY_ONE arises only
     * when maxSize is below the pack's maxSize.
     */
    val complexMovePileType: Int
        get() {
            val game = game

            if (size > 0) return COMPLEX_TYPE_DISABLE

            if (group.removeType == REMOVE_DISABLE) {
                return if (group.isFoundation && game.customization and Customization.FOUNDATION_ENABLE_REMOVE.mask != 0)
                    COMPLEX_TYPE_SERIES
                else COMPLEX_TYPE_DISABLE
            }

            if (
                group.removeType == REMOVE_SERIES_ONLY ||
                group.addType == ADD_DISABLE ||
                group.addType == ADD_SERIES_ONLY
            ) return COMPLEX_TYPE_DISABLE

            when (group.addEmptyType) {
                ADD_EMPTY_DISABLE -> {
                    return if (!group.isFoundation && game.customization and Customization.TABLEAU_ANY_CARD_TO_EMPTY.mask != 0)
                        COMPLEX_TYPE_SERIES else COMPLEX_TYPE_DISABLE
                }

                else -> {
                    // An empty pile that has an addEmptyCondition that is not empty cannot serve
                    // as parking.
                    if (!group.addEmptyCondition.isEmpty) return COMPLEX_TYPE_DISABLE

                    val availableCards = game.pack.availableCards
                    val availableMask = availableCards and Card.SUIT_RANK_MASK_WITHOUT_JOKER

                    // A fixed empty card that does not cover every card the pack has blocks
                    // parking, unless the customization lets a non-foundation take any card and
                    // the pack's rank bits are not exactly 1.
                    if (
                        group.addEmptyType == ADD_EMPTY_FIXED &&
                        group.addEmptyCard and availableMask != availableMask
                    ) {
                        return if (
                            !group.isFoundation && availableCards and Card.RANK_MASK != 1 &&
                            game.customization and Customization.TABLEAU_ANY_CARD_TO_EMPTY.mask != 0
                        )
                            COMPLEX_TYPE_SERIES else COMPLEX_TYPE_DISABLE
                    } else {
                        return if (maxSize >= game.pack.maxSize) COMPLEX_TYPE_SERIES else COMPLEX_TYPE_ONLY_ONE
                    }
                }
            }
        }

    /**
     * Fills result with the runs that can be lifted from this pile, each as start index and
     * length, and returns false when there are none. result is cleared first, even when false is
     * returned.
     */
    fun getAllRemoveVariants(result: Vector<MoveVariant>): Boolean {
        result.clear()

        if (size == 0) return false

        when (group.removeType) {
            REMOVE_DISABLE -> {
                // This case adds the top card without going through isEnableRemove.
                if (game.customization and Customization.FOUNDATION_ENABLE_REMOVE.mask != 0 && group.isFoundation) {
                    result.add(MoveVariant(size - 1, 1))
                }
            }

            REMOVE_SERIES_ONLY -> {
                val count = group.removeSeriesSize
                val index = size - count

                if (index < 0) return false

                if (isEnableRemove(index, count)) {
                    result.add(MoveVariant(index, count))
                }
            }

            REMOVE_ONE_OR_SERIES -> {
                val lastIndex = size - 1

                // Tries runs from the top card down and stops at the first failing length, so
                // every result ends at the top card, shortest first.
                for (index in lastIndex downTo 0) {
                    val count = size - index
                    if (isEnableRemove(index, count)) {
                        result.add(MoveVariant(index, count))
                    } else break
                }
            }

            REMOVE_ANY_ONE -> {
                for (index in 0..<size) {
                    if (isEnableRemove(index, 1)) {
                        result.add(MoveVariant(index, 1))
                    }
                }
            }

            REMOVE_LAST_ONLY -> {
                if (isEnableRemove(size - 1, 1)) {
                    result.add(MoveVariant(size - 1, 1))
                }
            }

            else -> {}
        }

        return result.isNotEmpty()
    }

    /**
     * Keeps only the remove variants of fromPile that this pile accepts, filtering result in
     * place; removeAt without moving i on keeps the next entry from being skipped. With complex
     * set and an add rule other than any card, it appends SEQUENTIALLY variants for lengths 2 up
     * to getSequentiallyAddCount, and COMPLEX variants that isEnableComplexAdd allows for lengths
     * that lack a ONE variant with the same start.
     */
    fun getAllAddVariants(fromPile: Pile, result: Vector<MoveVariant>, complex: Boolean): Boolean {
        if (fromPile.getAllRemoveVariants(result)) {
            var i = 0

            while (i < result.size) {
                val variant = result[i]
                if (isEnableAdd(fromPile, variant.number, variant.count)) {
                    i++
                } else {
                    result.removeAt(i)
                }
            }
        }

        if (complex && !group.add.isAnyCard) {
            val pileSize = fromPile.size

            // getSequentiallyAddCount moves cards for its trial and moves them back before
            // returning.
            val count = getSequentiallyAddCount(fromPile)
            for (cardCount in 2..count) {
                result.add(MoveVariant(MoveVariant.Type.SEQUENTIALLY, pileSize - cardCount, cardCount))
            }

            if (fromPile.group.removeType == REMOVE_LAST_ONLY || fromPile.group.removeType == REMOVE_ONE_OR_SERIES) {
                if (pileSize >= 2) {
                    for (cardCount in 2..pileSize) {
                        var variantFound = false
                        for (variant in result) {
                            if (variant.count == cardCount && variant.type === MoveVariant.Type.ONE && variant.number == pileSize - cardCount) {
                                variantFound = true
                                break
                            }
                        }
                        if (!variantFound && isEnableComplexAdd(fromPile, cardCount)) {
                            result.add(MoveVariant(MoveVariant.Type.COMPLEX, pileSize - cardCount, cardCount))
                        }
                    }
                }
            }
        }

        return result.isNotEmpty()
    }

    /**
     * Total overlap area between card and this pile: summed over the cards, or the placeholder
     * rectangle for an empty pile that takes cards. Example: cards of 100 by 140 offset by 30 and
     * 40 give 70 * 100 = 7000.
     */
    fun getOverlapping(card: Card): Int {
        val data = game.cardData ?: return 0

        if (size != 0) {
            synchronized(cardsSync) {
                return sumOf { it.getOverlapping(card, data) }
            }
        } else if (
            group.addType != ADD_DISABLE &&
            card.xPos < xPos + data.width &&
            xPos < card.xPos + data.width &&
            card.yPos < yPos + data.height &&
            yPos < card.yPos + data.height
        ) {
            return (data.width - abs(xPos - card.xPos)) * (data.height - abs(yPos - card.yPos))
        }

        return 0
    }

    /**
     * Hit test over the cards, or over the placeholder of an empty pile that takes cards; the
     * ranges are half open, so x equal to xPos plus the width is outside.
     */
    fun isBelong(x: Int, y: Int): Boolean {
        val data = game.cardData ?: return false

        if (size != 0) {
            synchronized(cardsSync) {
                return any { it.isBelong(x, y, data) }
            }
        } else if (group.addType != ADD_DISABLE) {
            return x in xPos..<xPos + data.width &&
                y in yPos..< yPos + data.height
        }

        return false
    }

    fun setDealCompleted() {
        dealCompleteFlag = true
    }

    /**
     * An empty pile uses its own origin, so the centre is that of the placeholder.
     */
    fun getLastCardCenterX(data: CardData): Int {
        val card = lastCard
        return (card?.xPos ?: xPos) + data.width / 2
    }

    fun getLastCardCenterY(data: CardData): Int {
        val card = lastCard
        return (card?.yPos ?: yPos) + data.height / 2
    }

    /**
     * Straight-line distance between the two pile origins, whatever cards they hold.
     */
    fun getDistanceTo(pile: Pile): Double {
        val dx = xPos - pile.xPos
        val dy = yPos - pile.yPos
        return sqrt((dx * dx + dy * dy).toDouble())
    }

    /**
     * Holds the best autoplay candidate found so far; reset must come before a round of setPile
     * calls, and start then carries out the choice. As an inner class, size, group and isEnableAdd
     * here refer to the target pile.
     */
    private inner class AutoplayData {

        var srcPile: Pile? = null
            private set

        private var priority = 0
        private var number = 0
        private var count = 0
        private var isIgnoreLock = false

        fun reset(ignoreLock: Boolean) {
            isIgnoreLock = ignoreLock
            priority = 0
            number = 0
            count = 0
            srcPile = null
        }

        /**
         * Offers the run starting at index of pile. Returns false only when the card is closed,
         * the run cannot be removed or the suit differs from suitOrder, which ends the series loop
         * in autoplay; otherwise true, chosen or not. Locked cards count only with isIgnoreLock.
         * The first candidate, or one with a strictly higher priority, replaces the current one,
         * so ties keep the earlier.
         */
        fun setPile(pile: Pile, index: Int, count: Int, suitOrder: Int): Boolean {
            val card = pile[index] ?: return false

            if (
                !card.isOpened ||
                !pile.isEnableRemove(index, count) ||
                suitOrder >= 0 && card.suit != suitOrder
            ) {
                return false
            }

            if (!card.isLocked || isIgnoreLock) {
                // For an empty target without equal-suit autoplay, a card whose suit already
                // starts another pile of the target's group is not taken.
                if (size == 0 && !game.isEqualSuitAutoplay) {
                    for (other in group.piles) {
                        if (other != this@Pile && other.size > 0) {
                            val firstCard = other.firstCard
                            if (firstCard != null && card.suit == firstCard.suit)
                                return true
                        }
                    }
                }

                if (isEnableAdd(pile, index, count)) {
                    val cardPriority = pile.getAutoplayPriority(this@Pile, index)
                    if (srcPile == null || cardPriority > priority) {
                        srcPile = pile
                        priority = cardPriority
                        number = index
                        this.count = count
                    }
                }
            }

            return true
        }

        /**
         * Carries out the chosen move: without an action it moves the cards directly and asks for
         * a new layout, otherwise game.moveCards or game.moveCard do it and a failure returns
         * false. The move is recorded in memory, with the move number raised first when
         * increaseNumber is set.
         */
        fun start(memory: MoveMemory, increaseNumber: Boolean, action: GameAction?): Boolean {
            val pile =  srcPile ?: return false
            var count = count

            if (count > 1) {
                if (action == null) {
                    val list = pile.removeLast(count)
                    // count becomes however many cards removeLast gave back, and nothing is
                    // recorded when that is 0.
                    count = list.size
                    if (count == 0) {
                        return false
                    }

                    append(list)

                    game.needCorrect()
                } else if (!game.moveCards(pile, this@Pile, count, action)) {
                    return false
                }

                if (increaseNumber) memory.increaseMoveNumber()

                memory.addSeriesCardMove(pile, this@Pile, count)
            } else {
                if (action == null) {
                    val card = pile.remove(number) ?: return false
                    append(card)
                    game.needCorrect()
                } else if (!game.moveCard(pile, number, this@Pile, size, action)) {
                    return false
                }

                if (increaseNumber) memory.increaseMoveNumber()

                memory.addOneCardMove(pile, number, this@Pile)
            }

            return true
        }
    }

    /**
     * Rule codes compared with PileGroup fields. Several checks compare by order (addType >
     * ADD_DISABLE, startOpen < START_COMMON_CLOSE_REGIONS, startType < START_SIZE_CONDITION), so
     * the numeric order within each set matters.
     */
    companion object {
        const val ADD_DISABLE = 0
        const val ADD_ONE_ONLY = 1
        const val ADD_ONE_OR_SERIES = 2
        const val ADD_SERIES_ONLY = 3

        const val REMOVE_DISABLE = 0
        const val REMOVE_LAST_ONLY = 1
        const val REMOVE_ANY_ONE = 2
        const val REMOVE_ONE_OR_SERIES = 3
        const val REMOVE_SERIES_ONLY = 4

        const val ADD_SERIES_TO_ANY = 0
        const val ADD_SERIES_TO_EMPTY_ONLY = 1
        const val ADD_SERIES_TO_NONEMPTY_ONLY = 2

        const val ADD_EMPTY_DISABLE = 0
        const val ADD_EMPTY_ANY = 1
        const val ADD_EMPTY_FIXED = 2

        const val VISIBLE_ALL = 0
        const val VISIBLE_ONLY_LAST = 1
        const val VISIBLE_OPTIMAL = 2

        private const val START_LAST_CARD_TO_PILE_END = 0
        const val START_LAST_CARD_TO_PILE_START = 1
        const val START_LAST_CARD_TO_PACK = 2


        const val START_ALL_OPEN = 0
        const val START_ALL_CLOSE_EXCEPT_LAST = 1
        const val START_ALL_CLOSE = 2
        const val START_COMMON_CLOSE_REGIONS = 3
        const val START_INDIVIDUAL_CLOSE_REGIONS = 4

        const val START_SIZE_COMMON = 0
        const val START_SIZE_INDIVIDUAL = 1
        const val START_SIZE_CONDITION = 2

        const val COMPLEX_TYPE_DISABLE = 0 //Complex move disabled
        const val COMPLEX_TYPE_SERIES = 1
        const val COMPLEX_TYPE_ONLY_ONE = 2
    }
}
