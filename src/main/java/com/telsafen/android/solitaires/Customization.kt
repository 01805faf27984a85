/*
 * Lists optional rule changes, each with a bit mask and string resources for a title and a
 * description. Every mask is a different single bit, so any set of them fits in one Int without
 * overlap; two entries give 0 for textId instead of a text resource.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.solitairelib.R

enum class Customization constructor(val mask: Int, val titleId: Int, val textId: Int) {
    FOUNDATION_ENABLE_REMOVE(0x10000, R.string.customize_foundation_remove_title,
            R.string.customize_foundation_remove),
    TABLEAU_ANY_CARD_TO_EMPTY(0x20000, R.string.customize_any_to_empty_tableau_title,
            R.string.customize_any_to_empty_tableau),
    PACK_UNLIMITED_ROUND(0x40000, R.string.customize_pack_unlimited_round_title,
            0),
    PACK_OPEN_BY_ONE(0x80000, R.string.customize_open_by_one_title,
            R.string.customize_open_by_one),
    SHUFFLE(0x100000, R.string.customize_shuffle_title,
            0),
    TWO_REDEAL(0x200000, R.string.customize_2_redeal_title,
            R.string.customize_2_redeal),
    WRAP_CARDS(0x400000, R.string.customize_wrap_cards_title,
            R.string.customize_wrap_cards)
}
