package com.telsafen.android.solitaires

/**
 * Deals the pack into the piles with animation, in the same order as Game.fastDeal: one pile until
 * it is complete, or the next pile after every card when the game deals by one.
 */
class ClassicDealThread private constructor(private val game: Game, private val redeal: Boolean) : DealThread() {
    private var pileNumber = 0
    private var isFinished = false

    /**
     * Deals the next card. The card goes into the pile when its animation starts, so the pile's
     * state is checked at once and the animation calls run() again for the next card.
     */
    override fun run() {
        if (isFinished)
            return

        while (game.pack.size > 0 && pileNumber >= 0) {
            val pile = game.piles[pileNumber]
            var isAnimated = false
            if (!pile.isDealComplete) {
                isAnimated = pile.dealStep(this)
                // A card the animation could not take is dealt at once, as fastDeal does.
                if (!isAnimated && !pile.isDealComplete)
                    pile.dealStep(null)
            }

            if (pile.isDealComplete || game.isDealByOne)
                pileNumber = game.nextDealPile(pileNumber)

            if (isAnimated)
                return
        }

        finish()
    }

    /**
     * Deals the rest without animation, from the current pile on.
     */
    override fun fastRun() {
        if (isFinished)
            return

        while (game.pack.size > 0 && pileNumber >= 0) {
            val pile = game.piles[pileNumber]
            if (!pile.isDealComplete)
                pile.dealStep(null)

            if (pile.isDealComplete || game.isDealByOne)
                pileNumber = game.nextDealPile(pileNumber)
        }

        finish()
    }

    /**
     * A card in flight lands first, and its animation hands over to fastRun. Without one, for
     * example while the next step is still posted, fastRun is called here.
     */
    override fun fastFinish() {
        if (!game.fastFinishAnimation())
            fastRun()
    }

    private fun finish() {
        isFinished = true
        game.correctEmptyCards()
        game.correctAndRedraw()
        game.dealFinish(redeal)
    }

    companion object {
        /**
         * The first card is posted, so the caller stores the returned deal in Game.dealThread
         * before any card moves, and the end of the deal can clear it.
         */
        fun start(game: Game, redeal: Boolean): DealThread {
            val thread = ClassicDealThread(game, redeal)
            game.post(thread)
            return thread
        }
    }
}
