/*
 * Tests one rule about the game's piles or pack, such as a pile's size, the order of its cards,
 * one specific card, or the group a move comes from. An instance is built either by decoding a
 * BitStack or from a preset type code, and both constructors fill the same fields. These fields
 * are a check type, a pile group index, a pile number that is either absolute or added to the
 * current pile number, and card, order and size data that depend on the type. check dispatches on
 * the type after resolving the target pile through getTestPile, and getMaxSize with
 * isMaxSizeCondition report when the rule caps the pile's own size.
 */
package com.telsafen.android.solitaires

internal class ConditionElement : Condition {
    private val game: Game
    private val type: Int
    private val groupNumber: Int
    /**
     * Absolute pile index when isDirectPileNumber is true, otherwise a signed offset added to the
     * pile number passed to check, so 0 means the pile being checked and -1 the one before it.
     */
    private var pileNumber: Int
    private var isDirectPileNumber: Boolean
    /**
     * Index of the card to test, counted from the first card or from the last when isCardFromEnd
     * is set; only CHECK_CARD uses it.
     */
    private val cardNumber: Int
    private val isCardFromEnd: Boolean
    private val cardRule: CardOrder
    /**
     * One of SIZE_EQUAL, SIZE_LESS or SIZE_MORE, compared against size by the pile and pack size
     * checks.
     */
    private val sizeType: Int
    private val size: Int

    /**
     * Reads in a fixed order: the type, then group and pile addressing unless the type is
     * CHECK_PACK_SIZE, then the data for that type. The read order must match the layout of the
     * data, or every later field is misread.
     */
    constructor(game: Game, stack: BitStack) {
        this.game = game
        type = stack.readInt(3)
        // the pack size check is not bound to a pile group
        if (CHECK_PACK_SIZE != type) {
            groupNumber = stack.readInt(game.indexSize!!)
            // A source check only needs the group, so no pile addressing is read and the pile is
            // fixed to absolute index 0.
            if (CHECK_SOURCE == type) {
                pileNumber = 0;
                isDirectPileNumber = true;
            } else {
                // Selects the addressing mode; the MORE and LESS modes read a magnitude and store
                // it as a positive or negative offset from the current pile, and any other value
                // reads nothing and means the current pile.
                when (stack.readInt(2)) {
                    PILE_NUMBER_DIRECT -> {
                        pileNumber = stack.readIntF(4, 10);
                        isDirectPileNumber = true;
                    }
                    PILE_NUMBER_RELATIVE -> {
                        pileNumber = 0;
                        isDirectPileNumber = false;
                    }
                    PILE_NUMBER_RELATIVE_MORE -> {
                        pileNumber = stack.readIntF(4, 10);
                        isDirectPileNumber = false;
                    }
                    PILE_NUMBER_RELATIVE_LESS -> {
                        pileNumber = -stack.readIntF(4, 10);
                        isDirectPileNumber = false;
                    }
                    else -> {
                        pileNumber = 0;
                        isDirectPileNumber = false;
                    }
                }
            }
        } else {
            groupNumber = 0
            isDirectPileNumber = true
            pileNumber = 0
        }

        var rule = CardOrder()

        // Only CHECK_CARD, the size checks, CHECK_CARDS_ORDER and CHECK_IS_CARD_EXISTS read extra
        // data; the other types keep the default CardOrder and zeros.
        when (type) {
            CHECK_CARD -> {
                isCardFromEnd = stack.readFlag()
                cardNumber = stack.readInt(1, 6)
                rule = CardOrder(game, stack)
                sizeType = 0
                size = 0
            }
            CHECK_PILE_SIZE,
            CHECK_PACK_SIZE -> {
                isCardFromEnd = false
                cardNumber = 0

                sizeType = stack.readInt(1, 2)
                // Without the flag the size stays 0; with it the value read is raised by one, so a
                // read of 0 gives size 1.
                if (stack.readFlag()) {
                    size = stack.readIntF(4, 13) + 1
                } else {
                    size = 0
                }
            }
            CHECK_CARDS_ORDER -> {
                rule = CardOrder(game, stack)
                cardNumber = 0
                sizeType = 0
                size = 0
                isCardFromEnd = false
            }
            CHECK_IS_CARD_EXISTS -> {
                cardNumber = 0
                sizeType = 0
                size = 0
                isCardFromEnd = false
                rule = CardOrder(game, stack)
            }
            else -> {
                cardNumber = 0
                sizeType = 0
                size = 0
                isCardFromEnd = false
            }
        }
        // Assigned once after the when because cardRule is a val and only some branches replace
        // the default rule.
        cardRule = rule
    }

