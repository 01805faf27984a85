package com.telsafen.android.solitaires

/**
 * An animated deal in progress. Each dealt card is animated with the deal itself as the next
 * action, so run() is called again for the following card. While it runs, Game.dealThread holds
 * it; the end of the deal calls Game.dealFinish, which clears that field.
 */
abstract class DealThread : GameAction {
    /**
     * Completes the deal at once, from the current position and without animation.
     */
    abstract fun fastFinish()
}
