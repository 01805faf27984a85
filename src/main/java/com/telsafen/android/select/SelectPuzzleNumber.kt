/*
 * Lets the player pick one of a game's puzzles from a list "#1".."#n", where n is the game's
 * puzzle count. The picked puzzle's 0-based number goes to the Result.
 */
package com.telsafen.android.select

import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

object SelectPuzzleNumber {
    interface Result {
        fun onPuzzleNumberSelected(number: Int)
    }

    /**
     * Picks the puzzle whose results are shown; current is marked.
     */
    @JvmStatic
    fun selectGame(activity: GameActivity, info: GameInfo, current: Int, result: Result) {
        show(activity, info.name, info, current, result)
    }

    /**
     * Picks the puzzle to play next; number is marked. A negative number (a random game is
     * running) marks the game's current puzzle instead.
     */
    @JvmStatic
    fun newGame(activity: GameActivity, info: GameInfo, number: Int, result: Result) {
        val checked = if (number >= 0) number else activity.storage.getCurrentPuzzle(info.id)
        show(activity, activity.getString(R.string.start_puzzle_item), info, checked, result)
    }

    private fun show(activity: GameActivity, title: String, info: GameInfo, checked: Int, result: Result) {
        val items = Array<CharSequence>(info.getPuzzleCount()) { "#${it + 1}" }
        Dialog.showSingleChoiceItems(activity, title, items, checked) { index ->
            result.onPuzzleNumberSelected(index)
        }
    }
}
