/*
 * Holds one suit rule and one rank rule for how cards relate, using card masks in which ranks 1 to
 * 13 take bits 1<<1 to 1<<13 and suits take high bits. getNextCard and getPrevCard map a card mask
 * to the mask of cards that may follow or precede it. testOrder walks a run of cards with
 * getNextCard. testTrashPiles checks the top cards of several piles against both rules, and a
 * rank-0 card passes most of those checks as any rank or suit. The rules come from a BitStack,
 * from CardOrder's custom constants, or from a target rank sum.
 */
package com.telsafen.android.solitaires;

final class CardOrderElement {
    private static final int SUIT_ANY = 0;
    private static final int SUIT_EQUAL = 1;
    private static final int SUIT_RED_BLACK = 2;
    private static final int SUIT_EQUAL_COLOR = 3;
    private static final int SUIT_DIFFERENT = 4;
    private static final int SUIT_DIFFERENT_BUT_EQUAL_COLOR = 5;
    private static final int SUIT_DIRECT = 6;

    private static final int RANK_ANY = 0;
    private static final int RANK_EQUAL = 1;
    private static final int RANK_INCREASE = 2;
    private static final int RANK_DECREASE = 3;
    private static final int RANK_SYMMETRIC = 4;
    private static final int RANK_PAIR_SYMMETRIC = 5;
    private static final int RANK_SUM = 6;
    private static final int RANK_DIRECT = 7;

    final Game game;

    /**
     * suitRule and rankRule use this class's own numbering, which differs from CardOrder's custom
     * constants. rankData is a step size, a symmetry centre, a target sum or a rank bit mask,
     * depending on rankRule. suit is a suit bit mask used only by the direct-suit rule.
     */
    private final int suitRule;
    private final int rankRule;
    private final int rankData;
    private final int suit;

    CardOrderElement(Game game, BitStack data) {
        this.game = game;
        // Reads the suit rule first, then its direct mask if there is one, then the rank rule and
        // its data. The order must match the order in which the stream was written.
        suitRule = data.getInt(3);
        if (suitRule == SUIT_DIRECT)
            suit = data.getInt(4) << 16;
        else suit = 0;
        rankRule = data.getInt(3);
        switch (rankRule) {
            case RANK_INCREASE:
            case RANK_DECREASE:
                // Without the flag the step is 1; with it, 3 more bits give a step from 2 to 9.
                if (data.getFlag())
                    rankData = data.getInt(3) + 2;
                else rankData = 1;
                break;
            case RANK_SYMMETRIC:
            case RANK_PAIR_SYMMETRIC:
                rankData = data.getInt(4);
                break;
            case RANK_SUM:
                rankData = data.getInt(4, 8) + 2;
                break;
            case RANK_DIRECT:
                rankData = data.getInt(14);
                break;
            default:
                rankData = 0;
        }
    }

    CardOrderElement(Game game, int rank_type, int rank_data, int suit_type, int suit_data) {
        this.game = game;

        // Translates CardOrder's custom numbering into this class's rules. Unknown values fall
        // back to the any rule.
        switch (suit_type) {
            case CardOrder.CUSTOM_SUIT_ANY:
                suitRule = SUIT_ANY;
                break;
            case CardOrder.CUSTOM_SUIT_EQUAL:
                suitRule = SUIT_EQUAL;
                break;
            case CardOrder.CUSTOM_SUIT_RED_BLACK:
                suitRule = SUIT_RED_BLACK;
                break;
            case CardOrder.CUSTOM_SUIT_COLOR:
                suitRule = SUIT_EQUAL_COLOR;
                break;
            case CardOrder.CUSTOM_SUIT_DIRECT:
                suitRule = SUIT_DIRECT;
                break;
            default:
                suitRule = 0;
        }
        // Kept as given, so for the direct rule the caller must pass suit bits already in
        // card-mask positions.
        suit = suit_data;

        // CardOrder's up-or-down value has no case here, so CardOrder turns it into separate up
        // and down elements before it gets here.
        switch (rank_type) {
            case CardOrder.CUSTOM_RANK_ANY:
                rankRule = RANK_ANY;
                rankData = 0;
                break;
            case CardOrder.CUSTOM_RANK_EQUAL:
                rankRule = RANK_EQUAL;
                rankData = 0;
                break;
            case CardOrder.CUSTOM_RANK_UP:
                rankRule = RANK_INCREASE;
                rankData = 1;
                break;
            case CardOrder.CUSTOM_RANK_DOWN:
                rankRule = RANK_DECREASE;
                rankData = 1;
                break;
            case CardOrder.CUSTOM_RANK_DIRECT:
                rankRule = RANK_DIRECT;
                rankData = rank_data;
                break;
            default:
                rankRule = 0;
                rankData = 0;
        }
    }

