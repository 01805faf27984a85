/*
 * Sets up a Klondike-style custom game by fixing Type0Game's feature flags. Stock and tableau
 * series are on, free cells and secret piles are off, there is one foundation group, and reserve
 * piles are available.
 */
package com.telsafen.android.custom

import com.telsafen.android.ui.BaseActivity

class KlondikeGame(activity: BaseActivity, info: CustomGameInfo) :
    Type0Game(activity, info) {
    override val isEnableStock = true
    override val isEnableFreecells = false
    override val minFreeCellCount =	0
    override val isEnableTableauSeries = true
    override val isUsedSecretPiles =  false
    override val isTwoFoundationGroup = false
    override val reservePilesAvailability = PilesAvailability.AVAILABLE
}
