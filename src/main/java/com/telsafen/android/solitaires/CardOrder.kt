/*
 * Describes which cards may follow one another, or be removed together, in a solitaire. It holds a
 * list of rules, and a card or group passes when any single rule accepts it. Each rule pairs a
 * suit condition with a rank condition and works on bitmasks, with suit bits in 0xF0000 and rank r
 * at bit r, where rank 0 is the joker. Rules are read from a packed BitStack, built from the
 * public custom codes, or built as a rank-sum rule. Callers ask for the next or previous allowed
 * card masks, check a run in a CardList with checkOrder, or check a group of pile cards with
 * checkTrashPiles; an empty rule list accepts everything.
 */
package com.telsafen.android.solitaires

import java.util.Vector
import kotlin.math.max

class CardOrder {
    /**
     * Alternative rules; as the isEmpty checks in the members below show, an empty array means no
     * restriction.
     */
    private val order: Array<Element>

    constructor(game: Game, stack: BitStack) {
        // Elements are read one after another from the same stack, so the count must be read
        // first; the array holds one more element than the value read.
        val n = stack.readInt(1, 4) + 1
        order = Array(n) { Element(game, stack) }
    }

    /**
     * No rules: every check below treats this as accepting any card, and maxTrashCards falls back
     * to 2.
     */
    constructor() {
        order = arrayOf()
    }

    /**
     * Shorthand with no direct rank or suit data; rankDirect and suitDirect are passed as 0.
     */
    constructor(game: Game, rankOrder: Int, suitOrder: Int, rankAndSuitOrder: Boolean):
            this(game, rankOrder, 0, suitOrder, 0, rankAndSuitOrder)

    constructor(game: Game, rankOrder: Int, rankDirect: Int,
                suitOrder: Int, suitDirect: Int, rankAndSuitOrder: Boolean) {
        // Up-or-down has no single internal rule, so it is split into an up element and a down
        // element, and a card passes if either does.
        order = if (rankOrder == CUSTOM_RANK_UP_OR_DOWN) {//Up or down
            // When rank and suit must hold together, or the suit does not matter, the suit
            // condition is attached to each rank element. Otherwise it becomes its own any-rank
            // element, so a card passes on rank alone or on suit alone. For example, up-or-down
            // with equal suit and rankAndSuitOrder false yields three elements: up with any suit,
            // down with any suit, and any rank with equal suit.
            if (suitOrder == CUSTOM_SUIT_ANY || rankAndSuitOrder)
                arrayOf(
                    Element(game, CUSTOM_RANK_UP, 0, suitOrder, suitDirect),
                    Element(game, CUSTOM_RANK_DOWN, 0, suitOrder, suitDirect)
                )
            else arrayOf(
                    Element(game, CUSTOM_RANK_UP, 0, CUSTOM_SUIT_ANY, 0),
                    Element(game, CUSTOM_RANK_DOWN, 0, CUSTOM_SUIT_ANY, 0),
                    Element(game, CUSTOM_RANK_ANY, 0, suitOrder, suitDirect),
                )
        } else {
            // Same choice for a single rank rule: one combined element, or a rank element and a
            // suit element as alternatives.
            if (suitOrder == CUSTOM_SUIT_ANY || rankAndSuitOrder)
                arrayOf(Element(game, rankOrder, rankDirect, suitOrder, suitDirect))
            else arrayOf(
                    Element(game, rankOrder, rankDirect, CUSTOM_SUIT_ANY, 0),
                    Element(game, CUSTOM_RANK_ANY, 0, suitOrder, suitDirect)
                )
        }
    }

    /**
     * Rule that the ranks of a group add up to sum, with any suit.
     */
    constructor(game: Game, sum: Int) {
        order = arrayOf(Element(game, sum))
    }

    /**
     * Collects, for every input mask and every element, the mask of cards that may come next. Each
     * result is ORed into an earlier entry that has exactly the same suit bits or exactly the same
     * rank bits; otherwise it is appended. Results that differ in both suit and rank therefore
     * stay separate entries instead of widening into every suit-rank combination.
     */
    fun getNextCard(cardMasks: IntArray): IntArray {
        val result = Vector<Int>()
        for (mask in cardMasks) {
            for (e in order) {
                val item = e.getNextCard(mask)
                val suit = item and Card.SUIT_MASK
                val rank = item and Card.RANK_MASK
                val index = result.indexOfFirst { mask ->
                    (mask and Card.SUIT_MASK) == suit || (mask and Card.RANK_MASK) == rank
                }
                if (index >= 0) result[index] = result[index] or item
                else result.add(item)
            }
        }
        return result.toIntArray()
    }

