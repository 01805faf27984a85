package com.telsafen.android.settings

import java.util.Vector

/**
 * The order in which suits fill the foundations, packed as stored in IntKey.SUIT_ORDER: four 2-bit
 * suit numbers, the first suit in the highest bits. The default 0x36 (00 11 01 10) gives spades,
 * hearts, clubs, diamonds.
 */
class SuitOrder(val value: Int) {

    /**
     * A new vector on each call, so callers may remove suits they do not use.
     */
    fun toVector(): Vector<Int> {
        val result = Vector<Int>(SUIT_COUNT)
        for (i in SUIT_COUNT - 1 downTo 0)
            result.add((value shr (i * 2)) and 3)
        return result
    }

    companion object {
        private const val SUIT_COUNT = 4
    }
}
