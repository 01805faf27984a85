/*
 * Base type for conditions evaluated by check. Its defaults mean no size limit, not empty and no
 * max-size check. load rebuilds a condition from a BitStack.
 */
package com.telsafen.android.solitaires

abstract class Condition {
    abstract fun check(
        cardMask: Int,
        currentPileNumber: Int,
        srcGroup: PileGroup?,
        isFinish: Boolean
    ): Boolean

    open fun getMaxSize(pile: Pile): Int {
        return Int.Companion.MAX_VALUE
    }

    open val isEmpty: Boolean
        get() = false

    open fun isMaxSizeCondition(groupIndex: Int): Boolean {
        return false
    }

    companion object {
        fun load(game: Game, stack: BitStack): Condition {
            // Each count is the read value plus one. A top-level count of 1 reads a second count
            // that yields an element or an inner group. A larger count builds a group with the
            // flag true.
            return when (val count = stack.readInt(1, 3) + 1) {
                0 -> ConditionEmpty()
                1 -> when (val innerCount = stack.readInt(3, 5) + 1) {
                    0 -> ConditionEmpty()
                    1 -> ConditionElement(game, stack)
                    else -> ConditionGroup(game, stack, innerCount, false)
                }

                else -> ConditionGroup(game, stack, count, true)
            }
        }
    }
}