    /**
     * Mirror of getNextCard using each element's getPrevCard, with the same merge of entries that
     * share suit bits or rank bits.
     */
    fun getPrevCard(cardMasks: IntArray): IntArray {
        val result = Vector<Int>()
        for (mask in cardMasks) {
            for (e in order) {
                val item = e.getPrevCard(mask)
                val suit = item and Card.SUIT_MASK
                val rank = item and Card.RANK_MASK
                val index = result.indexOfFirst { mask ->
                    (mask and Card.SUIT_MASK) == suit || (mask and Card.RANK_MASK) == rank
                }
                if (index >= 0) result[index] = result[index] or item
                else result.add(item)
            }
        }
        return result.toIntArray()
    }

    /**
     * Largest group that any element may remove; with no rules it is 2.
     */
    val maxTrashCards: Int
        get() {
            if (order.isEmpty()) return 2
            var result = 0
            for (e in order) {
                result = max(result, e.maxTrashCards)
            }
            return result
        }

    /**
     * Passes if any element accepts the whole group; with no rules every group passes.
     */
    fun checkTrashPiles(piles: Vector<PileCard>): Boolean {
        if (order.isEmpty()) return true
        for (e in order) {
            if (e.checkTrashPiles(piles)) return true
        }
        return false
    }

    /**
     * Checks count cards starting at index number. With jokers disabled, a rank-0 card anywhere in
     * the range fails before any rule is tried. Otherwise the run passes when some element accepts
     * all of it, or when there are no rules.
     */
    fun checkOrder(list: CardList, number: Int, count: Int, enableJokers: Boolean): Boolean {
        if (!enableJokers)
            for (card in list[number until number + count])
                if (card.rank == 0) return false

        if (order.isEmpty()) return true
        for (e in order) {
            if (e.checkOrder(list, number, count, enableJokers)) return true
        }
        return false
    }

    /**
     * True when there are no rules or when some element restricts neither suit nor rank.
     */
    val isAnyCard: Boolean
        get() {
            if (order.isEmpty()) return true

            for (e in order) {
                if (e.isAnyCard) return true
            }
            return false
        }

    val isEmpty: Boolean
        get() = order.isEmpty()

    /**
     * One rule: a suit condition (suitRule, plus a suit mask for the direct case) and a rank
     * condition (rankRule plus rankData). rankData holds the step for up or down, the target for a
     * sum, the mirror parameter for the symmetric rules, or a rank bitmask for the direct case.
     */
    private class Element {
        val game: Game
        private val suitRule: Int
        private val suit: Int
        private val rankRule: Int
        private val rankData: Int

        // Reads, in this fixed order, a 3-bit suit rule, a 4-bit suit mask only for the direct
        // suit rule, a 3-bit rank rule, and then the rank data that rule needs; changing the order
        // or widths would misread stored data.
        internal constructor(game: Game, stack: BitStack) {
            this.game = game
            suitRule = stack.readInt(3)
            // The 4 bits are shifted into the suit area 0xF0000 so they can be ANDed with card
            // masks.
            suit = if (suitRule == SUIT_DIRECT) stack.readInt(4) shl 16
            else 0
            rankRule = stack.readInt(3)
            rankData = when (rankRule) {
                // The step is 1 unless the flag is set, in which case 3 more bits give a step of 2
                // to 9.
                RANK_INCREASE, RANK_DECREASE -> if (stack.readFlag()) stack.readInt(3) + 2
                else 1

                RANK_SUM -> stack.readInt(4, 8) + 2
                RANK_SYMMETRIC, RANK_PAIR_SYMMETRIC -> stack.readInt(4)
                // 14 bits, bits 0 to 13, matching the rank bit positions used in getRank.
                RANK_DIRECT -> stack.readInt(14)
                else -> 0
            }
        }

