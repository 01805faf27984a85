/*
 * Shows a dialog menu when the game reaches a dead end, listing start, restart, undo and
 * select-game commands. show inflates the no_moves_left layout, binds a new instance as the list's
 * adapter and click listener, and sets the title text. It then stores the shown dialog so that a
 * click can dismiss it before running the chosen command. Undo is drawn disabled while the game
 * has nothing to undo.
 */
package com.telsafen.android.ui

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.GamePlay

class NoMovesLeftMenu private constructor(private val game: GamePlay) : ListAdapter,
    AdapterView.OnItemClickListener {

    /**
     * Set by show after the dialog is displayed, and dismissed by onItemClick if set.
     */
    private var dialog: Dialog? = null

    override fun areAllItemsEnabled(): Boolean {
        // This is false because the Undo row can be disabled; isEnabled decides for each row.
        return false
    }

    override fun isEnabled(index: Int): Boolean {
        return if (commands[index] == Command.UNDO) game.moves.isUndoAvailable
        else true
    }

    override fun registerDataSetObserver(dataSetObserver: DataSetObserver) {}

    override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver) {}

    override fun getCount(): Int {
        return commands.size
    }

    override fun getItem(index: Int): Any {
        return commands[index]
    }

    override fun getItemId(index: Int): Long {
        return commands[index].id.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(index: Int, cachedView: View?, viewGroup: ViewGroup): View {
        val activity = game.activity
        val view = cachedView ?: activity.inflateView(R.layout.game_list_item, viewGroup)
        val uiTheme = activity.uiTheme
        val enabled = isEnabled(index)
        // Disabled rows use the theme's disabled color for both text and icon. Enabled rows use
        // textColor for the text and iconColor for the icon.
        val color = if (!enabled) uiTheme.disabledTextColor else uiTheme.textColor

        val textView: TextView? = view.findViewById(R.id.GameItem_Title)
        if (textView != null) {
            textView.setText(commands[index].textId)
            textView.setTextColor(color)
        }

        val imageView: ImageView? = view.findViewById(R.id.GameItem_Icon)
        if (imageView != null) {
            imageView.setImageDrawable(
                commands[index].getIcon(
                    activity,
                    if (enabled) uiTheme.iconColor else color
                )
            )
        }

        return view
    }

    override fun getItemViewType(index: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun isEmpty(): Boolean {
        // The commands array is fixed at four entries, so the list is never empty.
        return false
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, index: Int, id: Long) {
        // Every click closes the menu first, whatever the command.
        if (dialog != null) dialog!!.dismiss()
        val activity = game.activity;

        when (commands[index]) {
            Command.START -> {
                // With DEADEND_START_CONFIRMATION set, the game starts through startCommand.
                // Otherwise it starts directly: a negative puzzleNumber records a loss in storage
                // and starts with -1. Any other puzzle number stores the state and starts the next
                // number from puzzles.
                if (activity.settings.get(Flag.DEADEND_START_CONFIRMATION))
                    game.startCommand()
                else if (game.puzzleNumber < 0) {
                    activity.storage.lose(game);
                    game.start(-1);
                } else {
                    game.storeState();
                    game.start(
                        activity.puzzles.getNextNumber(game.gameInfo, game.puzzleNumber)
                    );
                }
            }

            // RESTART calls restart. Every other command, here UNDO and SELECT_GAME, goes to
            // doCommand with a null argument.
            Command.RESTART ->
                game.restart()

            else ->
                game.doCommand(commands[index], null)
        }
    }

    companion object {
        /**
         * The order of this array sets the row order and the indexes that isEnabled, getView and
         * onItemClick use.
         */
        private val commands = arrayOf(
            Command.START,
            Command.RESTART,
            Command.UNDO,
            Command.SELECT_GAME
        )

        /**
         * titleId is a string resource shown above the list. If the list or text view is absent
         * from the layout, that step is skipped, but the dialog is still shown.
         */
        fun show(game: GamePlay, titleId: Int) {
            val activity = game.activity
            val listAdapter = NoMovesLeftMenu(game)
            val dialogView = activity.inflateView(R.layout.no_moves_left)

            val list: ListView? = dialogView.findViewById(R.id.noMovesLeftList)
            if (list != null) {
                list.setAdapter(listAdapter)
                list.setOnItemClickListener(listAdapter)
            }

            val text: TextView? = dialogView.findViewById(R.id.noMovesLeftText)
            if (text != null)
                text.setText(titleId);

            listAdapter.dialog = Dialog.showView(activity, dialogView)
        }
    }
}
