/*
 * Shows a non-interactive preview of a game, either a builtin or a custom one, drawn into a
 * supplied GameView. On creation and on each puzzleNumber change the piles are cleared, then a
 * saved, unfinished state is restored or, failing that, a fresh layout is dealt. A sketch preview
 * never restores saved state and always hides the pack size. Commands, toolbar setup, swipes and
 * shuffling are all disabled.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.cards.CardData
import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture
import com.telsafen.android.ui.SwipeGestureHandler
import com.telsafen.android.ui.Toolbar

class GamePreview : Game {
    override val gameView: GameView
    private val sketch: Boolean

    override val isHidePackSize: Boolean
        get() {
            if (sketch)
                return true
            return super.isHidePackSize
        }

    /**
     * -1 means no puzzle; assigning any value resets the piles and redraws at once.
     */
    var puzzleNumber: Int = -1
        set(number) {
            field = number
            trash.clear()
            redealCurrent = 0
            for (pile in piles)
                pile.reset()

            // A saved unfinished game for this number wins over the puzzle or fixed layout.
            if (!restoreState(number))
                setInitLayout(number)

            needCorrect()
            correctAndRedrawIfNeed()
        }

    constructor(activity: GameActivity, gameView: GameView, info: BuiltinGameInfo, sketch: Boolean) : super(activity, info) {
        this.gameView = gameView
        this.sketch = sketch
        init()
    }

    constructor(activity: GameActivity, gameView: GameView, file: CustomGameInfo, sketch: Boolean) : super(activity, file) {
        this.gameView = gameView
        this.sketch = sketch
        init()
    }

    private fun init() {
        trash.clear()
        redealCurrent = 0
        for (pile in piles)
            pile.reset()

        // A sketch always gets the fixed deal; otherwise the saved state for number -1 is tried
        // first.
        if (sketch || !restoreState(-1))
            setInitLayout(-1)
    }

    private fun restoreState(number: Int): Boolean {
        val storage = getStorage()

        // Returns true only when a snapshot restores and the game is not already won; a won state
        // falls through to false so a new layout is dealt. Bad redeal or round numbers are caught
        // and also give false.
        val state: Map<String, String>? = storage.loadStateV2(gameID, number)
        if (state != null) try {
            val snapshot = state[GamePlay.SNAPSHOT_KEY]
            if (snapshot != null)
                if (restoreSnapshotV2(snapshot)) {
                    val redeal = state[GamePlay.REDEAL_KEY]
                    if (redeal != null)
                        redealCurrent = redeal.toInt()
                    val round = state[GamePlay.ROUND_KEY]
                    if (round != null)
                        pack.restoreCurrentRound(round.toInt())
                    correctEmptyCards()
                    isStarted = true
                    if (!isVictory())
                        return true
                }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return false
    }

    private fun setInitLayout(number: Int) {
        if (number < 0) {
            // A negative number gives the fixed deal: constant deal input, fixed group cards
            // first, then cards dealt into the piles.
            pack.startDeal(0x01234567)
            for (line in groups)
                line.setFixedCard()

            var i = 0
            // Deals one card at a time into the current pile, moving on after each card when
            // dealing by one, or when the pile is complete; a negative next index stops the loop
            // even with cards left.
            while (pack.size > 0) {
                piles[i].dealStep(null)
                if (isDealByOne || piles[i].isDealComplete)
                    if ((nextDealPile(i).also { i = it }) < 0)
                        break
            }

            updateLastCard(null)
            needCorrect()
            // The redraw is queued rather than run directly, as this path also runs from init()
            // inside the constructors.
            activity.post {
                correctAndRedrawIfNeed()
            }
        } else {
            // Puzzle loading runs asynchronously; the wait panel appears only when the puzzle is
            // not on the device, and any load failure falls back to the fixed deal. The piles are
            // set on the UI thread, which draws them.
            activity.async {
                val onBoard: Boolean = activity.puzzles.isPuzzleDownloaded(gameInfo, number)
                if (!onBoard)
                    activity.waitPanel.postShow()

                val state = activity.puzzles.getPuzzle(gameInfo, number)
                activity.post {
                    if ((state == null) || !restoreSnapshotV2(state)) {
                        setInitLayout(-1)
                        if (!onBoard)
                            activity.waitPanel.hide()
                    } else {
                        updateLastCard(null)
                        needCorrect()
                        if (!onBoard)
                            activity.waitPanel.hide()
                        correctAndRedraw()
                    }
                }
            }
        }
    }

    /**
     * Passes the sketch flag through, so card images follow the preview mode.
     */
    override fun createCardData(width: Int, height: Int, columnCount: Int, rowCount: Int): CardData =
        CardData(activity, width, height, columnCount, rowCount, true, sketch)

    /**
     * No swipe handler and no shuffle, so the preview cannot be played.
     */
    override fun getSwipeGestureHandler(): SwipeGestureHandler? = null

    override fun isEnableShuffle(): Boolean = false

    /**
     * Commands, toolbar and swipes are ignored.
     */
    override fun doCommand(command: Command, data: Any?) {
    }

    override fun initToolbar(toolbar: Toolbar) {
    }

    override fun onSwipeGesture(gesture: SwipeGesture) {
    }
}