        // Maps the public CUSTOM_* codes to internal rule codes, which use different numbers;
        // unknown codes become the any rule. Up and down always get a step of 1.
        constructor(game: Game, rankOrder: Int, rankDirect: Int, suitOrder: Int, suitDirect: Int) {
            this.game = game
            suitRule = when (suitOrder) {
                CUSTOM_SUIT_EQUAL -> SUIT_EQUAL
                CUSTOM_SUIT_RED_BLACK -> SUIT_RED_BLACK
                CUSTOM_SUIT_COLOR -> SUIT_EQUAL_COLOR
                CUSTOM_SUIT_DIRECT -> SUIT_DIRECT
                else -> SUIT_ANY
            }
            suit = suitDirect

            rankRule = when (rankOrder) {
                CUSTOM_RANK_EQUAL -> RANK_EQUAL
                CUSTOM_RANK_UP -> RANK_INCREASE
                CUSTOM_RANK_DOWN -> RANK_DECREASE
                CUSTOM_RANK_DIRECT -> RANK_DIRECT
                else -> RANK_ANY
            }
            rankData = when (rankOrder) {
                CUSTOM_RANK_EQUAL -> 0
                CUSTOM_RANK_UP, CUSTOM_RANK_DOWN -> 1
                CUSTOM_RANK_DIRECT -> rankDirect
                else -> 0
            }
        }

        constructor(game: Game, sum: Int) {
            this.game = game
            suitRule = SUIT_ANY
            suit = 0
            rankRule = RANK_SUM
            rankData = sum
        }

        // Suit bits of a card mask are 0xF0000, one bit per suit
        fun getSuit(cardMask: Int): Int {
            // Returns the suits allowed for the next card. Red-black gives the opposite color
            // group of each color present, and equal color gives the same groups back.
            return when (suitRule) {
                SUIT_ANY -> Card.SUIT_MASK
                SUIT_EQUAL -> cardMask and Card.SUIT_MASK
                SUIT_RED_BLACK -> (if (cardMask and Card.BLACK_MASK != 0) Card.RED_MASK else 0) or
                        (if (cardMask and Card.RED_MASK != 0) Card.BLACK_MASK else 0)
                SUIT_EQUAL_COLOR -> (if (cardMask and Card.BLACK_MASK != 0) Card.BLACK_MASK else 0) or
                        (if (cardMask and Card.RED_MASK != 0) Card.RED_MASK else 0)
                SUIT_DIFFERENT -> {
                    var result = 0
                    // Each present suit allows the other three: one bit set gives the three
                    // others, and two or more bits set give all four suits.
                    if (cardMask and 0x10000 != 0) result = result or 0xE0000
                    if (cardMask and 0x20000 != 0) result = result or 0xD0000
                    if (cardMask and 0x40000 != 0) result = result or 0xB0000
                    if (cardMask and 0x80000 != 0) result = result or 0x70000
                    result
                }
                SUIT_DIFFERENT_BUT_EQUAL_COLOR -> {
                    var result = 0
                    // Swaps the suit within each pair 0x10000/0x20000 and 0x40000/0x80000, so
                    // these pairs act as same-color partners.
                    if (cardMask and 0x10000 != 0) result = result or 0x20000
                    if (cardMask and 0x20000 != 0) result = result or 0x10000
                    if (cardMask and 0x40000 != 0) result = result or 0x80000
                    if (cardMask and 0x80000 != 0) result = result or 0x40000
                    result
                }
                SUIT_DIRECT -> suit
                else -> 0
            }
        }

        // Returns the rank bits allowed for the next card. The loops test bit r for rank r
        // starting at bit 1, so the joker bit is never an input.
        fun getRank(cardMask: Int): Int {
            return when (rankRule) {
                RANK_ANY -> Card.RANK_MASK
                RANK_EQUAL -> cardMask and Card.RANK_MASK
                RANK_DIRECT -> rankData
                // Maps each present rank r to 2*rankData+2-r, wrapped into 1..13, which mirrors
                // around rankData+1. With rankData 6, Ace gives King, 7 gives itself and 5 gives
                // 9.
                RANK_SYMMETRIC -> {
                    var result = 0
                    var mask = 1 shl 1
                    for (rank in 1 until 14) {
                        if (cardMask and mask != 0) result =
                            result or (1 shl normalizeRank(rankData + rankData + 2 - rank))
                        mask = mask shl 1
                    }
                    result
                }

                // Same mirror shifted by one, 2*rankData+3-r: with rankData 6, a 7 pairs with 8,
                // and an Ace gives 14, which wraps to Ace.
                RANK_PAIR_SYMMETRIC -> {
                    var result = 0
                    var mask = 1 shl 1
                    for (rank in 1 until 14) {
                        if (cardMask and mask != 0) result =
                            result or (1 shl normalizeRank(rankData + rankData + 3 - rank))
                        mask = mask shl 1
                    }
                    result
                }

                // Each present rank r allows rankData-r wrapped into 1..13. With a sum of 13, a 5
                // allows 8, and a King gives 0, which wraps to King.
                RANK_SUM -> {
                    var result = 0
                    var mask = 1 shl 1
                    for (rank in 1 until 14) {
                        if (cardMask and mask != 0) result = result or (1 shl normalizeRank(rankData - rank))
                        mask = mask shl 1
                    }
                    result
                }

                else -> 0
            }
        }

