package com.telsafen.android.solitaires

import java.util.Vector

/**
 * Deals a puzzle's fixed start layout with animation. The layout is restored first, which tells
 * where each card goes and whether it lies open; the pile cards then go back on top of the pack
 * and are dealt from there, pile by pile and from the bottom card up. Pack and trash cards of the
 * layout stay where the snapshot put them.
 */
class PuzzleDealThread private constructor(private val game: GamePlay, snapshot: String) : DealThread() {
    private val targets = Vector<Pile>()
    private val openStates = Vector<Boolean>()
    private var number = 0
    private var isFinished = false

    init {
        game.restoreSnapshotV2(snapshot)
        for (pile in game.piles)
            for (card in pile) {
                targets.add(pile)
                openStates.add(card.isOpened)
            }

        // The last pile goes back first and each pile from its top card down, so the bottom card
        // of the first pile ends on top of the pack and is dealt first.
        for (pile in game.piles.reversed())
            while (pile.size > 0)
                pile.moveLastTo(game.pack)?.isOpened = false

        game.correctAndRedraw(true)
    }

    /**
     * Deals the next card; its animation calls run() again for the one after.
     */
    override fun run() {
        if (isFinished)
            return

        while (number < targets.size) {
            val pile = targets[number]
            val open = openStates[number]
            number++
            if (game.moveCardFromPack(pile, open, this))
                return

            // A card the animation could not take is dealt at once.
            game.pack.moveLastTo(pile)?.isOpened = open
        }

        finish()
    }

    /**
     * Deals the rest without animation.
     */
    override fun fastRun() {
        if (isFinished)
            return

        while (number < targets.size) {
            game.pack.moveLastTo(targets[number])?.isOpened = openStates[number]
            number++
        }

        finish()
    }

    /**
     * A card in flight lands first, and its animation hands over to fastRun.
     */
    override fun fastFinish() {
        if (!game.fastFinishAnimation())
            fastRun()
    }

    private fun finish() {
        isFinished = true
        game.correctEmptyCards()
        game.correctAndRedraw()
        game.dealFinish(false)
    }

    companion object {
        /**
         * The first card is posted, so the caller stores the returned deal in Game.dealThread
         * before any card moves.
         */
        fun start(game: GamePlay, snapshot: String): DealThread {
            val thread = PuzzleDealThread(game, snapshot)
            game.post(thread)
            return thread
        }
    }
}
