/*
 * Builds a two-level expandable list of the visible themes, grouped by key, and shows each theme's
 * current size as text or its color as a swatch. Tapping a size or text-size child opens a size
 * dialog, and tapping a color child opens a color dialog. The element table is computed once at
 * construction and is the only data source. Group and child positions index straight into it.
 * registerDataSetObserver keeps no observer, so the adapter never tells the list that its data
 * changed.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.solitairelib.R
import com.telsafen.android.theme.Theme
import com.telsafen.android.theme.ThemeAttribute

import java.util.Vector

internal class ThemeTreeAdapter(private val page: ThemePage, private val images: CardDataImages) :
    ExpandableListAdapter, ExpandableListView.OnChildClickListener {

    // Visible themes grouped by their key, in declaration order
    private val elements = run {
        // Skips themes with a null key or marked hidden. Each key is matched by identity against
        // the first theme of each existing group, so groups appear in the order their key first
        // occurs in Theme.entries; for example A(k1), B(k2), C(k1) gives [[A, C], [B]].
        val result: Vector<Vector<Theme>> = Vector()
        for (theme in Theme.entries) {
            val key = theme.key
            if (key != null && !theme.isHidden) {
                val vector = result.firstOrNull { it[0].key === key } ?:
                Vector<Theme>().also { result.add(it) }
                vector.add(theme)
            }
        }
        // Every group holds at least one theme, which is what lets getGroupView read index 0.
        Array<Array<Theme>>(result.size) { i -> result[i].toTypedArray() }
    }

    override fun areAllItemsEnabled() = true

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        elements[groupPosition][childPosition]

    override fun getChildId(groupPosition: Int, childPosition: Int) =
        childPosition.toLong()

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val theme = elements[groupPosition][childPosition]
        // A recycled view may still show another theme's state, so both visibilities below are set
        // on every call.
        val view = convertView ?: page.activity.inflateView(R.layout.options_theme_item, parent)

        val textColor = page.activity.uiTheme.textColor
        view.findViewById<TextView>(R.id.OptionsThemeItem_Name).apply {
            setText(theme.attr.titleId)
            setTextColor(textColor)
        }

        // Stays INVISIBLE unless the COLOR branch changes it; it is applied to the color layout
        // after the text value is handled.
        var colorLayoutVisibility = View.INVISIBLE

        view.findViewById<TextView>(R.id.OptionsThemeItem_TextValue).apply {
            when (theme.attr.type) {
                ThemeAttribute.Type.SIZE, ThemeAttribute.Type.TEXT_SIZE -> {
                    // A step below 1 shows one decimal (size 2.5 with step 0.5 gives "2.5"),
                    // otherwise none (size 12 with step 1 gives "12").
                    val format = if (theme.step < 1) "%.1f" else "%.0f"
                    text = String.format(format, theme.size)
                    visibility = View.VISIBLE
                }
                ThemeAttribute.Type.COLOR -> {
                    colorLayoutVisibility = View.VISIBLE
                    visibility = View.INVISIBLE
                    view.findViewById<View>(R.id.OptionsThemeItem_Color).setBackgroundColor(theme.color)
                }
                else -> { visibility = View.INVISIBLE}
            }
            setTextColor(textColor)
        }

        view.findViewById<View>(R.id.OptionsThemeItem_ColorLayout).visibility = colorLayoutVisibility

        return view
    }

    override fun getChildrenCount(groupPosition: Int) = elements[groupPosition].size

    override fun getCombinedChildId(groupId: Long, childId: Long): Long {
        // The group id goes in the upper bits and the child id in the low 16; group 2, child 3
        // gives 0x20003.
        return (groupId shl 16) or childId
    }

    override fun getCombinedGroupId(groupId: Long): Long {
        // Filling the low 16 bits with 0xFFFF keeps a group's id apart from its children's ids
        // while child positions stay below 0xFFFF.
        return (groupId shl 16) or 0xFFFFL
    }

    override fun getGroup(groupPosition: Int): Any = elements[groupPosition]

    override fun getGroupCount() = elements.size

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Ignores convertView and inflates a new header every time.
        val view = page.activity.inflateView(R.layout.tree_group, parent)
        (view as? TextView)?.apply {
            // The header title comes from the key shared by every theme in the group.
            elements[groupPosition][0].key?.let {
                setText(it.titleId)
            }
            setTextColor(page.activity.uiTheme.textColor)
        }
        return view
    }

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun isEmpty() = false

    override fun onGroupCollapsed(groupPosition: Int) {}

    override fun onGroupExpanded(groupPosition: Int) {}

    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val theme = elements[groupPosition][childPosition]
        when (theme.attr.type) {
            ThemeAttribute.Type.SIZE, ThemeAttribute.Type.TEXT_SIZE -> {
                ThemeSizeDialog.show(page.activity, theme, images, page.treeView)
            }
            ThemeAttribute.Type.COLOR -> {
                ThemeColorDialog.show(page.activity, theme, images, page.treeView)
            }
            else -> {}
        }
        // Returns false, so the click is reported as not consumed by this listener.
        return false
    }
}
