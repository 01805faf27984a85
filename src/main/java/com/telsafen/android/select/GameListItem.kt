/*
 * One row of a game list: the game's name and, while the list preview is on, a sketch of the
 * game's start layout beside it. The row keeps itself in its view's tag, so a recycled view is
 * bound again instead of being inflated anew. Taps on rows reach a ClickListener by game id; a
 * negative id is the random-game row.
 */
package com.telsafen.android.select

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity

class GameListItem private constructor(private val activity: GameActivity) {
    /**
     * Receives the taps on game rows. gameId is the game's id, or a negative value for the
     * random-game row.
     */
    interface ClickListener {
        fun gameItemClick(gameId: Int)
        fun gameItemLongClick(gameId: Int)
    }

    val view = LinearLayout(activity)

    private val row: View = activity.inflateView(R.layout.game_list_item, view)

    private var preview: GamePreviewView? = null

    /**
     * The game the preview was made for, so rebinding the same game keeps its preview.
     */
    private var previewGameId = RANDOM_GAME_ID

    init {
        view.orientation = LinearLayout.HORIZONTAL
        view.addView(row, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        view.tag = this
    }

    /**
     * Shows the game, or the random-game row when info is null.
     */
    fun bind(info: GameInfo?) {
        val textColor = activity.uiTheme.textColor

        row.findViewById<TextView>(R.id.GameItem_Title)?.apply {
            text = info?.name ?: activity.getString(Command.START_RANDOM.textId)
            setTextColor(textColor)
        }

        row.findViewById<ImageView>(R.id.GameItem_Icon)?.apply {
            // Only the random-game row has an icon.
            if (info == null) {
                setImageDrawable(Command.START_RANDOM.getIcon(activity, activity.uiTheme.iconColor))
                visibility = View.VISIBLE
            } else
                visibility = View.GONE
        }

        if (info != null && activity.settings.isShowGameListPreview())
            showPreview(info)
        else
            preview?.visibility = View.GONE
    }

    private fun showPreview(info: GameInfo) {
        val previewView = preview ?: GamePreviewView(activity).also {
            // The preview is a square a third of the shorter display side wide.
            val side = Utils.getMinDisplaySide(activity) / 3
            view.addView(it, 0, LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.WRAP_CONTENT))
            preview = it
        }
        previewView.visibility = View.VISIBLE
        if (previewGameId != info.id) {
            previewGameId = info.id
            previewView.setGame(info.createPreview(activity, previewView, true))
        }
    }

    companion object {
        const val RANDOM_GAME_ID = -1

        /**
         * Returns convertView bound to info when it is a game row, or a new row otherwise.
         */
        fun getView(activity: GameActivity, info: GameInfo?, convertView: View?): View {
            val item = convertView?.tag as? GameListItem ?: GameListItem(activity)
            item.bind(info)
            return item.view
        }
    }
}
