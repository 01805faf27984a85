/*
 * Shows every swipe gesture in a list with its icon and the command bound to it, and lets a tap
 * rebind it. The page serves as its own ListAdapter and item-click listener. The arrays built in
 * init are parallel, so position i means gestures[i] and icons[i] everywhere. Bound commands are
 * not cached: getItem and getView read activity.getGestures() on each call, so after a change
 * updateList only has to redraw the rows.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import com.telsafen.android.ui.SwipeGesture

class GesturesPage(activity: GameActivity) : GameActivityPage(activity, R.layout.list_page, R.string.gestures_options_group, R.drawable.icon_2fingers_up),
    ListAdapter, AdapterView.OnItemClickListener {
    private val icons: Array<Drawable?>
    private val gestures: Array<SwipeGesture>
    private val listView: ListView

    init {
        val gestures = SwipeGesture.entries
        this.gestures = gestures.toTypedArray()
        // Icons are loaded once, tinted with the theme text color read at this point, and reused
        // for every row.
        icons = arrayOfNulls(SwipeGesture.entries.size)
        val color = activity.getUiTheme().textColor
        for (i in this.gestures.indices)
            icons[i] = activity.loadIcon(this.gestures[i].iconId, color)
        listView = pageView.findViewById(R.id.ListPage_List)
        listView.adapter = this
        listView.onItemClickListener = this
    }

    /**
     * No DataSetObserver is stored, so data-change callbacks cannot reach the list. Invalidating
     * its views makes getView run again and pick up the current bindings.
     */
    fun updateList() {
        listView.invalidateViews()
    }

    override val menu: Array<Command> get() = OptionsMainPage.getOptionsPageMenu(activity)

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun getCount(): Int {
        return gestures.size
    }

    override fun getItem(position: Int): Any? = activity.getGestures()[gestures[position]]

    /**
     * Ids come from the gesture itself rather than the position, which is why hasStableIds can
     * report true.
     */
    override fun getItemId(position: Int): Long = gestures[position].id.toLong()

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only one view type is declared, so any recycled view is a game_list_item row and can be
        // refilled as it is.
        val view = convertView ?: activity.inflateView(R.layout.game_list_item, parent)

        view.findViewById<ImageView?>(R.id.GameItem_Icon)?.setImageDrawable(icons[position])

        view.findViewById<TextView?>(R.id.GameItem_Title)?.let {
            val command = activity.getGestures()[gestures[position]]
            // A gesture with no bound command shows a placeholder instead of a command name.
            if(command == null)
                it.setText("\u2014")
            else
                it.setText(command.textId)

            it.setTextColor(activity.getUiTheme().textColor)
        }
        return view
    }

    override fun getItemViewType(position: Int): Int = 0

    override fun getViewTypeCount(): Int = 1

    override fun isEmpty(): Boolean = false

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        CommandSelectMenu.show(this, gestures[position])
    }
}