        // Up and down shift the rank bits by the step and return at once. Unless isNoWrap is set,
        // bits shifted past King re-enter from Ace: with step 1, King (bit 13) shifted right by 12
        // lands on Ace (bit 1). Joker bits are dropped from the input ranks first.
        fun getNextCard(cardMask: Int): Int {
            val suitResult = getSuit(cardMask)
            val rankResult = when (rankRule) {
                RANK_INCREASE -> {
                    val mask = cardMask and Card.RANK_MASK_WITHOUT_JOKER
                    val rankShiftMask = (mask shl rankData) and Card.RANK_MASK_WITHOUT_JOKER
                    return suitResult or rankShiftMask or
                            if (game.isNoWrap) 0 else ((mask shr 13 - rankData) and Card.RANK_MASK_WITHOUT_JOKER)
                }
                // Down shifts toward lower ranks; with step 1 and wrap allowed, an Ace wraps to
                // King through a left shift of 12.
                RANK_DECREASE -> {
                    val mask = cardMask and Card.RANK_MASK_WITHOUT_JOKER
                    val rankShiftMask = (mask shr rankData) and Card.RANK_MASK_WITHOUT_JOKER
                    return suitResult or rankShiftMask or
                            if (game.isNoWrap) 0 else ((mask shl 13 - rankData) and Card.RANK_MASK_WITHOUT_JOKER)
                }
                else -> getRank(cardMask)
            }
            return suitResult or rankResult
        }

        // Inverse of getNextCard: ranks move down for up and up for down, with the same wrap.
        // Every other rule gives the same result as getNextCard.
        fun getPrevCard(cardMask: Int): Int {
            val suitResult = getSuit(cardMask)
            val rankResult = when (rankRule) {
                RANK_INCREASE -> {
                    val mask = cardMask and Card.RANK_MASK_WITHOUT_JOKER
                    val rankShiftMask = (mask shr rankData) and Card.RANK_MASK_WITHOUT_JOKER
                    return suitResult or rankShiftMask or
                            if (game.isNoWrap) 0 else ((mask shl 13 - rankData) and Card.RANK_MASK_WITHOUT_JOKER)
                }
                RANK_DECREASE -> {
                    val mask = cardMask and Card.RANK_MASK_WITHOUT_JOKER
                    val rankShiftMask = (mask shl rankData) and Card.RANK_MASK_WITHOUT_JOKER
                    return suitResult or rankShiftMask or
                            if (game.isNoWrap) 0 else ((mask shr (13 - rankData)) and Card.RANK_MASK_WITHOUT_JOKER)
                }
                else -> getRank(cardMask)
            }
            return suitResult or rankResult
        }

        // Number of cards this element may remove together: 1 for any or direct rank, rankData for
        // a sum rule, and 2 for the two-card rules.
        val maxTrashCards: Int
            get() = when (rankRule) {
                RANK_ANY, RANK_DIRECT -> 1
                RANK_SUM -> rankData
                else -> 2
            }

        // Fails on an empty group or on any missing or face-down card, then needs both the rank
        // and the suit condition. The reference card is taken from the first pile at its number
        // index.
        fun checkTrashPiles(piles: Vector<PileCard>): Boolean {
            if (piles.isEmpty()) return false

            for (pc in piles) {
                val c = pc.card
                if (c == null || !c.isOpened) return false
            }
            val first = piles[0].pile[piles[0].number] ?: return false

            return checkTrashPilesRank(piles, first) && checkTrashPilesSuit(piles, first)
        }