    /**
     * Any suit is accepted; the ranks of the cards involved must add up to rank_sum.
     */
    CardOrderElement(Game game, int rank_sum) {
        this.game = game;
        suitRule = SUIT_ANY;
        suit = 0;
        rankRule = RANK_SUM;
        rankData = rank_sum;
    }

    // Suit bits are 0x10000..0x80000; suits 0/1 and 2/3 share a color
    private int getSuit(final int mask) {
        // Returns the suit bits that may follow a card whose suit bits are in mask. Several input
        // suits give the union of their answers.
        switch (suitRule) {
            case SUIT_ANY:
                return Card.SUIT_MASK;

            case SUIT_EQUAL:
                return mask & Card.SUIT_MASK;

            case SUIT_EQUAL_COLOR:
                int result = 0;
                if ((mask & Card.BLACK_MASK) != 0)
                    result |= Card.BLACK_MASK;

                if ((mask & Card.RED_MASK) != 0)
                    result |= Card.RED_MASK;

                return result;

            // Swaps colour: a black input allows the red suits, and a red input allows the black
            // suits.
            case SUIT_RED_BLACK:
                int color = 0;
                if ((mask & Card.BLACK_MASK) != 0)
                    color |= Card.RED_MASK;

                if ((mask & Card.RED_MASK) != 0)
                    color |= Card.BLACK_MASK;

                return color;

            // Pairs each suit with the other suit of its colour: 0x10000 with 0x20000, and 0x40000
            // with 0x80000.
            case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
                int sameColorOtherSuit = 0;
                if ((mask & 0x10000) != 0)
                    sameColorOtherSuit |= 0x20000;

                if ((mask & 0x20000) != 0)
                    sameColorOtherSuit |= 0x10000;

                if ((mask & 0x40000) != 0)
                    sameColorOtherSuit |= 0x80000;

                if ((mask & 0x80000) != 0)
                    sameColorOtherSuit |= 0x40000;

                return sameColorOtherSuit;
            // Each suit bit allows the other three suits. For example, 0x10000 allows 0xe0000.
            case SUIT_DIFFERENT:
                int otherSuits = 0;
                if ((mask & 0x10000) != 0)
                    otherSuits |= 0xe0000;

                if ((mask & 0x20000) != 0)
                    otherSuits |= 0xd0000;

                if ((mask & 0x40000) != 0)
                    otherSuits |= 0xb0000;

                if ((mask & 0x80000) != 0)
                    otherSuits |= 0x70000;

                return otherSuits;

            case SUIT_DIRECT:
                return suit;
        }

        return 0;
    }

    /**
     * Combines the allowed suits with the allowed ranks. A mask holding several ranks gives the
     * union of the ranks that may follow each one.
     */
    int getNextCard(int mask) {
        final int result = getSuit(mask);

        switch (rankRule) {
            case RANK_ANY:
                return result | Card.RANK_MASK;

            case RANK_EQUAL:
                return result | (mask & Card.RANK_MASK);

            case RANK_INCREASE:
                // Ranks are bits, so stepping up by rankData is a left shift. Unless wrap is
                // turned off, a right shift by 13-rankData wraps the top ranks around. For
                // example, with a step of 1, rank 13 (1<<13) shifted right by 12 gives rank 1.
                mask &= Card.RANK_MASK_WITHOUT_JOKER;
                final int up = result | ((mask << rankData) & Card.RANK_MASK_WITHOUT_JOKER);
                if (!game.isNoWrap()) {
                    return up | (mask >> (13 - rankData) & Card.RANK_MASK_WITHOUT_JOKER);
                }
                return up;

            case RANK_DECREASE:
                mask &= Card.RANK_MASK_WITHOUT_JOKER;
                final int down = result | ((mask >> rankData) & Card.RANK_MASK_WITHOUT_JOKER);
                // With a step of 1, rank 1 (1<<1) shifted left by 12 wraps to rank 13.
                if (!game.isNoWrap()) {
                    return down | ((mask << (13 - rankData)) & Card.RANK_MASK_WITHOUT_JOKER);
                }
                return down;

            // Reflects each rank about rankData+1, so r = 2*rankData+2-i, brought back into 1..13.
            // For example, with rankData 6, rank 1 gives 13 and rank 13 gives 1.
            case RANK_SYMMETRIC: {
                int next = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int r = rankData + rankData + 2 - i;
                        if (r > 13)
                            r -= 13;
                        else if (r < 1)
                            r += 13;
                        next |= 1 << r;
                    }
                }
                return next;
            }

