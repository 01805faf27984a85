/*
 * Shows a set of commands as a list in an alert dialog pinned to a top corner of the screen, and
 * runs whichever command the user taps. The companion `show` function builds the dialog and
 * creates one OptionsMenu that serves as both the list adapter and the click listener. Because of
 * this, a click position indexes the same `items` array the rows were drawn from. Each MenuItem
 * picks its icon once, when it is created: the old-style icon when `Theme.OLD_THEME` is set,
 * otherwise one tinted with the UI theme's icon colour.
 */
package com.telsafen.android.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.database.DataSetObserver
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.theme.Theme

class OptionsMenu private constructor(private val activity: GameActivity, commands: Array<Command>) :
    ListAdapter,
    DialogInterface.OnClickListener
{
    // Items are built once per dialog and never change afterwards. That is why observer
    // registration does nothing and positions serve as stable ids.
    private val items: Array<MenuItem> = Array(commands.size) {
        MenuItem(commands[it])
    }

    override fun getCount() = items.size
    override fun getItem(position: Int): Any = items[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun hasStableIds() = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, so the title, colour and icon are all set again on
        // every call to overwrite whatever the previous row showed.
        val view = convertView ?: activity.inflateView(R.layout.game_list_item, parent)
        val item = items[position]

        view.findViewById<TextView>(R.id.GameItem_Title)?.apply {
            text = activity.getString(item.command.textId)
            setTextColor(activity.uiTheme.textColor)
        }

        view.findViewById<ImageView>(R.id.GameItem_Icon)?.apply {
            setImageDrawable(item.icon)
        }
        return view
    }

    override fun getItemViewType(position: Int) = 0
    override fun getViewTypeCount() = 1
    override fun isEnabled(position: Int) = true
    override fun isEmpty() = false

    override fun onClick(dialog: DialogInterface, which: Int) {
        // `which` is the list position the dialog reports, so it indexes `items` in the same order
        // `getView` used.
        activity.doCommand(items[which].command)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {}
    override fun unregisterDataSetObserver(observer: DataSetObserver) {}
    override fun areAllItemsEnabled() = true

    private inner class MenuItem(val command: Command) {
        val icon = if (Theme.OLD_THEME.boolean) command.getOldIcon(activity, true)
                else command.getIcon(activity, activity.uiTheme.iconColor)
    }

    companion object {
        fun show(activity: GameActivity, items: Array<Command>) {
            // An empty command list opens no dialog at all, which keeps `isEmpty` returning false
            // true for every dialog shown.
            if (items.isEmpty()) return
            val darkTheme = activity.uiTheme.isDarkTheme
            val builder = AlertDialog.Builder(activity,
                if (darkTheme) android.R.style.Theme_DeviceDefault_Dialog_Alert
                else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            val listener = OptionsMenu(activity, items)
            builder.setAdapter(listener, listener)
            builder.setCancelable(true)
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(true)
            dialog.window?.apply {
                val attr = attributes
                // Anchors the dialog at the top, on the right, or on the left when `isRTL` is
                // true.
                attr.gravity = Gravity.TOP or if (activity.isRTL) Gravity.LEFT else Gravity.RIGHT
                // Clears only the dim-behind bit and keeps the other window flags. The modified
                // attributes are assigned back so the window applies them.
                attr.flags = attr.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
                attributes = attr
            }
            dialog.show()
        }
    }
}
