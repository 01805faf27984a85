/*
 * Lists integer settings, each with its identifier string, a default, a permitted range given by
 * min and max, and a title resource, where a nameId of 0 marks an internal value with no title.
 */
package com.telsafen.android.settings

import com.telsafen.android.cards.BuiltinCardBack
import com.telsafen.android.cards.BuiltinCards
import com.telsafen.android.solitairelib.R

enum class IntKey(
        val  key: String,
        val defaultValue: Int,
        val min: Int,
        val max: Int,
        val nameId: Int) {
    SOUND_LEVEL("SOUND_LEVEL", 5, 0, 10, R.string.sound_level),
    GRADIENT_TYPE("BACKGROUND_GRADIENT", 0, 0, 4, R.string.gradient_item),
    /**
     * The upper bound follows the number of built-in entries, so adding one to BuiltinCards or
     * BuiltinCardBack widens the range automatically; with 12 entries, max is 11.
     */
    CARDS_NUMBER("CARDS_NUMBER", 0, 0,  BuiltinCards.entries.size - 1, R.string.cards),
    CARD_BACK("CardBack", 0, 0, BuiltinCardBack.entries.size - 1, R.string.card_back),
    CARD_RANK_SIZE("CARD_RANK_SIZE", 0, 15, 55, R.string.rank_font_size),
    CARD_RANK_FONT("VALUE_FONT", 0, 0, Int.MAX_VALUE, R.string.rank_font),
    DEMO_SPEED("DemoSpeed", 4, 1, 10, R.string.demo),
    SUIT_ORDER("SUIT_ORDER", 0x36, 0, Int.MAX_VALUE, 0),
    CURRENT_GAME_ID("CURRENT_GAME_ID", -1, -1, Int.MAX_VALUE, 0),
    CURRENT_GAME_PUZZLE("CURRENT_GAME_PUZZLE", -1, -1, 10_000, 0),
    LAST_GAME_ID("LAST_GAME_ID", -1, -1, Int.MAX_VALUE, 0),
    LAST_GAME_START_COUNTER("LAST_GAME_START_COUNTER", 0, 0, Int.MAX_VALUE, 0),
    NEW_CUSTOM_ID_KEY("NEW_CUSTOM_ID", 0x40000000, 0x40000000, Int.MAX_VALUE, 0),
    WHATS_NEW_KEY("WHATS_NEW", 0, 0, Int.MAX_VALUE, 0),
    OLD_STATISTICS("OLD_STATISTICS", 0, 0, Int.MAX_VALUE, 0);
}