    /**
     * Builds a preset condition: type is one of the CONDITION_TYPE_* codes, data is its size or
     * rank direction, and pileNumber is a pile index or one of the negative sentinels.
     */
    constructor(game: Game, type: Int, data: Int, groupIndex: Int, pileNumber: Int) {
        this.game = game
        this.groupNumber = groupIndex
        // ONE_MORE_PILE_NUMBER gives offset +1, ONE_LESS_PILE_NUMBER gives -1, and
        // RELATIVE_PILE_NUMBER or any other negative value gives 0, the current pile; 0 and above
        // are absolute indices.
        when (pileNumber) {
            ONE_MORE_PILE_NUMBER -> {
                this.pileNumber = 1;
                isDirectPileNumber = false;
            }
            ONE_LESS_PILE_NUMBER -> {
                this.pileNumber = -1;
                isDirectPileNumber = false;
            }
            RELATIVE_PILE_NUMBER -> {
                this.pileNumber = 0;
                isDirectPileNumber = false;
            }
            else -> {
                if (pileNumber < 0) {
                    this.pileNumber = 0;
                    isDirectPileNumber = false;
                } else {
                    this.pileNumber = pileNumber;
                    isDirectPileNumber = true;
                }
            }
        }

        var rule = CardOrder()
        var exactSize = data
        when (type) {
            // sizeType stays 0, which is SIZE_EQUAL, so a preset size condition needs exactly data
            // cards; data 0 means the pile must be empty.
            CONDITION_TYPE_SIZE -> this.type = CHECK_PILE_SIZE
            CONDITION_TYPE_ASCENDING_ORDER -> {
                this.type = CHECK_CARDS_ORDER
                rule = CardOrder(game, CardOrder.CUSTOM_RANK_UP, CardOrder.CUSTOM_SUIT_EQUAL, true)
                exactSize = 0
            }
            CONDITION_TYPE_DESCENDING_ORDER -> {
                this.type = CHECK_CARDS_ORDER
                rule = CardOrder(game, CardOrder.CUSTOM_RANK_DOWN, CardOrder.CUSTOM_SUIT_EQUAL, true)
                exactSize = 0
            }
            CONDITION_TYPE_FIRST_CARD_RANK -> {
                val rankOrder: Int
                this.type = CHECK_CARD
                // data -1 picks CUSTOM_RANK_DOWN, 1 picks CUSTOM_RANK_UP, anything else
                // CUSTOM_RANK_EQUAL; with cardNumber 0 and isCardFromEnd false, the pile's first
                // card is tested.
                rankOrder = when (data) {
                    -1 -> CardOrder.CUSTOM_RANK_DOWN
                    1 -> CardOrder.CUSTOM_RANK_UP
                    else -> CardOrder.CUSTOM_RANK_EQUAL
                }
                rule = CardOrder(game, rankOrder, CardOrder.CUSTOM_SUIT_ANY, true)
                exactSize = 0
            }
            CONDITION_TYPE_SOURCE -> {
                this.type = CHECK_SOURCE
                exactSize = 0
            }
            else -> {
                this.type = CHECK_FAIL
                exactSize = 0
            }
        }

        cardNumber = 0
        sizeType = 0
        isCardFromEnd = false
        size = exactSize
        cardRule = rule
    }

