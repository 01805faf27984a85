/*
 * The menu page of one game, opened from the game lists. Its rows are the commands that apply to
 * the game now: resume or start, demo, rules, add to or remove from favorites, and for the
 * player's own custom games edit, delete, share and the publishing commands. updateItems builds
 * the rows again after the game changed, e.g. after it was published.
 */
package com.telsafen.android.select

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.telsafen.android.custom.CustomGameEditor
import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.GamePage
import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import java.util.Vector

class SelectMenuPage(activity: GameActivity, val game: GameInfo) :
    GameActivityPage(activity, R.layout.list_page, game.name), AdapterView.OnItemClickListener {

    private var items = createItems()

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Command = items[position]

        override fun getItemId(position: Int): Long = items[position].id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: activity.inflateView(R.layout.game_list_item, parent)
            val command = items[position]

            view.findViewById<TextView>(R.id.GameItem_Title)?.apply {
                text = activity.getString(command.textId)
                setTextColor(activity.uiTheme.textColor)
            }

            view.findViewById<ImageView>(R.id.GameItem_Icon)?.setImageDrawable(
                if (Theme.OLD_THEME.boolean) command.getOldIcon(activity, true)
                else command.getIcon(activity, activity.uiTheme.iconColor)
            )
            return view
        }
    }

    init {
        val listView = findViewById(R.id.ListPage_List) as ListView
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    private fun isFavorite() = activity.favorites.any { it.id == game.id }

    private fun createItems(): Array<Command> {
        val commands = Vector<Command>()

        // A saved classic game is resumed; starting it anew is offered too when the player asked
        // for the start item always.
        if (activity.storage.hasStoreStateV2(game.id, -1)) {
            commands.add(Command.RESUME_GAME)
            if (activity.settings[Flag.ALWAYS_START_ITEM])
                commands.add(Command.START_NEW)
        } else
            commands.add(Command.START)

        if (game.hasDemo(activity))
            commands.add(Command.DEMO)
        commands.add(Command.RULES)

        if (!activity.isFixedFavorites)
            commands.add(if (isFavorite()) Command.REMOVE_FAVORITE else Command.ADD_TO_FAVORITES)

        (game as? CustomGameInfo)?.let { info ->
            // Catalog games are not the player's files, so only the player's own games can be
            // edited, deleted, shared and published.
            if (info.myGame) {
                commands.add(Command.EDIT_GAME)
                commands.add(Command.DELETE_GAME)
                commands.add(Command.SHARE_GAME)
                if (activity.allowPublishGame()) {
                    if (info.publishId < 0)
                        commands.add(Command.PUBLISH_GAME)
                    else {
                        commands.add(Command.REPUBLISH_GAME)
                        if (info.publishCode > 0)
                            commands.add(Command.UNPUBLISH_GAME)
                    }
                }
            }
        }
        return commands.toTypedArray()
    }

    fun updateItems() {
        items = createItems()
        adapter.notifyDataSetChanged()
    }

    override fun onVisible() {
        super.onVisible()
        // A game played from here may have left or cleared its saved state.
        updateItems()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        doCommand(items[position], null)
    }

    override fun doCommand(command: Command, data: Any?) {
        when (command) {
            // The game page takes the menu's place, so back from the game returns to the lists.
            Command.START,
            Command.RESUME_GAME -> activity.startGame(game, false, false)

            Command.START_NEW -> {
                activity.startGame(game, false, false)
                // The saved game is replaced by a new deal, and counted as lost like any abandoned
                // random game.
                ((activity.currentPage as? GamePage)?.game as? GamePlay)?.onPuzzleNumberSelected(-1)
            }

            Command.DEMO -> activity.startDemo(game)
            Command.RULES -> activity.showRules(game)

            Command.ADD_TO_FAVORITES -> {
                activity.favorites.addAndStore(game)
                updateItems()
            }

            Command.REMOVE_FAVORITE ->
                Dialog.showQuestion(activity, activity.getString(R.string.remove_from_favorites, game.name)) {
                    activity.favorites.removeAll { it.id == game.id }
                    activity.favorites.store()
                    activity.updateGamesLists()
                    updateItems()
                }

            Command.EDIT_GAME -> (game as? CustomGameInfo)?.let {
                activity.showPage(CustomGameEditor(activity, it.game), true)
            }

            Command.DELETE_GAME -> (game as? CustomGameInfo)?.let {
                // The deleted game's menu is left at once; the question shows over the lists.
                activity.pageBack()
                activity.customGames.deleteGame(it)
            }

            Command.SHARE_GAME -> (game as? CustomGameInfo)?.let { activity.customGames.shareGame(it) }

            Command.PUBLISH_GAME,
            Command.REPUBLISH_GAME -> (game as? CustomGameInfo)?.let { activity.customGames.publishGame(it, this) }

            Command.UNPUBLISH_GAME -> (game as? CustomGameInfo)?.let { activity.customGames.unpublishGame(it, this) }

            else -> super.doCommand(command, data)
        }
    }
}
