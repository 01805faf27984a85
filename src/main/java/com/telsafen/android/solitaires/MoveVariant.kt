/*
 * Pairs a move Type with number and count; the short constructor uses ONE.
 */
package com.telsafen.android.solitaires

class MoveVariant(val type: Type, val number: Int, val count: Int) {
    enum class Type {
        ONE, COMPLEX, SEQUENTIALLY
    }

    constructor(number: Int, count: Int) : this(Type.ONE, number, count)
}
