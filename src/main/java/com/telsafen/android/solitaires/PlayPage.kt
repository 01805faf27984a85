package com.telsafen.android.solitaires

import com.telsafen.android.ui.GameActivity

/**
 * The page of a GamePlay: its title, toolbar and game view.
 */
class PlayPage(activity: GameActivity, private val gamePlay: GamePlay) : GamePage(activity, gamePlay) {

    /**
     * The activity stops, or the page is closed: the game is paused and stored, so that it comes
     * back the next time it is opened. A won game is not stored.
     */
    override fun onStop() {
        gamePlay.store(false)
    }
}