            // Same reflection shifted by one: with rankData 6, r = 15-i, so rank 2 gives 13 and
            // rank 1 gives 14, which wraps to 1.
            case RANK_PAIR_SYMMETRIC: {
                int next = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int r = rankData + rankData + 3 - i;
                        if (r > 13)
                            r -= 13;
                        else if (r < 1)
                            r += 13;
                        next |= 1 << r;
                    }
                }
                return next;
            }

            // Partner rank is the target minus the rank, brought into 1..13. For example, target
            // 13 and rank 5 give 8.
            case RANK_SUM: {
                int next = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int n = rankData - i;
                        while (n > 13)
                            n -= 13;

                        while (n < 1)
                            n += 13;
                        next |= 1 << n;
                    }
                }
                return next;
            }

            // rankData is used directly as the allowed rank bits, whatever the input rank.
            case RANK_DIRECT:
                return result | rankData;
        }

        return result;
    }

    /**
     * Mirrors getNextCard. The rising and falling rules shift the other way. The symmetric and sum
     * relations are their own inverse, so those cases repeat the getNextCard code.
     */
    int getPrevCard(int mask) {
        final int result = getSuit(mask);

        switch (rankRule) {
            case RANK_ANY:
                return result | Card.RANK_MASK;

            case RANK_EQUAL:
                return result | (mask & Card.RANK_MASK);

            // The card before one that rose by rankData is rankData lower, with the same wrap from
            // the bottom ranks up to the top.
            case RANK_INCREASE:
                mask &= Card.RANK_MASK_WITHOUT_JOKER;
                final int lower = mask >> rankData;
                final int prev_mask = result | (lower & Card.RANK_MASK_WITHOUT_JOKER);
                if (!game.isNoWrap()) {
                    return prev_mask | ((mask << (13 - rankData)) & Card.RANK_MASK_WITHOUT_JOKER);
                }
                return prev_mask;

            case RANK_DECREASE:
                mask &= Card.RANK_MASK_WITHOUT_JOKER;
                final int next_mask = result | ((mask << rankData) & Card.RANK_MASK_WITHOUT_JOKER);
                if (!game.isNoWrap()) {
                    return next_mask | ((mask >> (13 - rankData)) & Card.RANK_MASK_WITHOUT_JOKER);
                }
                return next_mask;

            case RANK_SYMMETRIC: {
                int prev = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int r = rankData + rankData + 2 - i;
                        if (r > 13)
                            r -= 13;
                        else if (r < 1)
                            r += 13;

                        prev |= 1 << r;
                    }
                }
                return prev;
            }

            case RANK_PAIR_SYMMETRIC: {
                int prev = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int r = rankData + rankData + 3 - i;
                        if (r > 13)
                            r -= 13;
                        else if (r < 1)
                            r += 13;

                        prev |= 1 << r;
                    }
                }
                return prev;
            }

            case RANK_SUM: {
                int prev = result;
                for (int i = 1, m = 2; i <= 13; i++, m <<= 1) {
                    if ((mask & m) != 0) {
                        int n = rankData - i;
                        while (n > 13)
                            n -= 13;

                        while (n < 1)
                            n += 13;
                        prev |= 1 << n;
                    }
                }
                return prev;
            }

            case RANK_DIRECT:
                return result | rankData;
        }

        return result;
    }

    /**
     * Pair rules take two piles, a sum can take up to the target count of cards (as with all
     * ones), and the any and direct rules take one.
     */
    int getMaxTrashCards() {
        switch (rankRule) {
            case RANK_ANY:
            case RANK_DIRECT:
                return 1;
            case RANK_SUM:
                return rankData;
        }

        return 2;
    }

    boolean testTrashPiles(Pile[] piles, int count) {
        // piles[0] supplies the reference card. Its top must exist and be face up before any rule
        // is checked.
        if ((count < 1) || (piles[0] == null))
            return false;

        Card card = piles[0].lastCard();
        if ((card == null) || !card.isOpened)
            return false;

        Card prev_card;
        if ((count != 1) && (piles[1] != null))
            prev_card = piles[1].lastCard();
        else prev_card = null;

        // Rank rules 1 to 5 compare exactly two piles, so they need count 2 and an open top on
        // piles[1]. This also makes prev_card non-null in the cases below that read it.
        if ((rankRule >= RANK_EQUAL) && (rankRule <= RANK_PAIR_SYMMETRIC) && ((count != 2) || (prev_card == null) || !prev_card.isOpened))
            return false;

        switch (rankRule) {
            case RANK_EQUAL:
                if ((card.rank != prev_card.rank) && card.rank != 0 && prev_card.rank != 0)
                    return false;
                break;

            case RANK_INCREASE:
            case RANK_DECREASE:
                // The difference is taken without sign, so either pile may hold the higher card.
                // With wrap on, 13-delta also counts: with a step of 1, ranks 13 and 1 give delta
                // 12, and 13-12 is 1, so they pass.
                int delta = card.rank - prev_card.rank;
                if (delta < 0)
                    delta = -delta;

                if ((rankData != delta) && (game.isNoWrap() || ((13 - delta) != rankData)) && card.rank != 0 && prev_card.rank != 0)
                    return false;
                break;

            case RANK_SYMMETRIC:
                if (card.rank != 0 && prev_card.rank != 0) {
                    // Same reflection as getNextCard: with rankData 6, a 4 must pair with a 10.
                    int symmetric = (rankData + 1) * 2 - card.rank;
                    if (symmetric < 1)
                        symmetric += 13;
                    else if (symmetric > 13)
                        symmetric -= 13;

                    if (symmetric != prev_card.rank)
                        return false;
                }
                break;

            case RANK_PAIR_SYMMETRIC:
                if (card.rank != 0 && prev_card.rank != 0) {
                    int symmetric = rankData * 2 + 3 - card.rank;
                    if (symmetric < 1)
                        symmetric += 13;
                    else if (symmetric > 13)
                        symmetric -= 13;

                    if (symmetric != prev_card.rank)
                        return false;
                }
                break;

            case RANK_SUM:
                int sum = 0;
                int rank_0 = 0;
                // Every pile up to count must have a top card. Rank-0 tops add nothing to sum and
                // are counted apart.
                for (int i = 0; i < count; i++) {
                    if (piles[i] == null)
                        return false;
                    Card top = piles[i].lastCard();
                    if (top == null)
                        return false;

                    sum += top.rank;
                    if (top.rank == 0)
                        rank_0++;
                }
                // With no rank-0 cards, the ranks must add up to rankData exactly. Each rank-0
                // card may stand for 1..13, so the remainder must be at least 1 and at most 13 per
                // such card. For example, target 13 with a 5 and one rank-0 card leaves 8, which
                // passes.
                if (rank_0 == 0) {
                    if (sum != rankData)
                        return false;
                } else {
                    if ((rankData - sum) < rank_0 || (rankData - sum) > rank_0 * 13)
                        return false;
                }
                break;

            case RANK_DIRECT:
                for (int i = 0; i < count; i++) {
                    // Each top must be rank 0 or have a rank bit inside the direct mask.
                    if (piles[i] == null)
                        return false;
                    Card top = piles[i].lastCard();
                    if ((top == null) || ((top.rank != 0) && (top.rankMask & rankData) == 0))
                        return false;
                }
                break;
        }

        // Suit checks run after the rank checks, and a card has to pass both.
        switch (suitRule) {
            case SUIT_EQUAL:
                // Compares each pile's top with the one before it in turn, so all tops must share
                // one suit unless a rank-0 card breaks the chain.
                for (int i = 1; i < count; i++) {
                    if (piles[i] == null)
                        return false;
                    Card next_card = piles[i].lastCard();
                    if (next_card == null)
                        return false;
                    if ((card.suit != next_card.suit) && card.rank != 0 && next_card.rank != 0)
                        return false;
                    card = next_card;
                }
                break;

            case SUIT_RED_BLACK:
                // suit/2 gives the colour, since suits 0/1 and 2/3 share a colour; the two tops
                // must have different colours.
                if ((count != 2) || (prev_card == null) || ((card.suit / 2 == prev_card.suit / 2) && card.rank != 0 && prev_card.rank != 0))
                    return false;
                break;

            case SUIT_EQUAL_COLOR:
                for (int i = 1; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    Card next_card = piles[i].lastCard();
                    if (next_card == null || ((card.suit / 2 != next_card.suit / 2) && card.rank != 0 && next_card.rank != 0))
                        return false;
                    card = next_card;
                }
                break;
            case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
                // Needs the same colour but a different suit; for example, suits 0 and 1 pass,
                // while 0 and 0 or 0 and 2 fail.
                if ((count != 2) || (prev_card == null) || ((card.rank != 0 && prev_card.rank != 0) && ((card.suit / 2 != prev_card.suit / 2) || (card.suit == prev_card.suit))))
                    return false;
                break;

            case SUIT_DIFFERENT:
                // At most four piles, one per suit. Each top that is not rank 0 must differ in
                // suit from every earlier top that is not rank 0.
                if (count > 4)
                    return false;

                for (int i = 1; i < count; i++) {
                    if (piles[i] == null)
                        return false;

                    Card next_card = piles[i].lastCard();
                    if (next_card == null)
                        return false;

                    if (next_card.rank != 0) {
                        for (int j = 0; j < i; j++) {
                            // piles[j] for j < i was checked for null earlier: piles[0] at the
                            // start and the rest on earlier passes of the loop.
                            Card prev = piles[j].lastCard();
                            if ((prev == null) || ((next_card.suit == prev.suit) && prev.rank != 0))
                                return false;
                        }
                    }
                }
                break;

            case SUIT_DIRECT:
                // This loop reuses card, so card no longer holds piles[0]'s top after it.
                for (int i = 0; i < count; i++) {
                    if (piles[i] == null)
                        return false;
                    card = piles[i].lastCard();
                    if ((card == null) || ((card.rank != 0) && ((card.suitMask & suit) == 0)))
                        return false;
                }
                break;
        }

        return true;
    }

    /**
     * Walks count cards from 'from', keeping next as the mask of cards allowed in the following
     * position. The first card must be face up, and every later card must be face up and fit next.
     */
    boolean testOrder(CardList list, int from, int count, boolean is_alternate_trash_rank) {
        Card card = list.getCard(from);
        if ((card == null) || !card.isOpened)
            return false;

        // a card of rank 0 may be followed by any suit and any real rank
        int next = getNextCard(card.rank != 0 ? card.mask : Card.SUIT_RANK_MASK_WITHOUT_JOKER);
        for (int i = 1; i < count; i++) {
            card = list.getCard(from + i);
            // A rank-0 card is only allowed after the first position when is_alternate_trash_rank
            // is set.
            if ((card == null) || !card.isOpened || (card.rank == 0 && !is_alternate_trash_rank))
                return false;

            // A real card must lie fully inside next and then becomes the base for the next step.
            // A rank-0 card keeps next as it is and steps it once more. For example, rising by 1
            // with cards 5, rank 0, 7: after 5 the allowed rank is 6, the rank-0 card moves it to
            // 7, and 7 passes.
            if (card.rank > 0) {
                if ((next & card.mask) != card.mask)
                    return false;
                next = card.mask;
            }
            next = getNextCard(next);
        }

        return true;
    }

    /**
     * True only when both rules are the any rule.
     */
    boolean isAnyCard() {
        return (suitRule == SUIT_ANY) && (rankRule == RANK_ANY);
    }
}
