package com.telsafen.android.solitaires

/**
 * A step that continues a game after an animation, a deal step or an undo/redo. run() goes on with
 * animation and is posted on the UI thread; fastRun() does the same step at once, without
 * animation, when an animation is cut short.
 */
interface GameAction : Runnable {
    fun fastRun()
}
