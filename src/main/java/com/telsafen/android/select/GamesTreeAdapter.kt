/*
 * The tree of built-in games: one group per game group, in the list's sorted order. A child's id
 * is its game id. A group's id is the group id with 255 in its low byte (0x1FF for group 1), which
 * no game id has, so long taps on group rows open no game menu. Ids are passed on unchanged as
 * the combined ids the list reports.
 */
package com.telsafen.android.select

import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

class GamesTreeAdapter(private val activity: GameActivity) : BaseExpandableListAdapter() {
    private val groups = activity.builtinGames.getGroups()

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(groupPosition: Int): Int = groups[groupPosition].games.size

    override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): GameInfo = groups[groupPosition].games[childPosition]

    override fun getGroupId(groupPosition: Int): Long = (groups[groupPosition].id or 0xFF).toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = getChild(groupPosition, childPosition).id.toLong()

    override fun getCombinedGroupId(groupId: Long): Long = groupId

    override fun getCombinedChildId(groupId: Long, childId: Long): Long = childId

    override fun hasStableIds(): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // The tree_group layout is a bare TextView.
        val view = (convertView ?: activity.inflateView(R.layout.tree_group, parent)) as TextView
        view.text = groups[groupPosition].name
        view.setTextColor(activity.uiTheme.textColor)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View =
        GameListItem.getView(activity, getChild(groupPosition, childPosition), convertView)

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