    /**
     * Finds the group by groupNumber, then the pile by absolute number or by offset from
     * currentPileNumber, returning null if either index is out of range. For example, offset -1 on
     * pile 0 gives -1 and yields null, which every pile-based check treats as a pass.
     */
    private fun getTestPile(currentPileNumber: Int): Pile? {
        val numberOfPileGroups = game.groups!!.size
        if (groupNumber < 0 || groupNumber >= numberOfPileGroups) {
            return null
        }

        val group = game.groups!![groupNumber]
        val number = if (isDirectPileNumber) pileNumber else pileNumber + currentPileNumber
        if (number < 0 || number >= group.piles!!.size) {
            return null
        }

        return group.piles!![number]
    }

    /**
     * cardMask is matched against pile cards, currentPileNumber anchors relative pile numbers, and
     * isFinish relaxes the empty-pile test. Types without a branch, and size checks with an
     * unmatched sizeType, fall through to false.
     */
    override fun check(cardMask: Int, currentPileNumber: Int, srcGroup: PileGroup?, isFinish: Boolean): Boolean {
        when (type) {
            CHECK_SOURCE -> {
                // Passes when no source group is given or groupNumber is out of range; otherwise
                // only a move from exactly that group object passes.
                if (srcGroup != null && groupNumber >= 0 && groupNumber < game.groups!!.size) {
                    return srcGroup === game.groups!![groupNumber]
                }
                return true
            }
            CHECK_IS_LAST_CARD_OPENED -> {
                val pile = getTestPile(currentPileNumber) ?: return true
                // An empty pile has no last card and counts as passing.
                return pile.lastCard?.isOpened ?: true
            }
            CHECK_IS_CARD_EXISTS -> {
                val pile = getTestPile(currentPileNumber) ?: return true

                // Passes if, for any pile card, a mask from cardRule.getNextCard shares both a
                // suit bit and a rank bit with cardMask; an empty pile never passes here.
                for (card in pile) {
                    val maskArray = intArrayOf(card.mask)
                    for (mask in cardRule.getNextCard(maskArray)) {
                        val check = cardMask and mask
                        // both a suit bit and a rank bit have to match
                        if (0 != check and Card.SUIT_MASK && 0 != check and Card.RANK_MASK) {
                            return true
                        }

                    }
                }
                return false
            }
            CHECK_CARDS_ORDER -> {
                val pile = getTestPile(currentPileNumber) ?: return true
                // Fewer than two cards cannot break an order, so such a pile passes.
                if (pile.size < 2) {
                    return true
                }

                var card: Card? = pile.firstCard
                if (card == null) {
                    return false
                }
                if (!card.isOpened) {
                    return false
                }

                var maskArray = intArrayOf(card!!.mask)
                var nextMaskArray = cardRule.getNextCard(maskArray)
                var passed: Boolean

                for (i in 1 until pile.size) {
                    card = pile[i]
                    if (!card!!.isOpened) {
                        return false
                    }
                    passed = false
                    // The card must fit wholly inside one expected mask, setting no bit outside
                    // it.
                    for (mask in nextMaskArray) {
                        if ((mask and card.mask) == card.mask) {
                            passed = true
                            break
                        }
                    }

                    if (!passed) {
                        return false
                    }
                    // A joker does not reset the expected masks: they are advanced again from the
                    // masks it matched, so the card after a joker is checked two getNextCard steps
                    // past the last non-joker card.
                    if (Card.JOKER != card.rank) {
                        maskArray = intArrayOf(card.mask)
                        nextMaskArray = maskArray
                    }
                    nextMaskArray = cardRule.getNextCard(nextMaskArray)
                }

                return true
            }
            CHECK_CARD -> {
                val pile = getTestPile(currentPileNumber) ?: return true
                // For 5 cards with cardNumber 0 counted from the end, index 4 is tested; a pile
                // that is too short, an empty one included, fails.
                if (cardNumber >= pile.size) {
                    return false
                }
                val card = pile[if (isCardFromEnd) pile.size - 1 - cardNumber else cardNumber]

                if (card == null) {
                    return false
                }

                // Matches backwards: the masks cardRule.getPrevCard gives for cardMask are
                // compared with the pile card, needing a shared suit bit and rank bit.
                for (mask in cardRule.getPrevCard(intArrayOf(cardMask))) {
                    val check = card.mask and mask
                    // both a suit bit and a rank bit have to match
                    if (check and Card.SUIT_MASK != 0 && check and Card.RANK_MASK != 0) {
                        return true
                    }
                }
                return false
            }
            CHECK_PILE_SIZE -> {
                val pile = getTestPile(currentPileNumber) ?: return true
                when (sizeType) {
                    SIZE_EQUAL -> {
                        val valid:Boolean = pile.size == size
                        // At finish, a size-0 rule also accepts a pile holding only jokers: two
                        // jokers give size 2, which is not equal, yet the loop finds no other card
                        // and returns true.
                        if (!valid && isFinish && 0 == size) {
                            for (card in pile) {
                                if (Card.JOKER != card!!.rank) {
                                    return false
                                }
                            }
                            return true
                        }
                        return valid
                    }
                    // Both bounds are strict: size 3 with SIZE_MORE needs at least 4 cards.
                    SIZE_MORE -> return pile.size > size
                    SIZE_LESS -> return pile.size < size
                }
            }
            // Compares the game's pack size the same way, with no pile or group involved.
            CHECK_PACK_SIZE -> when (sizeType) {
                SIZE_EQUAL -> return game.pack!!.size == size
                SIZE_MORE -> return game.pack!!.size > size
                SIZE_LESS -> return game.pack!!.size < size
            }
        }
        return false
    }

