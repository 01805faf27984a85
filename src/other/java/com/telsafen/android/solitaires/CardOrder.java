/*
 * Matches cards by rule and predicts which cards may come next or before, using one or more
 * CardOrderElement alternatives. The alternatives come either from a BitStack or from custom rank
 * and suit settings. Next and previous queries ask every element about every input mask and merge
 * the answers into a few combined suit and rank masks. The tests pass when at least one element
 * accepts the cards, and the trash-pile limit is the largest that any element allows. The default
 * constructor has no elements, so its tests fail and its mask queries return empty arrays.
 */
package com.telsafen.android.solitaires;

import java.util.Vector;

public final class CardOrder {
    /**
     * Package-private, unlike the other suit constants, but CardOrderElement maps it to its
     * direct-suit rule like the rest.
     */
    static final int CUSTOM_SUIT_DIRECT = 4;

    public static final int CUSTOM_SUIT_ANY = 0;
    public static final int CUSTOM_SUIT_EQUAL = 1;
    public static final int CUSTOM_SUIT_RED_BLACK = 2;
    public static final int CUSTOM_SUIT_COLOR = 3;

    public static final int CUSTOM_RANK_ANY = 0;
    public static final int CUSTOM_RANK_EQUAL = 1;
    public static final int CUSTOM_RANK_UP = 2;
    public static final int CUSTOM_RANK_DOWN = 3;
    public static final int CUSTOM_RANK_UP_OR_DOWN = 4;
    public static final int CUSTOM_RANK_DIRECT = 5;

    private final CardOrderElement[] mOrder;

    /**
     * Scratch list shared by getNextCard and getPrevCard. Each call clears it, so its contents
     * last only until that call returns.
     */
    private final Vector<Integer> masks = new Vector<>();

    public CardOrder() {
        mOrder = new CardOrderElement[0];
    }

    CardOrder(Game game, BitStack data) {
        // Element count is read first, plus one, so a stored order always holds at least one
        // element.
        final int count = data.getInt(1, 4) + 1;
        mOrder = new CardOrderElement[count];
        for (int i = 0; i < count; i++)
            mOrder[i] = new CardOrderElement(game, data);
    }

    public CardOrder(Game game, int rank_type, int suit_type, boolean is_combined) {
        this(game, rank_type, 0, suit_type, 0, is_combined);
    }

    // When not combined, the rank rule and the suit rule are separate alternatives
    public CardOrder(Game game, int rank_type, int rank_data, int suit_type, int suit_data,
                     boolean is_combined) {
        // Up-or-down becomes two alternatives, one rising and one falling by one rank. When the
        // suit rule is kept apart, it becomes a third element that accepts any rank. Otherwise the
        // suit rule is attached to both rank elements.
        if (rank_type == CUSTOM_RANK_UP_OR_DOWN) {
            if ((suit_type != 0) && !is_combined) {
                mOrder = new CardOrderElement[]{new CardOrderElement(game, CUSTOM_RANK_UP, 0, 0, 0),
                        new CardOrderElement(game, CUSTOM_RANK_DOWN, 0, 0, 0),
                        new CardOrderElement(game, CUSTOM_RANK_ANY, 0, suit_type, suit_data)};
            } else
                mOrder = new CardOrderElement[]{new CardOrderElement(game, CUSTOM_RANK_UP, 0, suit_type, suit_data),
                        new CardOrderElement(game, CUSTOM_RANK_DOWN, 0, suit_type, suit_data)};
        } else {
            if ((suit_type != 0) && !is_combined)
                mOrder = new CardOrderElement[]{new CardOrderElement(game, rank_type, rank_data, 0, 0),
                        new CardOrderElement(game, CUSTOM_RANK_ANY, 0, suit_type, suit_data)};
            else
                mOrder = new CardOrderElement[]{new CardOrderElement(game, rank_type, rank_data, suit_type, suit_data)};
        }
    }

    /**
     * One element whose cards must add up to rank_sum, with any suits.
     */
    public CardOrder(Game game, int rank_sum) {
        mOrder = new CardOrderElement[]{new CardOrderElement(game, rank_sum)};
    }

    int[] getNextCard(final int[] mask) {
        masks.clear();

        // Each element turns each input mask into a suit-and-rank mask. A result that shares its
        // exact suit bits or its exact rank bits with an earlier entry is ORed into that entry.
        // For example, the same suit with ranks 5 and then 7 becomes one entry holding both ranks.
        for (int m : mask) {
            for (CardOrderElement element : mOrder) {
                final int value = element.getNextCard(m);

                final int suit = value & Card.SUIT_MASK;
                final int rank = value & Card.RANK_MASK;

                boolean is_new = true;
                for (int i = 0; i < masks.size(); i++) {
                    final int existing = masks.elementAt(i);
                    // Only the first matching entry absorbs the value, so the array can still hold
                    // entries that would merge with each other.
                    if (((existing & Card.SUIT_MASK) == suit) || ((existing & Card.RANK_MASK) == rank)) {
                        masks.set(i, existing | value);
                        is_new = false;
                        break;
                    }
                }
                if (is_new)
                    masks.add(value);
            }
        }
        // Copied into a new array because masks is cleared again on the next call.
        final int result[] = new int[masks.size()];
        for (int i = 0; i < masks.size(); i++)
            result[i] = masks.elementAt(i);

        return result;
    }

    /**
     * Same merging as getNextCard, but built from each element's getPrevCard masks.
     */
    int[] getPrevCard(final int[] mask) {
        masks.clear();

        for (int m : mask) {
            for (CardOrderElement element : mOrder) {
                final int value = element.getPrevCard(m);

                final int suit = value & Card.SUIT_MASK;
                final int rank = value & Card.RANK_MASK;

                boolean is_new = true;
                for (int i = 0; i < masks.size(); i++) {
                    final int existing = masks.elementAt(i);
                    if (((existing & Card.SUIT_MASK) == suit) || ((existing & Card.RANK_MASK) == rank)) {
                        masks.set(i, existing | value);
                        is_new = false;
                        break;
                    }
                }
                if (is_new)
                    masks.add(value);
            }
        }
        final int[] result = new int[masks.size()];
        for (int i = 0; i < masks.size(); i++)
            result[i] = masks.elementAt(i);

        return result;
    }

    /**
     * Largest pile count that any alternative accepts; zero when there are no elements.
     */
    int getMaxTrashCards() {
        int result = 0;
        for (CardOrderElement element : mOrder) {
            int max = element.getMaxTrashCards();
            if (result < max)
                result = max;
        }
        return result;
    }

    boolean testTrashPiles(Pile[] piles, int count) {
        for (CardOrderElement element : mOrder) {
            if (element.testTrashPiles(piles, count))
                return true;
        }
        return false;
    }

    boolean testOrder(CardList list, int from, int count, boolean is_trash_order) {
        // Outside trash order, a rank-0 card anywhere in the range rejects the run before any
        // element is asked.
        if (!is_trash_order) {
            for (int i = 0; i < count; i++) {
                Card card = list.getCard(from + i);
                if ((card != null) && (card.rank == 0))
                    return false;
            }
        }

        // The trash flag is passed on, and it decides whether the element lets a rank-0 card
        // follow the first card.
        for (CardOrderElement element : mOrder) {
            if (element.testOrder(list, from, count, is_trash_order))
                return true;
        }
        return false;
    }

    /**
     * True when any single alternative accepts every suit and every rank.
     */
    boolean isAnyCard() {
        for (CardOrderElement element : mOrder) {
            if (element.isAnyCard())
                return true;
        }
        return false;
    }
}
