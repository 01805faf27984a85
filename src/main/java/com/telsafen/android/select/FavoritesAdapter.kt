/*
 * The favorites list of the select page. It shows a copy of the activity's favorites taken by
 * updateList, headed by the random-game row when randomItem is set, the edition allows random
 * games and the player did not hide that row. Row ids are game ids; the random row's id is -1.
 */
package com.telsafen.android.select

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.telsafen.android.settings.Flag
import com.telsafen.android.ui.GameActivity
import java.util.Vector

class FavoritesAdapter(private val activity: GameActivity, private val randomItem: Boolean) : BaseAdapter() {
    private val games = Vector<GameInfo>()
    private var showRandom = false

    init {
        updateList()
    }

    /**
     * Reads the favorites and the random-row settings again and tells the list.
     */
    fun updateList() {
        games.clear()
        games.addAll(activity.favorites)
        showRandom = randomItem && activity.allowRandomSolitaire && !activity.settings[Flag.HIDE_RANDOM_SOLITAIRE]
        notifyDataSetChanged()
    }

    override fun getCount(): Int = games.size + if (showRandom) 1 else 0

    /**
     * Null stands for the random-game row.
     */
    override fun getItem(position: Int): GameInfo? =
        if (showRandom) (if (position == 0) null else games[position - 1]) else games[position]

    override fun getItemId(position: Int): Long = (getItem(position)?.id ?: GameListItem.RANDOM_GAME_ID).toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        GameListItem.getView(activity, getItem(position), convertView)
}
