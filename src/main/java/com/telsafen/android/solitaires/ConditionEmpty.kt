/*
 * Condition that passes every check and reports itself as empty through isEmpty.
 */
package com.telsafen.android.solitaires

internal class ConditionEmpty : Condition() {

    override fun check(cardMask: Int, currentPileNumber: Int, srcGroup: PileGroup?,
                       isFinish: Boolean): Boolean {
        return true
    }

    override val isEmpty: Boolean
        get() = true
}
