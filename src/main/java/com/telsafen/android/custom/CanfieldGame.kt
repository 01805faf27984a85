/*
 * Sets the Type0Game switches for this layout, with stock and tableau series on and reserve piles
 * required. It also changes how empty tableau piles are treated when reserves exist.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.ConditionGroup
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity

internal class CanfieldGame (context: BaseActivity, info: CustomGameInfo) : Type0Game(context, info) {
    override val isEnableStock = true
    override val isTwoFoundationGroup = false
    override val isEnableFreecells = false
    override val minFreeCellCount = 0
    override val isEnableTableauSeries = true
    override val reservePilesAvailability: Type0Game.PilesAvailability
        get() = Type0Game.PilesAvailability.REQUIRED
    override val isUsedSecretPiles = false

    /**
     * True only for a tableau index when there is exactly one reserve and the reserve type is 1.
     */
    override fun isEmptyAutoAdd(index: Int): Boolean {
        return getReserveCount() == 1 && (getReserveType() == 1) && getIndexType(index) == TABLEAU_INDEX
    }
    /**
     * For a tableau pile with at least one reserve, the search takes the first group index whose
     * type is RESERVE_INDEX and builds a ConditionGroup from it and the reserve count. If none
     * matches, sourceIndex stays 0. Other piles keep the given emptyCondition.
     */
    override fun getAddEmptyCondition(game: Game, index: Int, emptyCondition: Condition): Condition {
        val reserveCount = getReserveCount()
        return if (getIndexType(index) == TABLEAU_INDEX && reserveCount > 0) {
            val groupCount = getPileGroupCount()
            var sourceIndex = 0
            for (i in 0 until groupCount)
                if (getIndexType(i) == RESERVE_INDEX) {
                    sourceIndex = i
                    break
                }
            ConditionGroup(game, sourceIndex, reserveCount)
        }
        else
            emptyCondition
    }
}
