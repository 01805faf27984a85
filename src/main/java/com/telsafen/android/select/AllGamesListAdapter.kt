/*
 * The searchable list of all games: the built-in games and the custom games, sorted together.
 * updateList takes the games again; setFilter keeps the games whose name contains the text,
 * ignoring case, and an empty filter keeps them all. Row ids are game ids.
 */
package com.telsafen.android.select

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.GameActivity
import java.util.Locale
import java.util.Vector

class AllGamesListAdapter(private val activity: GameActivity) : BaseAdapter() {
    private val allGames = Vector<GameInfo>()
    private val games = Vector<GameInfo>()
    private var filter = ""

    init {
        updateList()
    }

    fun updateList() {
        allGames.clear()
        allGames.addAll(sortedGames(activity))
        applyFilter()
    }

    fun setFilter(text: String) {
        filter = text.lowercase(Locale.getDefault())
        applyFilter()
    }

    private fun applyFilter() {
        games.clear()
        if (filter.isEmpty())
            games.addAll(allGames)
        else
            allGames.filterTo(games) { it.name.lowercase(Locale.getDefault()).contains(filter) }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = games.size

    override fun getItem(position: Int): GameInfo = games[position]

    override fun getItemId(position: Int): Long = games[position].id.toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        GameListItem.getView(activity, games[position], convertView)

    companion object {
        /**
         * The built-in and the custom games, sorted together.
         */
        @JvmStatic
        fun sortedGames(activity: BaseActivity): Vector<GameInfo> {
            val games = Vector<GameInfo>(activity.builtinGames.allGames.asList())
            val customGames = activity.customGames.games
            synchronized(customGames) {
                games.addAll(customGames)
            }
            games.sort()
            return games
        }
    }
}
