/*
 * Builds the top options list: one row per settings page, titled and iconed by that page, and a
 * click opens the chosen page through the activity. The page set is fixed once at construction,
 * with some rows depending on whether card images load and whether the user is premium, so the
 * adapter never notifies observers. The companion menu is also used by LanguagePage.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage

import java.util.Vector

class OptionsMainPage(activity: GameActivity) : GameActivityPage(activity, R.layout.list_page, R.string.settings_menu_item),
    ListAdapter, AdapterView.OnItemClickListener {

    private val listView: ListView
    /**
     * Order of insertion is the row order; a list position indexes this vector directly.
     */
    private val pages = Vector<GameActivityPage>()

    init {
        // The CardData object is only used to fetch images; CardsPage and ThemePage are left out
        // when getImages returns null.
        val data = CardData(activity, true)
        pages.add(GameStylePage(activity))
        pages.add(BackgroundPage(activity))
        // CardsPage needs both the enable check and loaded images.
        if (CardsPage.isEnableCardsPage(activity)) {
            val images = data.images
            if (images != null)
                pages.add(CardsPage(activity, images))
        }
        pages.add(CardBackPage(activity))
        pages.add(ToolbarPage(activity))
        pages.add(VictoryStylePage(activity))
        pages.add(SelectPageOptions(activity))
        pages.add(SoundPage(activity))
        pages.add(GesturesPage(activity))
        data.images?.let { pages.add(ThemePage(activity, it)) }
        pages.add(ConfirmationListPage(activity))
        pages.add(BackupPage(activity))
        pages.add(LanguagePage(activity))
        // Premium users get no ads page, so their list is one row shorter.
        if (!activity.isPremium())
            pages.add(AdsPage(activity))

        listView = findViewById(R.id.ListPage_List) as ListView
        listView.adapter = this
        listView.onItemClickListener = this
    }

    override fun areAllItemsEnabled(): Boolean = true

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Any = pages[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = 0

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v = view ?: activity.inflateView(R.layout.game_list_item, parent)
        val page = pages[position]
        val textColor = activity.uiTheme.textColor

        v.findViewById<TextView>(R.id.GameItem_Title)?.let { text ->
            text.text = page.title
            text.setTextColor(textColor)
        }

        // A page without an icon keeps its slot invisible rather than gone, so the slot still
        // takes its space in the row.
        val icon = page.getIcon(textColor)
        val iconView = v.findViewById<ImageView>(R.id.GameItem_Icon)
        if (iconView != null) {
            if (icon == null)
                iconView.visibility = View.INVISIBLE
            else {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(icon)
            }
        }
        return v
    }

    override fun getViewTypeCount(): Int = 1

    override fun applyTheme() {
        super.applyTheme()
        listView.invalidateViews()
    }


    override fun hasStableIds(): Boolean = true

    override fun isEmpty(): Boolean = getCount() == 0

    override fun isEnabled(position: Int): Boolean = true

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Opens the page object kept in the vector, so the same instance is shown on every visit.
        activity.showPage(pages[position], true)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}

    override val menu: Array<Command> get() = getOptionsPageMenu(activity)

    /**
     * Refreshes the play page layout on leaving the options and returns false.
     */
    override fun onBackKey(): Boolean {
        activity.updatePlayPageLayout()
        return false
    }

    companion object {

        /**
         * About is always present; Remove Ads is added only for non-premium users when billing is
         * available.
         */
        fun getOptionsPageMenu(activity: GameActivity): Array<Command> {
            val commands = Vector<Command>()
            commands.add(Command.ABOUT)
            if (!activity.isPremium() && activity.isBillingAvailable)
                commands.add(Command.REMOVE_ADS)
            return commands.toTypedArray()
        }
    }
}
