/*
 * Shows a dialog that lets the player page through stored lost games, previewing each one's
 * starting deal, and restart the chosen one. The companion show builds the form only for a
 * non-empty list, then opens it as a Dialog and keeps the handle so Play and Close can dismiss it.
 * Prev and Next step an index through the list and redraw the preview. Play hands the selected
 * entry to the game, and only a successful restart removes it and saves the shortened list.
 */
package com.telsafen.android.ui

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.solitaires.GamePreview
import com.telsafen.android.solitaires.GameView
import com.telsafen.android.storage.LostGame
import java.util.Vector

class SelectLostGame private constructor(
    val game: GamePlay,
    private val lostGames: Vector<LostGame>
) {
    private val activity = game.activity

    var rootView = activity.inflateView(R.layout.select_lost_game)

    private val gameView = rootView.findViewById<GameView>(R.id.SelectLost_Preview) ?: throw Exception("SelectLost_Preview not found")

    private val prevButton = rootView.findViewById<ImageView>(R.id.SelectLost_Prev) ?: throw Exception("SelectLost_Prev not found")

    private val nextButton = rootView.findViewById<ImageView>(R.id.SelectLost_Next) ?: throw Exception("SelectLost_Next not found")

    /**
     * Stays -1 until init calls setCurrent(0); after that, only setCurrent changes it, and only to
     * an index inside the list.
     */
    private var current = -1
    private var gamePreview: GamePreview = game.gameInfo.createPreview(activity, gameView, false)
    private var dialog: Dialog? = null

    /**
     * The dialog is dismissed even when the restart fails, but the entry is dropped and the list
     * stored only when restartLostGame returns true, so a failed restart keeps it.
     */
    private fun startCurrent() {
        dialog?.dismiss()
        val gameForRestart = lostGames.elementAt(current)
        if (gameForRestart != null && game.restartLostGame(gameForRestart)) {
            lostGames.removeAt(current)
            LostGame.store(activity, game.gameID, lostGames)
        }
    }

    /**
     * Out-of-range indexes are ignored. For example, with three games, index 0 hides Prev, index 2
     * hides Next and index 1 shows both.
     */
    private fun setCurrent(index: Int) {
        if (0 <= index && index < lostGames.size) {
            current = index
            prevButton.visibility = if (index == 0) View.GONE else View.VISIBLE
            nextButton.visibility = if (index == lostGames.size - 1) View.GONE else View.VISIBLE
            gamePreview.dealStart(lostGames.elementAt(index).startPack, false)
        }
    }

    init {
        gameView.setGame(gamePreview, false)
        prevButton.setImageDrawable(Command.AVAILABLE_PREV.getIcon(activity, Color.WHITE))
        prevButton.setOnClickListener { setCurrent(current - 1) }
        // With one game, index 0 is both first and last, so the setCurrent(0) call below would
        // hide both arrows as well.
        if (lostGames.size == 1)
            prevButton.visibility = View.GONE

        nextButton.setImageDrawable(Command.AVAILABLE_NEXT.getIcon(activity, Color.WHITE))
        nextButton.setOnClickListener { setCurrent(current + 1) }
        if (lostGames.size == 1)
            nextButton.visibility = View.GONE

        rootView.findViewById<View>(R.id.SelectLost_Play)?.setOnClickListener { startCurrent() }

        setCurrent(0)
        rootView.findViewById<View>(R.id.SelectLost_Close)?.setOnClickListener { dialog?.dismiss() }
    }

    companion object {
        /**
         * Returns false for an empty list or when building the form throws, for instance when a
         * required view is missing from the layout.
         */
        internal fun show(game: GamePlay, lostGames: Vector<LostGame>):Boolean {
            try {
                if (!lostGames.isEmpty()) {
                    val form = SelectLostGame(game, lostGames)
                    form.dialog = Dialog.showView(game.activity, form.rootView)
                    return true
                }
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
            return false
        }
    }
}