        // Rules that judge the whole group return in the first when. The rest compare exactly two
        // cards, the first pile's card and the second pile's card, and a joker on either side
        // passes.
        private fun checkTrashPilesRank(piles: Vector<PileCard>, firstCard: Card): Boolean {
            when (rankRule) {
                RANK_ANY -> return true

                RANK_SUM -> {
                    var zeroCount = 0
                    var rankSum = 0
                    for (pc in piles) {
                        val c = pc.card ?: return false
                        if (c.rank == 0) {
                            zeroCount++
                            continue
                        }
                        rankSum += c.rank
                    }
                    // With no jokers, the real ranks must add up to exactly the target.
                    if (zeroCount == 0) {
                        if (rankSum != rankData) return false
                    } else {
                        // With jokers, the real cards must leave at least 1 for each joker, and each
                        // joker can cover at most 13 of it. Example: a target of 13 with a 5 and
                        // one joker passes (8 left), but a King with one joker fails because
                        // nothing is left for the joker.
                        if (rankData - rankSum < zeroCount || rankData - rankSum > zeroCount * 13) return false
                    }
                    return true
                }

                RANK_DIRECT -> {
                    for (pc in piles) {
                        val c = pc.card ?: return false
                        if (c.rank != 0 && (c.rankMask and rankData) == 0) return false
                    }
                    return true
                }
            }

            if (piles.size != 2) return false

            val current = piles[1].card ?: return false

            if (!current.isOpened) return false

            when (rankRule) {
                RANK_EQUAL -> if (firstCard.rank != current.rank && firstCard.rank != 0 && current.rank != 0) return false

                // Direction is not checked, only the absolute difference. With wrap allowed, King
                // and Ace differ by 12 and pass for step 1, because 13-12 is 1.
                RANK_INCREASE, RANK_DECREASE -> {
                    var diff = firstCard.rank - current.rank
                    if (diff < 0) diff = -diff
                    if (rankData != diff && (game.isNoWrap || 13 - diff != rankData) && firstCard.rank != 0
                        && current.rank != 0
                    ) return false
                }

                // Ranks must mirror as in getRank: with rankData 6, a 4 needs a 10.
                RANK_SYMMETRIC -> if (firstCard.rank != 0 && current.rank != 0
                    && current.rank != normalizeRank((rankData + 1) * 2 - firstCard.rank)
                ) return false

                // With rankData 6, a 4 needs an 11.
                RANK_PAIR_SYMMETRIC -> if (firstCard.rank != 0 && current.rank != 0
                    && current.rank != normalizeRank(rankData * 2 + 3 - firstCard.rank)
                ) return false
            }
            return true
        }

        // For equal suit or equal color, each card is compared with the last non-joker seen.
        // Jokers therefore never break the chain, and a leading joker allows anything until a real
        // card appears.
        private fun checkTrashPilesSuit(piles: Vector<PileCard>, firstCard: Card): Boolean {
            var first = firstCard
            when (suitRule) {
                SUIT_ANY -> {}

                SUIT_EQUAL -> for (pc in piles) {
                    val c = pc.card ?: return false
                    if (c.suit != first.suit && c.rank != 0 && first.rank != 0) return false
                    if (c.rank != 0) first = c
                }
                SUIT_EQUAL_COLOR -> for (pc in piles) {
                    val c = pc.card ?: return false
                    if (c.color != first.color && c.rank != 0 && first.rank != 0) return false
                    if (c.rank != 0) first = c
                }

                SUIT_DIRECT -> for (pc in piles) {
                    val c = pc.card ?: return false
                    // Each non-joker must have a suit in the allowed suit mask.
                    if ((c.suitMask and suit) == 0 && c.rank != 0) return false
                }

                SUIT_RED_BLACK -> {
                    if (piles.size != 2) return false
                    val c = piles[1].card ?: return false
                    // Suits whose index divided by 2 match count as the same color here, so such a
                    // pair fails unless one card is a joker.
                    if ((first.suit / 2 == c.suit / 2) && first.rank != 0 && c.rank != 0) return false
                }

                SUIT_DIFFERENT_BUT_EQUAL_COLOR -> {
                    if (piles.size != 2) return false
                    val c = piles[1].card ?: return false
                    // Needs the same color but a different suit, unless one card is a joker.
                    if (first.rank != 0 && c.rank != 0
                        && (first.color != c.color || first.suit == c.suit)
                    ) return false
                }

                SUIT_DIFFERENT -> {
                    // More than four piles fail outright, even with jokers. Each non-joker is then
                    // compared with every earlier non-joker for a repeated suit.
                    if (piles.size > 4) return false
                    for (i in piles.indices) {
                        val cr = piles[i].card ?: return false
                        if (cr.rank == 0) continue

                        for (j in 0 until i) {
                            val c = piles[j].card ?: return false
                            if (cr.suit == c.suit && c.rank != 0) return false
                        }
                    }
                }
            }
            return true
        }

