/*
 * Presents an array of commands as a dialog menu, where each row shows a command's text and icon,
 * and runs the tapped command through the supplied listener. One object serves both as the list
 * adapter and as the dialog's click handler, and show passes it to Dialog.showList in both roles.
 * Rows are built once from the array and never change, so data set observers are ignored.
 */
package com.telsafen.android.ui

import android.database.DataSetObserver
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.theme.Theme

class StatisticsViewMenu private constructor(
    private val activity: GameActivity,
    commands: Array<Command>,
    private val listener: Command.Listener)
    : ListAdapter, Dialog.OnItemClickListener {

    private inner class MenuItem(val command: Command) {
        /**
         * Chosen once per item. When the old-theme setting is on, it uses the old icon; otherwise
         * it uses the current icon tinted with the UI theme's icon color.
         */
        val icon: Drawable? = if (Theme.OLD_THEME.getBoolean()) command.getOldIcon(activity, true)
        else command.getIcon(activity, activity.uiTheme.iconColor)
    }

    private val items = Array(commands.size) { MenuItem(commands[it]) }

    override fun onDialogItemClicked(index: Int) {
        // Indexes past the end do nothing instead of throwing.
        if (index < items.size) {
            listener.doCommand(items[index].command, null)
        }
    }

    override fun isEnabled(position: Int): Boolean {return true }

    override fun areAllItemsEnabled(): Boolean { return true }

    override fun isEmpty(): Boolean { return items.isEmpty() }

    /**
     * The items are fixed after construction, so there are never changes to report and no observer
     * is kept.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun getCount(): Int { return items.size }

    override fun getItem(position: Int): Any { return items[position].command }

    /**
     * The position serves as the id, and it stays stable because the item array never changes.
     */
    override fun getItemId(position: Int): Long { return position.toLong() }

    override fun hasStableIds(): Boolean { return true }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused, and the title and icon are set again below so that content
        // from an earlier position does not remain.
        val view = convertView ?: activity.inflateView(R.layout.game_list_item, parent)
        val item = items[position]

        val titleView = view.findViewById<TextView>(R.id.GameItem_Title)
        if (titleView != null) {
            titleView.setText(item.command.textId)
            titleView.setTextColor(activity.uiTheme.textColor)
        }

        view.findViewById<ImageView>(R.id.GameItem_Icon)?.setImageDrawable(item.icon)

        return view
    }

    /**
     * Every row uses the same layout, which matches getViewTypeCount returning 1.
     */
    override fun getItemViewType(position: Int): Int { return 0 }

    override fun getViewTypeCount(): Int { return 1 }

    companion object {
        fun show(activity: GameActivity, commands: Array<Command>, listener: Command.Listener) {
            val menu = StatisticsViewMenu(activity, commands, listener)
            Dialog.showList(activity, null, menu, menu)
        }
    }
}
