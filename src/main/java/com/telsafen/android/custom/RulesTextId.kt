/*
 * Maps rule-description texts to string resource IDs from the solitaire library's R class, so each
 * can be looked up by a descriptive constant name. Single texts are plain Int constants, and
 * families of alternatives are IntArrays in which the position of an entry is the only way to
 * choose it. Some arrays are built from the single constants above them, so the entries share IDs.
 * The companion object of an interface holds all of them, so they are read as RulesTextId.NAME
 * without an instance.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R

/**
 * Declares no members of its own and serves only as a namespace for the companion constants.
 */
interface RulesTextId {
    companion object {
        val FOUNDATION4 = R.string.rules003
        val FOUNDATION8 = R.string.rules088
        val KING_FOUNDATION2 = R.string.king_foundation2
        val ACE_FOUNDATION2 = R.string.ace_foundation2
        val KING_FOUNDATION4 = R.string.rules066
        val ACE_FOUNDATION4 = R.string.rules064
        val FOUNDATION1 = R.string.rules505
        val FOUNDATION_BUILD_UP = R.string.rules005
        val FOUNDATION_BUILD_DOWN = R.string.rules068
        val FOUNDATION_BUILD_BASE_UP = R.string.rules337
        val FOUNDATION_BUILD_BASE_DOWN = R.string.pile_build_base_down
        val BASE_CARD = R.string.base_card
        val FOUNDATION_BUILD_SERIES = R.string.rules506
        val FORBIDDEN_REMOVE_BASE_CARD = R.string.forbidden_remove_base_card
        val TOP_ONE_PLAY_FOUNDATIONS = R.string.rules022
        val TOP_ONE_PLAY_FOUNDATION  = R.string.playing_foundation
        val TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU = R.string.rules010
        val TOP_ONE_PLAY_TABLEAU = R.string.rules007
        val TOP_ONE_PLAY_TABLEAU_OR_RESERVE = R.string.rules378
        val TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE = R.string.rules037
        val TOP_ONE_OR_SERIES_PLAY_TABLEAU = R.string.rules023

        /**
         * These must stay above SERIES_RANDOM, SERIES_DOWN and SERIES_UP, because companion
         * properties initialize in declaration order and those arrays copy this value.
         */
        val SERIES_IN_SEQUENCE = R.string.rules024
        val SERIES_REGARDLESS_SEQUENCE = R.string.rules349
        val SERIES_SEQUENCE_DOWN_BY_SUIT = R.string.rules399
        val ALL_PLAY_FOUNDATION_OR_TABLEAU = R.string.rules375
        val ADD_SERIES_ONLY_TO_EMPTY = R.string.add_series_only_to_empty
        val ADD_SERIES_ONLY_TO_NON_EMPTY = R.string.add_series_only_to_non_empty
        /**
         * BUILD_UP_DOWN, BUILD_DOWN and BUILD_UP follow one slot layout of four entries: slot 0 is
         * the any_suit text and slot 3 the color text. Reordering one array without the others
         * makes the same index select different kinds of rule.
         */
        val BUILD_UP_DOWN = intArrayOf(
            R.string.build_down_up_any_suit, R.string.rules070,
            R.string.rules080, R.string.build_down_up_color)
        val BUILD_DOWN = intArrayOf(
            R.string.build_down_any_suit, R.string.rules021,
            R.string.rules042, R.string.build_down_color)
        val BUILD_UP = intArrayOf(
            R.string.build_up_any_suit, R.string.rules034,
            R.string.build_up_red_black, R.string.build_up_color)
        /**
         * All three series arrays hold five entries and start with SERIES_IN_SEQUENCE. Slots 2, 3
         * and 4 hold the suit, red_black and color texts in that order in every one of them.
         */
        val SERIES_RANDOM = intArrayOf(
            SERIES_IN_SEQUENCE, SERIES_REGARDLESS_SEQUENCE,
            R.string.move_group_suit, R.string.move_group_red_black,
            R.string.move_group_color)
        val SERIES_DOWN = intArrayOf(
            SERIES_IN_SEQUENCE, R.string.move_group_descending,
            R.string.move_group_descending_suit, R.string.move_group_descending_red_black,
            R.string.move_group_descending_color)
        val SERIES_UP = intArrayOf(
            SERIES_IN_SEQUENCE, R.string.move_group_ascending,
            R.string.move_group_ascending_suit, R.string.move_group_ascending_red_black,
            R.string.move_group_ascending_color)
        val NO_BUILDING = R.string.rules557
        val NO_WRAPAROUND = R.string.rules574
				val WRAPAROUND = R.string.editor_cards_wrap
        val SECRET_CLOSE_3 = R.string.close_piles_3
        val SECRET_CLOSE_7 = R.string.rules480
        val SECRET_LOCK_3 = R.string.lock_piles_3
        val SECRET_LOCK_7 = R.string.rules475
        val SECRET_LOCK_IF_NOT_KING = R.string.locked_if_top_not_king
        val SECRET_CLOSE_IF_NOT_KING = R.string.closed_if_top_not_king
        val SECRET_LOCK_IF_NOT_ACE = R.string.locked_if_top_not_ace
        val SECRET_CLOSE_IF_NOT_ACE = R.string.closed_if_top_not_ace

        val SPACES_FILLED_ANY = R.string.rules025
        val SPACES_NOT_FILLED = R.string.rules011
        val SPACES_FILLED_ACE = R.string.rules006
        val SPACES_FILLED_KING = R.string.rules029
        val SPACES_FILLED_FROM_RESERVE = R.string.rules159
        /**
         * The entries are copied from the four constants above, so those constants must be
         * declared first. SPACES_FILLED_BASE keeps the same first two slots and replaces slots 2
         * and 3 with the base-card texts.
         */
        val SPACES_FILLED = intArrayOf(SPACES_FILLED_ANY, SPACES_NOT_FILLED, SPACES_FILLED_ACE, SPACES_FILLED_KING)
        val SPACES_FILLED_BASE = intArrayOf(SPACES_FILLED_ANY, SPACES_NOT_FILLED, R.string.empty_pile_base, R.string.empty_pile_base_next, R.string.empty_pile_base_prev)
        val TOP = R.string.rules089
        val TOP_LEFT = R.string.rules067
        val TOP_RIGHT = R.string.rules065
        val BOTTOM = R.string.rules075
        val BOTTOM_LEFT = R.string.rules264
        val BOTTOM_RIGHT = R.string.rules028
        val BOTTOM_CENTER = R.string.rules107
        val LEFT = R.string.rules032
        val RIGHT = R.string.rules018
        val SECOND_LINE = R.string.rules282
        val SECOND_LINE_RIGHT = R.string.rules078
        val SECOND_LINE_LEFT = R.string.rules079
        val PREVIOUS_TO_STOCK = R.string.rules084
        val UNDER_STOCK = R.string.rules092
        /**
         * Each numbered name sits at its number minus two, for example tableau2 at index 0,
         * tableau11 at 9 and tableau20 at 18. So the array has 19 entries, matching the numbers 2
         * to 20.
         */
        val TABLEAU = intArrayOf(R.string.tableau2, R.string.rules170, R.string.rules163,
            R.string.rules174, R.string.rules134, R.string.rules090,
            R.string.rules069, R.string.rules323, R.string.rules127,
            R.string.tableau11, R.string.rules020, R.string.rules008,
            R.string.tableau14, R.string.rules238, R.string.rules101,
            R.string.tableau17, R.string.rules234, R.string.tableau19,
            R.string.tableau20)
        /**
         * Eight entries in a fixed order. Which entry is chosen depends only on its position.
         */
        val FREE_CELL = intArrayOf(R.string.rules012, R.string.rules217, R.string.rules297, R.string.rules249, R.string.rules301, R.string.rules270, R.string.rules286, R.string.rules276)
        /**
         * Numbered names sit at their number minus one: reserve2 at index 1 and reserve3 at index
         * 2.
         */
        val RESERVE = intArrayOf(R.string.rules160, R.string.reserve2, R.string.reserve3, R.string.rules038)
        val ONLY_ONE_CARD_IN_PILE = R.string.rules014
        val ONLY_ONE_CARD_IN_PILES = R.string.rules059
        val STOCK = R.string.rules071
        /**
         * All three deal arrays hold five entries. A numbered name sits at its number minus one,
         * so deals_4_to_waste is at index 3 and deals_5_to_waste is at index 4.
         */
        val DEALS_TO_WASTE = intArrayOf(
            R.string.rules081, R.string.deals_2_to_waste,
            R.string.rules168, R.string.deals_4_to_waste, R.string.deals_5_to_waste)
        val DEALS_TO_EACH_WASTE = intArrayOf(
            R.string.rules096, R.string.rules072,
            R.string.rules135, R.string.deals_4_to_each_waste, R.string.deals_5_to_each_waste)
        val DEALS_TO_TABLEAU = intArrayOf(
            R.string.rules347, R.string.rules266,
            R.string.deals_3_to_tableau, R.string.deals_4_to_tableau, R.string.deals_5_to_tableau)
        /**
         * There are twelve entries, and numbered names sit at their own number: stock_redeal_5 at
         * index 5, stock_redeal_7 at 7 and stock_redeal_10 at 10.
         */
        val STOCK_REDEALS = intArrayOf(R.string.rules283, R.string.rules533, R.string.rules154,
            R.string.rules120, R.string.rules314, R.string.stock_redeal_5, R.string.rules236,
            R.string.stock_redeal_7, R.string.stock_redeal_8, R.string.rules210, R.string.stock_redeal_10,
            R.string.rules166)
        val REDEAL_TITLE = R.string.rules118
        val REDEAL_TEXT = R.string.rules119
        /**
         * Holds exactly indices 2 to 10 of STOCK_REDEALS, so index i here equals STOCK_REDEALS[i +
         * 2]. For example, index 3 here is stock_redeal_5, which is index 5 there. Both arrays
         * must change together.
         */
        val REDEALS_2_10 = intArrayOf(R.string.rules154,
            R.string.rules120, R.string.rules314, R.string.stock_redeal_5, R.string.rules236,
            R.string.stock_redeal_7, R.string.stock_redeal_8, R.string.rules210, R.string.stock_redeal_10)
        /**
         * The numbered name waste2 sits at index 1, so a name's number matches its index plus one.
         */
        val WASTE = intArrayOf(R.string.rules103, R.string.waste2, R.string.rules441, R.string.rules443, R.string.rules603, R.string.rules074)
        val JOKER_PILE = R.string.rules045
        val BUILD_BY_JOKER = R.string.rules239
        val TOPMOST_JOKER = R.string.rules319
        val SPACE_JOKER = R.string.rules047
    }
}
