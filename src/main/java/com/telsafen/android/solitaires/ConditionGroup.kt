/*
 * Combines child conditions so that check passes when all of them pass or when any does, chosen by
 * isTrueAll and stopping at the first result that decides. Children come from a BitStack, from a
 * prebuilt array, or from presets for reserve moves and foundation finishing made of
 * ConditionElement objects. getMaxSize takes the smallest limit any child reports.
 */
package com.telsafen.android.solitaires

internal class ConditionGroup : Condition {
    private val conditions: Array<Condition>
    private val isTrueAll: Boolean

    /**
     * Reads the all-or-any flag before the children. In a subgroup each child is prefixed by its
     * size: 1 decodes one element, and larger sizes decode a flat group of that many elements, so
     * nesting stops at one level.
     */
    constructor(game: Game, stack: BitStack, count: Int, isSubgroup: Boolean) {
        isTrueAll = stack.readFlag()
        conditions = if (isSubgroup) Array<Condition>(count) {
            val size = stack.readInt(3, 5) + 1
            if (1 == size) {
                ConditionElement(game, stack)
            } else {
                ConditionGroup(game, stack, size, false)
            }
        } else Array<Condition>(count) { ConditionElement(game, stack) }
    }

    /**
     * With no children an all-group passes and an any-group fails.
     */
    override fun check(cardMask: Int, currentPileNumber: Int, srcGroup: PileGroup?, isFinish: Boolean): Boolean {
        if (isTrueAll) {
            for (checker in conditions) if (!checker.check(cardMask, currentPileNumber, srcGroup, isFinish)) return false
            return true
        }

        for (checker in conditions) if (checker.check(cardMask, currentPileNumber, srcGroup, isFinish)) return true

        return false
    }

    override fun isMaxSizeCondition(groupIndex: Int): Boolean {
        for (checker in conditions) {
            if (checker.isMaxSizeCondition(groupIndex)) {
                return true
            }
        }
        return false
    }

    /**
     * Int.MAX_VALUE is returned only if no child sets a limit.
     */
    override fun getMaxSize(pile: Pile): Int {
        var size = Int.MAX_VALUE
        for (condition in conditions) {
            size = Math.min(size, condition.getMaxSize(pile))
        }
        return size
    }

    companion object {
        const val CONDITION_FINISH_FOUNDATION_ASCENDING = 1
        const val CONDITION_FINISH_FOUNDATION_DESCENDING = 2
    }

    /**
     * Passes if either the move comes from the reserve group or every reserve pile is empty; piles
     * 0 up are passed as absolute numbers, and with one reserve only pile 0 is checked.
     */
    constructor(game: Game, reserveGroupIndex: Int, reserveCount: Int) {
        val condition1: Condition = ConditionElement(game, ConditionElement.CONDITION_TYPE_SOURCE, 0, reserveGroupIndex,
                ConditionElement.RELATIVE_PILE_NUMBER)
        val condition2: Condition

        if (reserveCount > 1) {
            val conditions = Array(reserveCount) { i -> ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0,
                    reserveGroupIndex, i) as Condition }
            condition2 = ConditionGroup(conditions, true)
        } else {
            condition2 = ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, reserveGroupIndex, 0)
        }
        isTrueAll = false
        conditions = arrayOf(condition1, condition2)
    }

    constructor(conditions: Array<Condition>, isTrueAll: Boolean) {
        this.conditions = conditions
        this.isTrueAll = isTrueAll
    }

    /**
     * With isMaybeEmpty, the current pile may be empty or else meet the full rule from the
     * recursive call. The full rule needs exactly 13 cards, ascending for
     * CONDITION_FINISH_FOUNDATION_ASCENDING and descending for any other type.
     */
    constructor(game: Game, type: Int, groupIndex: Int, isMaybeEmpty: Boolean) {
        if (isMaybeEmpty) {
            isTrueAll = false
            conditions = arrayOf(ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0,
                    groupIndex, ConditionElement.RELATIVE_PILE_NUMBER), ConditionGroup(game, type,
                    groupIndex, false))
        } else {
            val conditionType: Int
            isTrueAll = true
            conditionType = if (CONDITION_FINISH_FOUNDATION_ASCENDING == type) {
                ConditionElement.CONDITION_TYPE_ASCENDING_ORDER
            } else {
                ConditionElement.CONDITION_TYPE_DESCENDING_ORDER
            }

            conditions = arrayOf(ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 13, groupIndex,
                    ConditionElement.RELATIVE_PILE_NUMBER), ConditionElement(game, conditionType, 0,
                    groupIndex, ConditionElement.RELATIVE_PILE_NUMBER))
        }
    }

}
