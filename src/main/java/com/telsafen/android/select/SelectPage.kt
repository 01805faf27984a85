/*
 * Base page for the game-selection screens. It handles clicks from game list items, builds the
 * page menu and switches the list preview on or off. Subclasses supply updateGamesLists and may
 * override the keyboard hooks.
 */
package com.telsafen.android.select

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.Settings
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import java.util.Vector

abstract class SelectPage(
    activity: GameActivity,
    layoutId: Int
) : GameActivityPage(activity, layoutId), GameListItem.ClickListener {
    override fun gameItemClick(gameId: Int) {
        // A negative id starts a random game instead of looking up a game.
        if (gameId < 0) {
            activity.startRandomGame()
            return
        }

        // The GAME_ITEM_CLICK setting decides whether a click opens the game menu or starts the
        // game directly; ids that match no game do nothing.
        if (activity.settings[EnumKey.GAME_ITEM_CLICK] == Settings.GAME_ITEM_CLICK_MENU)
            showGameMenu(gameId)
        else {
            activity.getGameById(gameId)?.run {
                activity.startGame(this, true, false)
            }
        }
    }

    /**
     * A long click always opens the menu, whatever the setting says.
     */
    override fun gameItemLongClick(gameId: Int) {
        showGameMenu(gameId)
    }

    private fun showGameMenu(gameId: Int) {
        activity.getGameById(gameId)?.run {
            activity.showPage(SelectMenuPage(activity, this), true)
        }
    }

    override val menu: Array<Command>
        get() {
            val commands = Vector<Command>()
            if (activity.allowRandomSolitaire)
                commands.add(Command.START_RANDOM)
            commands.add(Command.OPEN_PUZZLE_DEMO)
            // The preview toggle is offered only at a display density of 320 or more, and it
            // offers the opposite of the current flag.
            if (Utils.getDisplayDensity(activity) >= 320)
                commands.add(
                    if (activity.settings[Flag.SHOW_GAME_LIST_PREVIEW])
                        Command.HIDE_GAME_LIST_PREVIEW
                    else
                        Command.SHOW_GAME_LIST_PREVIEW
                )
            commands.add(Command.OPTIONS)
            commands.add(Command.ABOUT)
            // The option to remove ads is offered only to non-premium users when billing is
            // available.
            if (!activity.isPremium && activity.isBillingAvailable)
                commands.add(Command.REMOVE_ADS)
            return commands.toTypedArray()
        }

    override fun doCommand(command: Command, data: Any?) {
        when (command) {
            Command.SHOW_GAME_LIST_PREVIEW -> {
                activity.settings[Flag.SHOW_GAME_LIST_PREVIEW] = true
                // Only the preview flag changed, so the lists are refreshed with favoritesChanged
                // false.
                updateGamesLists(false)
            }

            Command.HIDE_GAME_LIST_PREVIEW -> {
                activity.settings[Flag.SHOW_GAME_LIST_PREVIEW] = false
                updateGamesLists(false)
            }

            else -> super.doCommand(command, data)
        }
    }

    /**
     * Rebuilds the page's game lists; the argument tells whether the favourites changed.
     */
    abstract fun updateGamesLists(favoritesChanged: Boolean)

    /**
     * Both keyboard hooks do nothing unless a subclass overrides them.
     */
    open fun showKeyboard() {
    }

    open fun hideKeyboard() {
    }
}
