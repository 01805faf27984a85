/*
 * Defines a Type0Game variant through flags only: stock, free cells with a minimum of 0, reserve
 * piles, tableau series and secret piles are enabled, and two foundation groups are disabled.
 */
package com.telsafen.android.custom

import com.telsafen.android.ui.BaseActivity

class RoyalSecretsGame(activity: BaseActivity, info: CustomGameInfo) : Type0Game(activity, info) {
    override val isEnableStock = true
    override val isTwoFoundationGroup = false
    override val isEnableFreecells = true
    override val minFreeCellCount = 0
    override val reservePilesAvailability = PilesAvailability.AVAILABLE
    override val isEnableTableauSeries = true
    override val isUsedSecretPiles = true
}