        // Walks the run while keeping the mask of allowed next cards; a joker base starts from
        // every non-joker card. A real card must fit wholly inside the mask and replaces the mask
        // with its own before advancing. A joker leaves the mask unchanged and only advances it,
        // standing for any allowed card. With step-1 up, a 5 then a joker allows a 7 next.
        fun checkOrder(list: CardList, number: Int, count: Int, isEnableJokers: Boolean): Boolean {
            val base = list[number] ?: return false

            if (!base.isOpened || base.rank == 0 && !isEnableJokers) return false

            var mask = getNextCard(if (base.rank == 0) Card.SUIT_RANK_MASK_WITHOUT_JOKER else base.mask)

            for (card in list[number + 1 until number + count]) {
                if (!card.isOpened || card.rank == 0 && !isEnableJokers) return false
                if (card.rank > 0) {
                    if ((mask and card.mask) != card.mask) return false
                    mask = card.mask
                }
                mask = getNextCard(mask)
            }
            return true
        }

        // Wraps into 1..13 in steps of 13: 0 becomes 13, 14 becomes 1 and -2 becomes 11.
        fun normalizeRank(rank: Int): Int {
            var result = rank
            while (result > 13) result -= 13
            while (result < 1) result += 13
            return result
        }

        val isAnyCard: Boolean
            get() = suitRule == SUIT_ANY && rankRule == RANK_ANY

        // Internal rule codes as stored in packed data. They differ from the public CUSTOM_*
        // codes, which cover only a subset and are mapped in the custom constructor; for example,
        // internal 4 is SUIT_DIFFERENT while CUSTOM_SUIT_DIRECT is 4.
        companion object {
            private const val SUIT_ANY = 0 //Не важно
            private const val SUIT_EQUAL = 1 //мастей совпадают
            private const val SUIT_RED_BLACK =
                2 //чередование красной и чёрной масти. Требуются 2 карты или стопки
            private const val SUIT_EQUAL_COLOR =
                3 //цвет совпадает
            private const val SUIT_DIFFERENT =
                4 //все масти различные. Не более 4 карт или стопок
            private const val SUIT_DIFFERENT_BUT_EQUAL_COLOR =
                5 //масти различные, цвет совпадает. Требуются 2 карты или стопки
            private const val SUIT_DIRECT =
                6 //масть должна соответствовать одной из разрешенных

            private const val RANK_ANY = 0 //Не важно
            private const val RANK_EQUAL = 1 //одно значение ранга
            private const val RANK_INCREASE = 2 //возрастание на единицу. Требуются 2 карты или стопки
            private const val RANK_DECREASE = 3 //убывание на единицу. Требуются 2 карты или стопки
            private const val RANK_SYMMETRIC =
                4 //send(x) = rank - symmetric_rank. Требуются 2 карты или стопки
            private const val RANK_PAIR_SYMMETRIC =
                5 //send(x) = rank - symmetric_rank - 1. Требуются 2 карты или стопки
            private const val RANK_SUM =
                6 //сумма ранга равна указанной. Количество необходимых карт вычисляется автоматически
            private const val RANK_DIRECT =
                7 //ранг должен соответствовать одному из разрешенных
        }
    }

    /**
     * Codes for the custom constructors; CUSTOM_RANK_UP_OR_DOWN has no internal rule and is split
     * into an up element and a down element.
     */
    companion object {
        const val CUSTOM_SUIT_ANY = 0 //Не важно
        const val CUSTOM_SUIT_EQUAL = 1 //мастей совпадают
        const val CUSTOM_SUIT_RED_BLACK =
            2 //чередование красной и чёрной масти. Требуются 2 карты или стопки
        const val CUSTOM_SUIT_COLOR =
            3 //цвет совпадает
        const val CUSTOM_SUIT_DIRECT =
            4 //масть должна соответствовать одной из разрешенных

        const val CUSTOM_RANK_ANY = 0 //Не важно
        const val CUSTOM_RANK_EQUAL = 1 //одно значение ранга
        const val CUSTOM_RANK_UP = 2 //возрастание на единицу. Требуются 2 карты или стопки
        const val CUSTOM_RANK_DOWN = 3 //убывание на единицу. Требуются 2 карты или стопки
        const val CUSTOM_RANK_UP_OR_DOWN = 4 //возрастание или убывание на единицу. Требуются 2 карты или стопки
        const val CUSTOM_RANK_DIRECT = 5 //ранг должен соответствовать одному из разрешенных
    }
}
