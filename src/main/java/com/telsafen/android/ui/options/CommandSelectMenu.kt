/*
 * Lets the user choose which command a swipe gesture triggers, shown as a dialog list in which the
 * menu is both the adapter and the click handler. Each row shows a command's icon and text, while
 * the first row has no command, shows a dash and clears the binding. A click writes or removes the
 * gesture's entry in the activity's gesture map, saves the gestures through settings and asks the
 * options page to refresh its list.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture

internal class CommandSelectMenu private constructor(
    private val page: GesturesPage,
    private val gesture: SwipeGesture
) : ListAdapter, Dialog.OnItemClickListener {
    /**
     * Row data; the icon is resolved once when the menu is built, so a later theme change does not
     * reach an open menu.
     */
    private class MenuItem(
        activity: GameActivity,
        val command: Command? // null means no command
    ) {
        val icon: Drawable?

        init {
            val drawable: Drawable?
            if (command != null) {
                // The old-theme flag selects the legacy icon; otherwise the icon is requested with
                // the UI theme's icon color.
                drawable =
                    if (Theme.OLD_THEME.getBoolean()) command.getOldIcon(activity, true)
                    else command.getIcon(activity, activity.uiTheme.iconColor)
            } else {
                drawable = null
            }
            if (drawable != null) {
                icon = drawable
            } else {
                // When there is no icon, a square bitmap of 32 scaled units is used instead, so
                // with a scale of 2.0 it is 64 by 64 pixels; if createBitmap returns null the icon
                // stays null.
                var newIcon: BitmapDrawable? = null
                val size = (32.0f * activity.scale).toInt()
                val bitmap = Utils.createBitmap(size, size)
                if (bitmap != null) {
                    val resources = activity.resources
                    newIcon = BitmapDrawable(resources, bitmap)
                }
                icon = newIcon
            }
        }
    }

    private val items: Array<MenuItem>

    init {
        // The leading null is the no-command row; the order here is the row order, and the index
        // given to onDialogItemClicked points into it.
        val commands = arrayOf( null,
            Command.UNDO,
            Command.REDO,
            Command.QUICK_UNDO_REDO,
            Command.COLLECT,
            Command.AVAILABLE,
            Command.SET_BOOKMARK,
            Command.BACK_BOOKMARK,
            Command.START,
            Command.RESTART,
            Command.REDEAL,
            Command.SHUFFLE,
            Command.STATISTICS,
            Command.CUSTOMIZATION,
            Command.SELECT_GAME,
            Command.DEMO,
            Command.RULES,
            Command.OPTIONS,
            Command.PORTRAIT_HEIGHT_FULL
        )
        val activity = page.activity
        items = Array(commands.size) { MenuItem(activity, commands[it]) }
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Returns the row's command, which is null for the first row.
     */
    override fun getItem(index: Int): Any? {
        return items[index].command
    }

    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(index: Int, oldView: View?, viewGroup: ViewGroup): View {
        var view = oldView
        if (view == null) {
            view = page.activity.inflateView(R.layout.game_list_item, viewGroup)
        }
        val item = items[index]
        var imageView = view!!.findViewById<ImageView>(R.id.GameItem_Icon)
        imageView?.setImageDrawable(item.icon)
        val title = view.findViewById<TextView>(R.id.GameItem_Title)
        if (title != null) {
            val command = item.command
            if (command == null) {
                // The no-command row has no text resource, so it shows a dash.
                title.text = "—"
            } else {
                title.setText(command.textId)
            }
            title.setTextColor(page.activity.uiTheme.textColor)
        }
        return view
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun isEmpty(): Boolean {
        return false
    }

    override fun registerDataSetObserver(dataSetObserver: DataSetObserver) {}

    override fun unregisterDataSetObserver(dataSetObserver: DataSetObserver) {}

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun onDialogItemClicked(index: Int) {
        val item = items[index]
        val command = item.command
        // The no-command row removes the gesture's entry instead of storing null, leaving the
        // gesture unbound; the whole gesture map is then saved and the page list redrawn to show
        // the new binding.
        if (command == null) {
            page.activity.gestures.remove(gesture)
        } else {
            page.activity.gestures[gesture] = item.command
        }
        page.activity.settings.saveGestures(page.activity)
        page.updateList()
    }

    companion object {
        fun show(page: GesturesPage, gesture: SwipeGesture) {
            val menu = CommandSelectMenu(page, gesture)
            // The same object serves as the list's adapter and its item click listener.
            Dialog.showList(page.activity, null, menu, menu)
        }
    }
}
