/*
 * Shows a checkable list of the game's customization options and saves the chosen set when the
 * page is left with the back key. The constructor makes one item for each Customization entry
 * whose mask is in the game's customizeMask or in the stored customization. It then binds itself
 * as the page list's adapter and click listener. Clicks only flip an item's flag in memory and
 * redraw the list. onBackKey ORs the checked masks together, stores them through the activity and,
 * if they differ from the running game's, asks whether to restart with them.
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

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Customization
import com.telsafen.android.solitaires.GamePlay

import java.util.Vector

class CustomizationPage(activity: GameActivity, private val game: GamePlay) : GameActivityPage(activity, R.layout.list_page, game.gameInfo.name), ListAdapter,
    AdapterView.OnItemClickListener {

    /**
     * One row of the list: mask is the option's bit, text is an optional second line, and
     * isChecked is the pending state that clicks change.
     */
    private class CustomizationPageItem(
        val mask: Int,
        val title: String,
        val text: String?,
        var isChecked: Boolean
    )

    private val items = Vector<CustomizationPageItem>()
    private val listView: ListView

    init {
        val gameInfo = game.gameInfo
        val customization = gameInfo.customization
        // Options the game offers plus any already switched on are listed, so an active option
        // stays visible and can be turned off. Example: customizeMask 0b011 and customization
        // 0b100 give 0b111.
        val listedMask = game.customizeMask or customization
        for (option in Customization.entries) {
            if (option.mask and listedMask != 0) {
                items.add(
                    CustomizationPageItem(
                        option.mask, activity.getString(option.titleId),
                        if (option.textId == 0) null else activity.getString(option.textId),
                        option.mask and customization != 0)
                )
            }
        }

        listView = pageView.findViewById(R.id.ListPage_List)
        listView.setAdapter(this)
        listView.onItemClickListener = this
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items.get(position)
    }

    /**
     * The option's mask serves as the row id, so ids are unique only while each listed entry has a
     * distinct mask.
     */
    override fun getItemId(position: Int): Long {
        return items.get(position).mask.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getView(position: Int, cachedView: View?, parent: ViewGroup): View {
        // A recycled row view is reused, and options_item_flag is inflated only when none is
        // passed in.
        var itemView: View? = cachedView
        if (itemView == null) itemView =
            activity.inflateView(R.layout.options_item_flag, parent)

        val item = items.get(position)

        val uiTheme = activity.uiTheme
        val textColor = uiTheme.textColor

        run {
            val textView = itemView.findViewById<TextView>(R.id.OptionsItem_Name)
            if (textView != null) {
                textView.text = item.title
                textView.setTextColor(textColor)
            }
        }

        run {
            val textView = itemView.findViewById<TextView>(R.id.OptionsItem_SecondName)
            if (textView != null) {
                textView.setTextColor(textColor)
                if (item.text != null) {
                    textView.text = item.text
                    textView.visibility = View.VISIBLE
                } else
                    textView.visibility = View.GONE
            }
        }

        // The checkbox image follows the in-memory isChecked flag, so a click shows up once the
        // row is redrawn.
        val imageView = itemView.findViewById<ImageView>(R.id.OptionsItem_Flag)
        if (imageView != null) imageView.setImageDrawable(
            uiTheme.getCheckboxImage(
                activity,
                item.isChecked
            )
        )

        return itemView
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    /**
     * Observers are ignored because the item list never changes size after init; invalidateViews
     * alone refreshes the rows.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val item = items.get(position)
        // Only the in-memory flag changes here, and invalidateViews re-runs getView for the
        // visible rows.
        item.isChecked = !item.isChecked
        listView.invalidateViews()
    }

    override fun onBackKey(): Boolean {
        var customization = 0
        // Example: checked items with masks 1 and 4 give a customization of 5.
        for (item in items) if (item.isChecked) customization = customization or item.mask

        val gameInfo = game.gameInfo
        // The set is saved if it differs from either the running game or the stored game info, so
        // both end up matching the choice.
        if (customization != game.customization || customization != gameInfo.customization)
            activity.setCustomization(gameInfo.id, customization)

        // Only when the running game uses a different set: the restart question is shown, the page
        // is left, and true marks the key as handled. Otherwise false lets the default back
        // handling run.
        if (customization != game.customization) {
            Dialog.showQuestion(
                activity,
                R.string.customize_apply_question
            ) { game.start() }
            activity.pageBack()
            return true
        } else return false
    }
}
