package com.telsafen.android.solitaires

import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.ui.GameActivity

import java.util.Vector

/**
 * Replays a V2 demo, as GamePlay records it: the start layout (a snapshot V2), then the move codes
 * of MoveMemory, all separated by ';'. It is a custom game's <DemoV2>, recorded at its first win,
 * or a puzzle's stored solution; a puzzle demo is titled with the puzzle's number.
 *
 * Codes: "~count:from:to[:number]" moves cards, "P" standing for the stock ("~1:P:X" deals a stock
 * card to pile X, "~n:X:P" takes a pile back into the stock); "#X" opens the top card of pile X;
 * "-" counts a round of the stock; "$X:n,Y:m" trashes the cards; "|" begins the next move; "*"
 * and a snapshot give the new layout after a redeal or a shuffle. Bookmarks ("^") and the undo
 * mark ("?") are skipped. A code that does not fit the game ends the demo.
 */
class DemoV2 : DemoV1 {

    private val demo: String
    private val puzzleNumber: Int

    constructor(activity: GameActivity, file: CustomGameInfo, demo: String) : super(activity, file) {
        this.demo = demo
        puzzleNumber = -1
    }

    constructor(activity: GameActivity, info: BuiltinGameInfo, demo: String, puzzleNumber: Int) : super(activity, info) {
        this.demo = demo
        this.puzzleNumber = puzzleNumber
    }

    /**
     * Puzzles are shown 1-based, as the play page does.
     */
    override val title: String
        get() = if (puzzleNumber >= 0) gameInfo.name + " #" + (puzzleNumber + 1) else gameInfo.name

    override fun play() {
        val codes = demo.split(';')
        if (!restoreStep(codes[0]))
            return

        var index = 1
        while (isRunning && index < codes.size) {
            val code = codes[index]
            if (code.isEmpty()) {
                index++
                continue
            }

            if (isStockCode(code)) {
                // The stock moves of one tap go in one step.
                var end = index + 1
                while (end < codes.size && isStockCode(codes[end]))
                    end++
                val done = stockStep(codes.subList(index, end))
                index = end
                if (!done)
                    break
                continue
            }

            index++
            val done = when (code[0]) {
                MoveMemory.CARD_MOVE_MARKER -> moveStep(code.substring(1).split(':'))
                MoveMemory.CARD_OPEN_MARKER -> {
                    val pile = getPileByLabel(code.substring(1))
                    pile != null && postAndWait {
                        pile.lastCard?.isOpened = true
                        correctAndRedraw()
                        false
                    }
                }
                MoveMemory.TRASH_MARKER -> trashStep(code.substring(1))
                MoveMemory.REDEAL_MARKER -> {
                    delay()
                    isRunning && restoreStep(code.substring(1))
                }
                MoveMemory.MOVE_NUMBER_MARKER -> {
                    afterStep()
                    true
                }
                MoveMemory.BOOKMARK_MARKER, MoveMemory.UNDO_MARKER -> true
                else -> false
            }

            if (!done)
                break
        }

        if (isRunning)
            afterStep()
    }

    /**
     * Lays out the snapshot; one that does not fit the game ends the demo.
     */
    private fun restoreStep(snapshot: String): Boolean {
        var restored = false
        return postAndWait {
            restored = restoreSnapshotV2(snapshot)
            correctAndRedraw()
            false
        } && restored
    }

    private fun isStockCode(code: String): Boolean {
        if (code.isEmpty())
            return false
        if (code[0] == MoveMemory.PACK_ROUND_MARKER)
            return true
        if (code[0] != MoveMemory.CARD_MOVE_MARKER)
            return false
        val fields = code.substring(1).split(':')
        return fields.size >= 3 && (fields[1] == STOCK || fields[2] == STOCK)
    }

    private fun moveStep(fields: List<String>): Boolean {
        if (fields.size < 3)
            return false
        val count = fields[0].toIntOrNull() ?: return false
        val fromPile = getPileByLabel(fields[1]) ?: return false
        val toPile = getPileByLabel(fields[2]) ?: return false
        // Only a single card names its place in the pile; a series is the top cards.
        val number = if (count == 1) fields.getOrNull(3)?.toIntOrNull() ?: return false
            else fromPile.size - count

        return cardMoveStep(fromPile, toPile, number, count)
    }

    /**
     * Shows the arrow between the stock and the pack piles once, then makes the moves of the tap
     * one by one.
     */
    private fun stockStep(codes: List<String>): Boolean {
        val toPack = codes.any { it.isNotEmpty() && it[0] == MoveMemory.CARD_MOVE_MARKER && it.endsWith(":$STOCK") }
        additionalDraw = if (toPack) ToPackArrowDraw() else PackOpenArrowDraw()
        gameView.postInvalidate()

        delay()

        for (code in codes) {
            if (!isRunning)
                return false

            val done = if (code[0] == MoveMemory.PACK_ROUND_MARKER)
                postAndWait {
                    additionalDraw = null
                    pack.decreaseCurrentRound()
                    false
                }
            else {
                val fields = code.substring(1).split(':')
                val count = fields[0].toIntOrNull() ?: return false
                if (fields[1] == STOCK) {
                    val pile = getPileByLabel(fields[2]) ?: return false
                    postAndWait {
                        additionalDraw = null
                        moveCardFromPack(pile, true, finishNotify)
                    }
                } else {
                    val pile = getPileByLabel(fields[1]) ?: return false
                    postAndWait {
                        additionalDraw = null
                        moveCardsToPack(pile, count, finishNotify)
                    }
                }
            }

            if (!done)
                return false
        }
        return true
    }

    private fun trashStep(list: String): Boolean {
        val trashPiles = Vector<PileCard>()
        for (item in list.split(',')) {
            val fields = item.split(':')
            if (fields.size < 2)
                return false
            val pile = getPileByLabel(fields[0]) ?: return false
            trashPiles.add(PileCard(pile, fields[1].toIntOrNull() ?: return false))
        }

        trashStep(trashPiles)
        return isRunning
    }

    companion object {
        private const val STOCK = "P"
    }
}
