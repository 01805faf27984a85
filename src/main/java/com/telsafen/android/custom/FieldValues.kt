/*
 * Holds the option lists and numeric codes for a rules editor. Each IntArray lists string resource
 * IDs in display order, and most constants name a position in one of those lists, so a choice is
 * stored as the index of the picked entry. The codes are declared out of order, so one list's
 * codes are scattered across the companion object. Reordering or inserting entries in an array
 * shifts every later index and changes what stored codes mean. The golf lists instead map
 * positions to stored values through parallel ORDERS arrays, and a few constants are plain numeric
 * limits.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R

/**
 * Declares no members of its own; everything is reached through the companion object, as in
 * FieldValues.DECK_TWO.
 */
interface FieldValues {
    companion object {

        /**
         * Positions match the DECK_* codes: index 1 is DECK_ONE_AND_JOKERS, index 2 is DECK_TWO,
         * and so on up to 7 for DECK_EIGHT_SPADES; index 0 has no named code.
         */
        val  DESK_TYPE_VALUES = intArrayOf(R.string.editor_deck_1,
                R.string.editor_deck_1_jokers,
                R.string.editor_deck_2,
                R.string.editor_deck_2_jokers,
                R.string.editor_deck_2_spades_diamonds,
                R.string.editor_deck_4_spades_diamonds,
                R.string.editor_deck_4_spades,
                R.string.editor_deck_8_spades)

        /**
         * WASTE_ONLY_TYPE_VALUES, WASTE_TYPE_VALUES and WASTE_FOUNDATION_TYPE_VALUES are growing
         * prefixes of one sequence, so each PACK_* code means the same entry in each; a shorter
         * list just cannot yield PACK_DEAL_TO_TABLEAU (2) or PACK_DEAL_TO_FOUNDATION (3).
         */
        val  WASTE_ONLY_TYPE_VALUES = intArrayOf(R.string.editor_pack_not_deal,
                R.string.editor_waste_piles)

        val  WASTE_TYPE_VALUES = intArrayOf(R.string.editor_pack_not_deal,
                R.string.editor_waste_piles,
                R.string.editor_tableau_piles)

        val  WASTE_FOUNDATION_TYPE_VALUES = intArrayOf(R.string.editor_pack_not_deal,
                R.string.editor_waste_piles,
                R.string.editor_tableau_piles,
                R.string.editor_foundation_piles)

        /**
         * Reuses the array from RulesTextId, so positions here follow that array's order.
         */
        val  PACK_REDEAL_VALUES = RulesTextId.STOCK_REDEALS

        /**
         * Index 0 is the unlimited choice; from index 1 on, the entry at index n is the string
         * named after n, up to ten at index 10.
         */
        val  SHUFFLE_VALUES = intArrayOf(R.string.editor_unlimited,
                R.string.one,
                R.string.two,
                R.string.three,
                R.string.four,
                R.string.five,
                R.string.six,
                R.string.seven,
                R.string.eight,
                R.string.nine,
                R.string.ten)

        /**
         * Indexed by FOUNDATION_BUILD_UP (0), FOUNDATION_BUILD_DOWN (1), FOUNDATION_BUILD_BASE_UP
         * (2) and FOUNDATION_BUILD_BASE_DOWN (3).
         */
        val  FOUNDATION_BUILD_VALUES = intArrayOf(R.string.editor_pile_build_up,
                R.string.editor_pile_build_down,
                R.string.editor_pile_build_base_up,
                R.string.editor_pile_build_base_down)

        val  TABLEAU_BUILD_SUIT_VALUES = intArrayOf(R.string.editor_pile_build_any_suit,
                R.string.editor_pile_build_by_suit,
                R.string.editor_pile_build_red_black,
                R.string.editor_pile_build_by_color)

        /**
         * Both rank lists share rules152 at index 1, which is TABLEAU_BUILD_UP_OR_DOWN; index 0 is
         * TABLEAU_BUILD_RANK_NORMAL but shows a different string in each list.
         */
        val  TABLEAU_BUILD_RANK_DOWN_VALUES = intArrayOf(R.string.rules171,
                R.string.rules152)

        val  TABLEAU_BUILD_RANK_UP_VALUES = intArrayOf(R.string.rules531,
                R.string.rules152)

        /**
         * Repeats the suit entries of TABLEAU_BUILD_SUIT_VALUES shifted one place by the leading
         * adding-order entry, so a series code is the build code plus one: TABLEAU_BUILD_RED_BLACK
         * is 2 while TABLEAU_SERIES_RED_BLACK is 3.
         */
        val  TABLEAU_SERIES_SUIT_VALUES = intArrayOf(R.string.editor_in_cards_adding_order,
                R.string.editor_pile_build_any_suit,
                R.string.editor_pile_build_by_suit,
                R.string.editor_pile_build_red_black,
                R.string.editor_pile_build_by_color)

        val  TABLEAU_SERIES_ADD_TYPE_VALUES = intArrayOf(R.string.editor_move_series_to_any,
                R.string.editor_move_series_to_empty,
                R.string.editor_move_series_to_non_empty)

        val  TABLEAU_COUNT_4_5 = intArrayOf(R.string.four, R.string.five)

        val  TABLEAU_COUNT_8_9 = intArrayOf(R.string.eight, R.string.nine)

        /**
         * Indexed by TABLEAU_ADD_EMPTY_ANY (0), TABLEAU_ADD_EMPTY_ACE (2) and
         * TABLEAU_ADD_EMPTY_KING (3); index 1 has no named code.
         */
        val  TABLEAU_ADD_EMPTY_VALUES = intArrayOf(R.string.any_card,
                R.string.none,
                R.string.ace,
                R.string.king)

        /**
         * Shares indexes 0 and 1 with TABLEAU_ADD_EMPTY_VALUES, but from index 2 the meanings
         * differ: 2 is TABLEAU_ADD_EMPTY_BASE here and TABLEAU_ADD_EMPTY_ACE there, so a stored 2
         * must be read against the list it came from.
         */
        val  TABLEAU_ADD_EMPTY_BASE_VALUES = intArrayOf(R.string.any_card,
                R.string.none,
                R.string.editor_empty_pile_base,
                R.string.editor_empty_pile_base_next,
                R.string.editor_empty_pile_base_prev)

        val  START_SIZE_TYPE_VALUES = intArrayOf(R.string.editor_start_size_equal,
                R.string.editor_start_size_increase,
                R.string.editor_start_size_decrease,
                R.string.editor_start_size_personal)

        /**
         * Differs from START_SIZE_TYPE_VALUES only at index 0, so START_SIZE_INCREASE,
         * START_SIZE_DECREASE and START_SIZE_PERSONAL (1 to 3) keep their meaning in both lists.
         */
        val  START_SIZE_TYPE_NO_PACK_VALUES = intArrayOf(R.string.editor_start_size_fill_evenly,
                R.string.editor_start_size_increase,
                R.string.editor_start_size_decrease,
                R.string.editor_start_size_personal)

        /**
         * CARDS_CLOSED (1) and SOME_CARDS_CLOSED (2) index this list; FIGURE_OPENED_VALUES is its
         * first two entries, so it never yields SOME_CARDS_CLOSED.
         */
        val  CARDS_OPENED_VALUES = intArrayOf(R.string.editor_tableau_opened,
                R.string.editor_tableau_closed,
                R.string.editor_tableau_some_closed)

        val  FIGURE_OPENED_VALUES = intArrayOf(R.string.editor_tableau_opened,
                R.string.editor_tableau_closed)

        val  SCORPION_BUILD_VALUES = intArrayOf(R.string.editor_scorpion_build_any,
                R.string.editor_scorpion_build_suit)

        val  RESERVE_REMOVE_VALUES = intArrayOf(R.string.any_card,
                R.string.editor_only_last_card)

        val  SECRET_TYPE_VALUES = intArrayOf(R.string.editor_closed,
                R.string.editor_open_but_locked)

        val  TABLEAU_TYPE_VALUES = intArrayOf(R.string.editor_set_of_piles,
                R.string.editor_figure)

        val  FIGURE_TYPE_VALUES = intArrayOf(R.string.editor_figure_pyramid,
                R.string.editor_figure_inverted_pyramid,
                R.string.editor_figure_diamond,
                R.string.editor_figure_rectangle)

        val  DISCARD_PAIR_VALUES = intArrayOf(R.string.editor_discard_pair_12,
                R.string.editor_discard_same_rank)

        /**
         * For example, the third entry (index 2) stores GOLF_BUILD_MAIN_ORDERS[2] = 2, while the
         * first entry stores 4. To read a stored value back, look it up in the orders array rather
         * than using it as an index.
         */
        val  GOLF_BUILD_MAIN_VALUES = intArrayOf(R.string.rules152,
                R.string.rules171,
                R.string.rules531,
                R.string.editor_discard_same_rank)

        // Values stored for the entries of GOLF_BUILD_MAIN_VALUES, in the same order
        val  GOLF_BUILD_MAIN_ORDERS = intArrayOf(4, 3, 2, 1)

        /**
         * Index 0 is the no entry; positions 1 to 3 repeat the by-suit, red-black and by-color
         * entries of TABLEAU_BUILD_SUIT_VALUES at the same indexes.
         */
        val  GOLF_BUILD_ALTERNATIVE_VALUES = intArrayOf(R.string.no,
                R.string.editor_pile_build_by_suit,
                R.string.editor_pile_build_red_black,
                R.string.editor_pile_build_by_color)

        // Values stored for the entries of GOLF_BUILD_ALTERNATIVE_VALUES, in the same order
        val  GOLF_BUILD_ALTERNATIVE_ORDERS = intArrayOf(0, 1, 2, 3)

        /**
         * Upper limits for counts, not positions in any list.
         */
        const val TABLEAU_MAX_COUNT = 20
        const val FREECELL_MAX_COUNT = 8
        const val RESERVE_MAX_COUNT = 4

        const val CARDS_CLOSED = 1
        const val SOME_CARDS_CLOSED = 2

        const val SECRET_CLOSED = 0
        const val SECRET_LOCKED = 1

        const val PACK_UNUSED = 0
        const val PACK_DEAL_TO_WASTE = 1
        const val PACK_DEAL_TO_TABLEAU = 2
        const val PACK_DEAL_TO_FOUNDATION = 3

        const val FOUNDATION_BUILD_UP = 0
        const val FOUNDATION_BUILD_DOWN = 1

        const val TABLEAU_BUILD_ANY_SUIT = 0
        const val TABLEAU_BUILD_BY_SUIT = 1
        const val TABLEAU_BUILD_RED_BLACK = 2
        const val TABLEAU_BUILD_BY_COLOR = 3

        /**
         * Positions in TABLEAU_BUILD_RANK_DOWN_VALUES and TABLEAU_BUILD_RANK_UP_VALUES.
         */
        const val TABLEAU_BUILD_RANK_NORMAL = 0
        const val TABLEAU_BUILD_UP_OR_DOWN = 1

        const val TABLEAU_SERIES_AS_ADD = 0
        const val TABLEAU_SERIES_ANY_SUIT = 1
        const val TABLEAU_SERIES_BY_SUIT = 2

        const val TABLEAU_TYPE_IS_SET = 0
        const val TABLEAU_TYPE_IS_FIGURE = 1

        const val TABLEAU_ADD_EMPTY_ANY = 0
        const val TABLEAU_ADD_EMPTY_KING = 3

        const val RESERVE_REMOVE_ANY = 0
        const val RESERVE_REMOVE_LAST_ONLY = 1

        const val SCORPION_BUILD_ANY_SUIT = 0

        const val FIGURE_PYRAMID = 0
        const val FIGURE_INVERTED_PYRAMID = 1

        /**
         * REDEAL_COUNT_MIN, REDEAL_COUNT_MAX, PACK_DEAL_MIN, PACK_DEAL_MAX and START_SIZE_MAX are
         * bounds on numbers, not indexes: redeals run 0 to 5, pack deals 1 to 5.
         */
        const val REDEAL_COUNT_MIN = 0

        const val START_SIZE_EQUAL = 0
        const val START_SIZE_INCREASE = 1

        const val DECK_TWO = 2

        const val TABLEAU_SERIES_BY_COLOR = 4

        const val REDEAL_COUNT_MAX = 5

        const val PACK_DEAL_MIN = 1

        const val PACK_DEAL_MAX = 5

        const val START_SIZE_MAX = 20

        /**
         * Last entry of both start-size lists, index 3.
         */
        const val START_SIZE_PERSONAL = 3

        const val TABLEAU_ADD_EMPTY_BASE_NEXT = 3

        const val TABLEAU_ADD_EMPTY_BASE_PREV = 4

        /**
         * The remaining DECK_*, START_SIZE_*, FIGURE_*, FOUNDATION_BUILD_* and TABLEAU_* codes are
         * positions in the lists above, so their values must follow any reordering of those
         * arrays.
         */
        const val DECK_ONE_AND_JOKERS = 1

        const val DECK_TWO_AND_JOKERS = 3

        const val DECK_TWO_SPADES_DIAMONDS = 4

        const val DECK_FOUR_SPADES_DIAMONDS = 5

        const val DECK_FOUR_SPADES = 6

        const val DECK_EIGHT_SPADES = 7

        const val START_SIZE_DECREASE = 2

        const val FIGURE_DIAMOND = 2

        const val FOUNDATION_BUILD_BASE_UP = 2

        const val FIGURE_RECTANGLE = 3

        const val FOUNDATION_BUILD_BASE_DOWN = 3

        const val TABLEAU_ADD_EMPTY_ACE = 2

        const val TABLEAU_ADD_EMPTY_BASE = 2

        /**
         * Index 3 of TABLEAU_SERIES_SUIT_VALUES, one above TABLEAU_BUILD_RED_BLACK.
         */
        const val TABLEAU_SERIES_RED_BLACK = 3
    }
}
