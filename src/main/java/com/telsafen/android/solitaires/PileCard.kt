package com.telsafen.android.solitaires

/**
 * One card position in a pile, as used by trash (pair) moves.
 */
class PileCard(val pile: Pile, val number: Int) {
    /**
     * Null when the pile no longer holds a card at number.
     */
    val card: Card?
        get() = pile[number]
}
