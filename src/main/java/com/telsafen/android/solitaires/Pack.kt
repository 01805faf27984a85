/*
 * Models the stock pile of a card solitaire: which cards it holds, where it sits on screen, how it
 * is shuffled, drawn and hit-tested, and whether drawing from it can still help. One constructor
 * builds it from a CustomGame and the other reads a packed BitStack; both produce per-deck rank
 * masks that init turns into cards, and gamePack keeps that full card set. A startDeal call
 * refills the pack, lays it out through correct, records the order in startPack as one byte per
 * card and resets currentRound. The isAvailable and isAvailableMove checks read the game's pile
 * groups and its trash rule, and currentRound changes only through the round methods.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas
import android.graphics.Rect

import com.telsafen.android.cards.CardData
import com.telsafen.android.custom.CustomGame

import java.util.Vector

class Pack : CardList {
    private val xPos: CoordinateX
    private val xLandscapePos: CoordinateX
    private val yPos: CoordinateY
    private val yLandscapePos: CoordinateY
    /**
     * Number of decks merged into the pack; each deck contributes its own set of ranks per suit.
     */
    val deckCount: Int
    private val availableSuits: IntArray
    /**
     * Bitmask built by init: bit 0 when jokers exist, ORed with the mask of every other card
     * added.
     */
    val availableCards: Int

    /**
     * Full card set captured right after construction; every deal starts from a fresh CardList
     * over it.
     */
    private val gamePack: Array<Card>
    /**
     * Dealt order of the current game, one byte per card with the suit in the high nibble and the
     * rank in the low nibble.
     */
    val startPack: ByteArray
    val isUse: Boolean

    /**
     * Configured number of redeals, before any customization override.
     */
    val originalRoundCount: Int
    val originalOpenCount: Int
    private val isFinishNotEmpty: Boolean

    val suitCount: Int
        get() = availableSuits.size

    val suitOrder: IntArray
        get() {
            // Starts from the user's preferred suit order and walks it backwards so that removeAt
            // never shifts an entry not yet checked, keeping only suits this pack contains.
            val order = game.activity.settings.suitOrder.toVector()

            for (i in order.size - 1 downTo 0) {
                if (-1 == availableSuits.indexOf(order[i])) order.removeAt(i)
            }

            return order.toIntArray()
        }
    /**
     * Redeals still left; startDeal and resetCurrentRound set it to roundCount, and isAvailable
     * needs it above zero to recycle pack piles.
     */
    private var currentRound: Int = 0

    val openCount: Int
        get() = if (0 != game.customization and Customization.PACK_OPEN_BY_ONE.mask)
            1
        else
            originalOpenCount

    val roundCount: Int
        get() = if (0 != game.customization and Customization.PACK_UNLIMITED_ROUND.mask)
            Game.UNLIMITED_PACK_ROUND
        else
            originalRoundCount

    val cardCount: Int
        get() = gamePack.size

    val allCards: CardList
        get() = CardList(gamePack)

    val maxSize: Int
        get() = gamePack.size

    /**
     * Screen rectangle of the pack, recomputed by correct; it grows by the addition offset when
     * more than one card is stacked.
     */
    val bounds = Rect()

    val game: Game

    /**
     * Builds the pack from an editable custom game, where each deck takes either all 13 ranks of a
     * suit or none of them, according to that suit's bit in deckSuitMask.
     */
    constructor(game: Game, customGame: CustomGame) {
        this.game = game
        isUse = customGame.isPackUse
        if (isUse) {
            originalOpenCount = customGame.packOpen
            originalRoundCount = customGame.packRound
        } else {
            originalOpenCount = 0
            originalRoundCount = 0
        }
        isFinishNotEmpty = customGame.isFinishPackNotEmpty

        xPos = customGame.packX
        xLandscapePos = xPos
        yPos = customGame.packY
        yLandscapePos = yPos

        deckCount = customGame.deckCount
        val jokerCount = customGame.jokerCount
        val deckSuitMask = customGame.deckSuitMask
        val decks = Array(deckCount) { _ ->
            val decs = IntArray(4)
            var mask = 1
            for (j in decs.indices) {
                // 8191 has the low 13 bits set, one for each rank from 1 to 13 as read by init.
                decs[j] = if (0 != deckSuitMask and mask) 8191 else 0
                mask = mask shl 1
            }
            decs
        }

        availableSuits = createAvailableSuits(decks)
        availableCards = init(decks, jokerCount)
        gamePack = toArray()
        // Sized after init so that it has exactly one slot per card, jokers included.
        startPack = ByteArray(size)
    }

    /**
     * Reads the pack in a fixed field order: use flag, open and round counts, finish flag, deck
     * count, jokers, deck rank masks, then portrait and optional landscape coordinates. Any change
     * to this order breaks every stored layout.
     */
    constructor(game: Game, stack: BitStack) {
        this.game = game
        isUse = stack.readFlag()
        if (isUse) {
            // The open count is stored minus one, so it is never below 1 when the pack is used.
            originalOpenCount = 1 + stack.readInt(3, 5)
            originalRoundCount = stack.readInt(3, 4)
            isFinishNotEmpty = stack.readFlag()
        } else {
            originalOpenCount = 0
            originalRoundCount = 0
            isFinishNotEmpty = false
        }

        deckCount = 1 + stack.readInt(2, 4)
        val jokerCount = if (stack.readFlag()) 1 + stack.readInt(3, 5) else 0

        var sameDecks = true
        var decksToRead = 1
        if (deckCount > 1) {
            // When all decks are alike only deck 0 is read; the block after the coordinates copies
            // it to the rest.
            sameDecks = stack.readFlag()
            if (!sameDecks) decksToRead = deckCount
        }
        val fullSuitDeck = BooleanArray(deckCount)
        val sameSuitDeck = BooleanArray(deckCount)

        val decks = Array(deckCount) { IntArray(4) }
        for (i in 0 until decksToRead) {
            fullSuitDeck[i] = stack.readFlag()
            if (!fullSuitDeck[i]) {
                sameSuitDeck[i] = stack.readFlag()
                // A 13-bit rank mask for suit 0; a same-suit deck reuses it for suits 1 to 3.
                decks[i][0] = stack.readInt(13)
                if (!sameSuitDeck[i]) {
                    for (j in 1..3) decks[i][j] = stack.readInt(13)
                } else {
                    for (j in 1..3) decks[i][j] = decks[i][0]
                }
            }
        }

        xPos = CoordinateX(stack)
        yPos = CoordinateY(stack)
        val isLandscape = stack.readFlag()
        if (isLandscape) {
            xLandscapePos = CoordinateX(stack)
            yLandscapePos = CoordinateY(stack)
        } else {
            xLandscapePos = xPos
            yLandscapePos = yPos
        }

        //Set same decks
        if (sameDecks) {
            // A full deck gets every rank in all four suits, and then deck 0 is copied into decks
            // 1 and up.
            if (fullSuitDeck[0]) {
                for (j in 0..3) decks[0][j] = 8191
            } else if (sameSuitDeck[0])
                for (j in 1..3) decks[0][j] = decks[0][0]
            for (i in 1 until deckCount)
                System.arraycopy(decks[0], 0, decks[i], 0, 4)
        } else {
            for (i in 0 until deckCount)
                if (fullSuitDeck[i]) {
                    for (j in 0..3) decks[i][j] = 8191
                } else if (sameSuitDeck[i])
                    for (j in 1..3) decks[i][j] = decks[i][0]
        }

        availableSuits = createAvailableSuits(decks)
        availableCards = init(decks, jokerCount)
        gamePack = toArray()
        startPack = ByteArray(size)
    }

    /**
     * Appends jokers first as Card(0, 0), then cards ordered by rank, then by deck, then by suit.
     * For example, two full decks give 1 of suit 0, 1 of suit 1 and so on through both decks
     * before any rank 2.
     */
    private fun init(decks: Array<IntArray>, jokerCount: Int): Int {
        for (i in 0 until jokerCount)
            append(Card(0, 0))

        var bits = 0
        if (jokerCount > 0) bits = bits or 1

        var rankMask = 1

        for (rank in 1..13) {
            for (j in decks.indices) {
                for (suit in 0..3)
                    if (0 != decks[j][suit] and rankMask) {
                        val card = Card(suit, rank)
                        append(card)
                        bits = bits or card.mask
                    }
            }
            rankMask = rankMask shl 1
        }

        return bits
    }

    /**
     * A suit is listed once, in ascending order, if any deck holds at least one of its ranks.
     */
    private fun createAvailableSuits(decks: Array<IntArray>): IntArray {
        val set = Vector<Int>()

        for (suit in 0..3) {
            for (j in decks.indices)
                if (0 != decks[j][suit]) {
                    set.add(suit)
                    break
                }
        }

        return set.toIntArray()
    }

    /**
     * Does nothing until card images are loaded, because card width and height come from cardData.
     */
    fun correct() {
        val data = game.cardData ?: return

        val shift = game.additionOffset
        val bounds = game.screen

        val left: Int
        val top: Int
        // screen type 1 is the landscape layout
        if (game.screenType == Game.SCREEN_LANDSCAPE) {
            left = this.xLandscapePos.getLeft(bounds.left, game.screen.width(),
                    data, shift)
            top = this.yLandscapePos.getTop(bounds.top, game.screen.height(),
                    data, shift, (bounds.top + bounds.bottom) / 2, data.height / 2)
        } else {
            left = this.xPos.getLeft(bounds.left, game.screen.width(),
                    data, shift)
            top = this.yPos.getTop(bounds.top, game.screen.height(),
                    data, shift, (bounds.top + bounds.bottom) / 2, data.height / 2)
        }

        this.bounds.left = if (game.isMirrorLayout)
            // Mirrors the position across the screen width. For example, with the screen from 0 to
            // 1000, left 20, card width 100 and offset 4, the pack's left edge becomes 876.
            bounds.left + (bounds.width() - left - data.width - shift)
        else
            left
        this.bounds.top = top
        this.bounds.right = this.bounds.left + data.width
        this.bounds.bottom = this.bounds.top + data.height

        // Every card is turned face down, unlocked and unmarked. The first card sits at the pack
        // origin and all the others share one spot shifted by the addition offset, so the pile
        // shows as two cards.
        synchronized(cardsSync) {
            if (size <= 0) return
            if (size > 0)
                firstCard?.let {
                    it.isOpened = false
                    it.isLocked = false
                    it.isMarked = false
                    it.xPos = this.bounds.left
                    it.yPos = this.bounds.top
                    it.nextOffset = 0
                }
            if (size > 1) {
                this.bounds.right += shift
                this.bounds.bottom += shift
                val x = this.bounds.left + shift
                val y = this.bounds.top + shift
                for (card in get(1 until size)) {
                    card.isOpened = false
                    card.isLocked = false
                    card.isMarked = false
                    card.xPos = x
                    card.yPos = y
                    card.nextOffset = 0
                }
            }
        }
    }

    /**
     * Replays a saved order: each byte picks a matching card out of a copy of gamePack, and any
     * card left unmatched is appended at the end. startPack is then rewritten from the resulting
     * order, so it always matches the cards actually present.
     */
    fun startDeal(startPack: ByteArray) {
        clear()
        val tmpPack = CardList(gamePack)
        var index = 0
        for (i in 0 until gamePack.size) {
            val rank = startPack[i].toInt() and 0xF
            val suit = startPack[i].toInt() shr 4
            val card = tmpPack.removeCardBy(rank, suit)
            if (null != card)
                append(card)
        }
        if (tmpPack.size > 0)
            append(tmpPack)
        correct()
        for (card in this) {
            this.startPack[index++] = ((card.suit shl 4) or card.rank).toByte()
        }

        currentRound = roundCount
    }

    /**
     * Shuffles a fresh copy of gamePack into this pack and records the order in startPack; the
     * returned number is the seed actually used.
     */
    fun startDeal(gameNumber: Int): Int {
        clear()
        val number = deal(gameNumber, CardList(gamePack), this)
        correct()

        var index = 0
        for (card in this) {
            startPack[index++] = ((card.suit shl 4) or card.rank).toByte()
        }

        currentRound = roundCount
        return number
    }

    fun deal(minGameNumber: Int, srcPack: CardList, resultPack: CardList): Int {
        // The seed is the larger of the requested number and the current time masked to 31 bits,
        // so the seed is never negative and random % size gives a valid index.
        val gameNumber = Math.max(minGameNumber, (System.currentTimeMillis() and 0x7fffffffL).toInt())
        srcPack.unlockAll()

        // two shuffle passes driven by a multiplicative generator seeded with the game number
        val tmpPack = CardList()
        var random = gameNumber
        while (srcPack.size > 1) {
            val card = srcPack.remove(random % srcPack.size)
            if (card != null)
                tmpPack.append(card)
            // The product may overflow Int; masking back to 31 bits keeps the generator
            // non-negative for the next modulo.
            random = (random * 1220703125) and 0x7fffffff
        }
        // The loop stops with one card left, which moveLastTo carries over, so no card is lost
        // between passes.
        srcPack.moveLastTo(tmpPack)

        while (tmpPack.size > 1) {
            val card = tmpPack.remove(random % tmpPack.size)
            if (card != null)
                resultPack.append(card)
            random = (random * 1220703125) and 0x7fffffff
        }
        tmpPack.moveLastTo(resultPack)

        return gameNumber
    }

    /**
     * Only the first and last cards are drawn, because correct stacks all but the first at one
     * position.
     */
    override fun draw(canvas: Canvas, data: CardData) {
        synchronized(cardsSync) {
            var left = bounds.left
            var top = bounds.top
            val size = size
            when (size) {
                0 -> {
                    // An empty pack draws its placeholder only while a redeal is still possible.
                    if (!isAvailable)
                        return
                    data.drawEmpty(canvas, bounds.left, bounds.top, -1)
                }
                1 -> firstCard?.let {
                    it.draw(canvas, data)
                    left = it.xPos
                    top = it.yPos
                }
                else -> {
                        firstCard?.draw (canvas, data)
                    lastCard?.let {
                        it.draw(canvas, data)
                        left = it.xPos + game.additionOffset
                        top = it.yPos + game.additionOffset
                    }
                }
            }

            if (!game.isHidePackSize) {
                // Shows cards and redeals left, such as "24/2", only when rounds are limited and
                // redeal display is not hidden; otherwise it shows just the count.
                val text = if (roundCount < Game.UNLIMITED_PACK_ROUND && !game.isHidePackRedeal)
                    "$size/$currentRound"
                else
                    "$size"

                Utils.drawCardLabel(game.activity, canvas, text, left, top, data.width, data.height)
            }
        }
    }

    /**
     * True if the pack has cards, or if rounds remain and some enabled pack pile holds cards that
     * could be recycled.
     */
    val isAvailable: Boolean
        get() {
            if (isUse) {
                if (size > 0) return true

                if (currentRound > 0)
                    for (pileGroup in game.groups
                            .filter { it.isPackPile && it.isEnableUse })
                        for (pile in pileGroup.piles)
                            if (pile.size > 0) return true
            }
            return false
        }

    fun getCurrentRound(): Int {
        return currentRound
    }

    /**
     * Decides whether touching the pack could lead to progress. It answers true at once if any
     * enabled pack pile has cards, if there are none or several pack piles, or if the game type
     * allows more trash cards. Otherwise it simulates each draw on the single empty pack pile.
     */
    val isAvailableMove: Boolean get() {
        if (isUse) {
            if (size != 0) {
                var pileCount = 0
                var testPile: Pile? = null
                for (pileGroup in game.groups
                        .filter { it.isPackPile && it.isEnableUse }) {
                    for (pile in pileGroup.piles)
                        if (pile.size > 0)
                            return true
                    pileCount += pileGroup.piles.size
                    // Ends up as the first pile of the last matching group; it is used only when
                    // exactly one pack pile exists.
                    testPile = pileGroup.piles[0]
                }

                if (testPile == null) return true
                if (pileCount > 1) return true

                val openCount = openCount

                if (game.gameType == 1) {
                    if (game.trashRule.maxTrashCards <= 2) {
                        // Tests the card that would be on top after each draw. For example, with
                        // 10 cards and an open count of 3 it checks indices 7, 4 and 1, and
                        // because 10 % 3 leaves a remainder it also checks index 0.
                        var number = size
                        do {
                            number -= openCount
                            if (number >= 0) {
                                if (testType1StockCard(testPile, number))
                                    return true
                            } else break
                        } while (true)
                        if (size % openCount > 0) {
                            if (testType1StockCard(testPile, 0))
                                return true
                        }
                    } else return true
                } else {
                    var number = size
                    do {
                        number -= openCount
                        if (number < 0) break
                        get(number)?.let { card ->
                            card.isOpened = true
                            game.groups
                                    .filter { !it.isPackPile && it.isEnableUse }
                                    .forEach { pileGroup ->
                                        for (pile in pileGroup.piles)
                                            if (pile.isEnableAdd(testPile, card)) {
                                                card.isOpened = false
                                                return true
                                            }
                                    }
                            card.isOpened = false
                        }
                    } while (true)

                    if (size % openCount > 0)
                        get(0)?.let { card ->
                            card.isOpened = true
                            game.groups
                                    .filter { !it.isPackPile && it.isEnableUse }
                                    .forEach { pileGroup ->
                                        for (pile in pileGroup.piles)
                                            if (pile.isEnableAdd(testPile, card)) {
                                                card.isOpened = false
                                                return true
                                            }
                                    }
                            card.isOpened = false
                        }
                }
            } else {
                // An empty pack can still move if a round remains and a pack pile has cards to
                // turn back.
                if (currentRound > 0)
                    for (pileGroup in game.groups.filter { it.isPackPile && it.isEnableUse })
                        for (pile in pileGroup.piles)
                            if (pile.size > 0) return true
            }
        }
        return false
    }

    /**
     * Takes the card at the given index, places it face up on the test pile and asks the trash
     * rule whether it can be discarded alone, or paired with the top card of each enabled pile
     * that allows type-1 removal. On every path the card goes back to the same pack index, face
     * down.
     */
    private fun testType1StockCard(testPile: Pile, number: Int): Boolean {
        val card = this.remove(number) ?: return false

        card.isOpened = true

        val cards = Vector<PileCard>()
        cards.add(PileCard(testPile, testPile.size))
        testPile.append(card)

        var result = game.trashRule.checkTrashPiles(cards)
        if (!result) {
            for (pileGroup in game.groups
                    .filter { !it.isPackPile && it.isEnableUse }) {
                for (pile in pileGroup.piles.filter { it.isEnableType1Remove() }) {
                    cards.add(PileCard(pile, pile.size - 1))
                    result = game.trashRule.checkTrashPiles(cards)
                    if (result) {
                        testPile.moveLastTo(this, number)
                        card.isOpened = false
                        return result
                    }
                    // Drops the candidate partner so that the next pile is tried against the stock
                    // card alone.
                    cards.removeAt(1)
                }
            }
        }

        testPile.moveLastTo(this, number)
        card.isOpened = false
        return result
    }

    fun isBelong(x: Int, y: Int): Boolean {
        return bounds.contains(x, y)
    }

    /**
     * Accepts touches near the pack by the larger of the horizontal and vertical gaps. For
     * example, with left 100, x = 90 and y inside, the gap is 10, which passes when touchArea is
     * at least 10.
     */
    fun isAround(x: Int, y: Int): Boolean {
        if (!isAvailable) return false

        if (bounds.contains(x, y)) return true

        var miss = when {
            x < bounds.left -> bounds.left - x
            x >= bounds.right -> x - bounds.right
            else -> 0
        }

        miss = when {
            y < bounds.top -> Math.max(miss, bounds.top - y)
            y >= bounds.bottom -> Math.max(miss, y - bounds.bottom)
            else -> miss
        }

        return miss <= game.touchArea
    }

    /**
     * The pack counts as finished if it is unused, if the game allows finishing with cards left,
     * or if it is empty.
     */
    val isFinish: Boolean
        get() = !isUse || isFinishNotEmpty || size == 0

    var startPackText: String
        get() {
            val text = StringBuilder()
            for (e in startPack)
                // Two uppercase hex digits per byte, so a card of suit 2 and rank 11 appears as
                // "2B".
                text.append(String.format("%02X", e.toInt()))
            return text.toString()
        }
        set(text) {
            // Reads two characters per byte; a string that is too short leaves the missing nibbles
            // as zero.
            for (i in 0..startPack.lastIndex) {
                var number = 0
                if (i * 2 < text.length) number = Utils.hexCharToInt(text[i * 2]) shl 4
                if (i * 2 + 1 < text.length) number = number or Utils.hexCharToInt(text[i * 2 + 1])
                startPack[i] = number.toByte()
            }
        }

    /**
     * Copies only when the lengths match, so a saved order from a different pack size is rejected
     * with false.
     */
    fun setStartPack(pack: ByteArray): Boolean {
        if (startPack.size != pack.size) return false
        System.arraycopy(pack, 0, startPack, 0, pack.size)
        return true
    }

    fun decreaseCurrentRound() {
        // Round counting is skipped when rounds are unlimited, so currentRound keeps its value.
        if (this.roundCount < Game.UNLIMITED_PACK_ROUND) {
            currentRound--
        }
    }

    fun increaseCurrentRound() {
        if (this.roundCount < Game.UNLIMITED_PACK_ROUND) {
            currentRound++
        }
    }

    /**
     * Sets the value directly without checking it against roundCount, such as when restoring saved
     * state.
     */
    fun restoreCurrentRound(round: Int) {
        currentRound = round
    }

    fun resetCurrentRound() {
        currentRound = roundCount
    }
}