    /**
     * Only a size cap on the pile's own group reports a limit; any other condition returns
     * Int.MAX_VALUE, so the minimum taken by ConditionGroup ignores it. The bound is strict: a
     * returned 5 lets check pass only for piles of at most 4 cards.
     */
    override fun getMaxSize(pile: Pile): Int {
        if (isMaxSizeCondition(pile.group!!.index)) {
            return size
        }

        return Int.MAX_VALUE
    }

    /**
     * True only for a SIZE_LESS pile-size check on the given group that targets the current pile
     * itself, with relative addressing and offset 0.
     */
    override fun isMaxSizeCondition(groupIndex: Int): Boolean {
        return (CHECK_PILE_SIZE == type
                && groupNumber == groupIndex
                && SIZE_LESS == sizeType
                && !isDirectPileNumber
                && 0 == pileNumber)
    }

    companion object {
        /**
         * Check types decoded from the stack or mapped from the preset codes.
         */
        private const val CHECK_CARD = 0
        private const val CHECK_PILE_SIZE = 1
        private const val CHECK_PACK_SIZE = 2
        private const val CHECK_IS_CARD_EXISTS = 3
        private const val CHECK_CARDS_ORDER = 4
        private const val CHECK_IS_LAST_CARD_OPENED = 5
        private const val CHECK_SOURCE = 6
        private const val CHECK_FAIL = 7
        /**
         * Pile addressing modes read from the stack.
         */
        private const val PILE_NUMBER_DIRECT = 0
        private const val PILE_NUMBER_RELATIVE = 1
        private const val PILE_NUMBER_RELATIVE_MORE = 2
        private const val PILE_NUMBER_RELATIVE_LESS = 3
        private const val SIZE_EQUAL = 0
        private const val SIZE_LESS = 1
        private const val SIZE_MORE = 2
        /**
         * Preset codes accepted by the second constructor.
         */
        const val CONDITION_TYPE_SIZE = 0
        const val CONDITION_TYPE_ASCENDING_ORDER = 1
        const val CONDITION_TYPE_DESCENDING_ORDER = 2
        const val CONDITION_TYPE_SOURCE = 3
        const val CONDITION_TYPE_FIRST_CARD_RANK = 4
        /**
         * Negative pileNumber sentinels for the second constructor; each selects relative
         * addressing.
         */
        const val RELATIVE_PILE_NUMBER = -1
        const val ONE_MORE_PILE_NUMBER = -2
        const val ONE_LESS_PILE_NUMBER = -3
    }
}
