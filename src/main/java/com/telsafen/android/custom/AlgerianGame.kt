/*
 * Sets the Type0Game switches for this layout: stock and free cells on with a minimum of zero free
 * cells, reserve piles available, two foundation groups, no tableau series and no secret piles.
 */
package com.telsafen.android.custom

import com.telsafen.android.ui.BaseActivity

internal class AlgerianGame (context: BaseActivity, info: CustomGameInfo) : Type0Game(context, info) {
    override val isEnableStock = true
    override val isEnableFreecells = true
    override val minFreeCellCount = 0
    override val isEnableTableauSeries = false
    override val reservePilesAvailability: Type0Game.PilesAvailability
        get() = Type0Game.PilesAvailability.AVAILABLE
    override val isTwoFoundationGroup = true
    override val isUsedSecretPiles = false
}
