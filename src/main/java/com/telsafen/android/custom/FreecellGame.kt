/*
 * Freecell variant of Type0Game with stock, at least one free cell and tableau series on, a single
 * foundation group, reserve piles available and no secret piles.
 */
package com.telsafen.android.custom

import com.telsafen.android.ui.BaseActivity

internal class FreecellGame(activity: BaseActivity, info: CustomGameInfo) : Type0Game(activity, info) {

    override val isEnableStock: Boolean
        get() = true

    override val isEnableFreecells: Boolean
        get() = true

    override val minFreeCellCount: Int
        get() = 1

    override val isEnableTableauSeries: Boolean
        get() = true

    override val isTwoFoundationGroup: Boolean
        get() = false

    override val reservePilesAvailability: PilesAvailability
        get() =  PilesAvailability.AVAILABLE

    override val isUsedSecretPiles: Boolean
        get() =  false


}
