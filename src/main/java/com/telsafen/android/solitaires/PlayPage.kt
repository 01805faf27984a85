package com.telsafen.android.solitaires

import com.telsafen.android.ui.GameActivity

/**
 * The page of a GamePlay: its title, toolbar and game view.
 */
class PlayPage(activity: GameActivity, private val gamePlay: GamePlay) : GamePage(activity, gamePlay) {

    /**
     * A won game is stored with its victory (GamePlay.isVictoryOrDeadEnd); when it comes back, its
     * victory panel is shown again.
     */
    override fun onVisible() {
        super.onVisible()
        if (gamePlay.isStarted && gamePlay.isVictory())
            gamePlay.restoreVictoryMessage()
    }

    /**
     * The activity stops, or the page is closed: the game is paused and stored, so that it comes
     * back the next time it is opened. A won game is not stored.
     */
    override fun onStop() {
        gamePlay.store(false)
    }
}
