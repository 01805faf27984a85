/*
 * Lists the system language followed by the app's translations, each named in its own language and
 * sorted by that name, with a radio image on the chosen row. A click stores the choice in settings
 * at once, and leaving the page with a choice different from the one it opened with asks whether
 * to restart the activity.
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

import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage

import java.util.Locale

class LanguagePage(activity: GameActivity) : GameActivityPage(activity,
    R.layout.list_page, R.string.language, R.drawable.icon_translate),
    ListAdapter,
    AdapterView.OnItemClickListener {

    /**
     * Code of the ticked row, empty when row 0 is chosen; only onItemClick changes it.
     */
    private var checkedLanguage: String
    /**
     * Language stored when the page was built, compared with checkedLanguage on back.
     */
    private val currentLanguage: String
    private val listView: ListView
    private val languages = arrayOf(
        "en",
        "ar",
        "be",
        "bg",
        "ca",
        "cs",
        "da",
        "de",
        "el",
        "es",
        "fi",
        "fr",
        "hr",
        "hu",
        "it",
        "ja",
        "ko",
        "lt",
        "lv",
        "nb",
        "nl",
        "pl",
        "pt",
        "pt_BR",
        "ro",
        "ru",
        "sk",
        "sl",
        "sv",
        "tr",
        "uk",
        "zh_CN",
        "zh_TW")

    init {
        // Sorting by display name reorders the array once, so list positions follow sorted order,
        // not the order written above.
        languages.sortWith { lhs: String, rhs: String ->
            getLanguageName(lhs).compareTo(getLanguageName(rhs))
        }
        // A missing setting is treated like row 0.
        checkedLanguage = activity.settings.get(TextKey.LANGUAGE) ?: ""
        currentLanguage = checkedLanguage

        listView = pageView.findViewById(R.id.ListPage_List)
        listView.adapter = this
        listView.onItemClickListener = this
    }

    override fun applyTheme() {
        super.applyTheme()

        listView.invalidateViews()
    }

    override fun areAllItemsEnabled(): Boolean = true

    // the first item is the system language
    override fun getCount(): Int = languages.size + 1

    /**
     * Position 0 has no code and yields null; position n maps to languages[n - 1].
     */
    override fun getItem(position: Int): Any? = if (position > 0) languages[position -1] else null

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = 0

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v = view ?: activity.inflateView(R.layout.options_item_flag, parent)
        val theme = activity.uiTheme

        v.findViewById<TextView>(R.id.OptionsItem_SecondName)?.visibility = View.GONE

        val name = v.findViewById<TextView>(R.id.OptionsItem_Name)
        if (name != null) {
            name.setTextColor(theme.textColor)
            when  {
                position==0 -> name.setText(R.string.system_language)

                position > 0 && position <= languages.size -> name.text = getLanguageName(languages[position - 1])
            }
        }
        // Row 0 is ticked when no language is stored; other rows when their code matches, with the
        // index range check guarding positions past the array.
        val checked = (position == 0 && checkedLanguage.isEmpty()) || (position -1).let { pos ->
            pos in languages.indices && checkedLanguage == languages[pos] }

        v.findViewById<ImageView>(R.id.OptionsItem_Flag)?.setImageDrawable(
            theme.getRadioButtonImage(activity, checked))

        return v
    }

    override fun getViewTypeCount(): Int = 1

    override fun hasStableIds(): Boolean = true

    override fun isEmpty(): Boolean  = false

    override fun isEnabled(position: Int): Boolean = true

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Choosing row 0 clears the stored setting rather than saving a code; every click redraws
        // the list so only the new row shows ticked.
        if (position==0) {
            checkedLanguage = ""
            activity.settings.set(TextKey.LANGUAGE, null)
        }
        else if (position - 1 in languages.indices) {
            checkedLanguage = languages[position - 1]
            activity.settings.set(TextKey.LANGUAGE, checkedLanguage)
        }
        listView.invalidateViews()
    }

    override fun registerDataSetObserver(observer: DataSetObserver) { }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {}


    override val menu: Array<Command> get() = OptionsMainPage.getOptionsPageMenu(activity)

    override fun onBackKey(): Boolean {
        // Returns false either way; the restart runs only if the user confirms the question.
        if (currentLanguage != checkedLanguage)
            Dialog.showQuestion(activity, R.string.change_language){ activity.restart() }
        return false
    }

    companion object {
         private fun getLanguageName(lang: String): String {
            // Codes longer than two characters carry a region after an underscore, so "pt_BR"
            // becomes Locale("pt", "BR"); the name is then given in that locale's own language.
            val locale = if (lang.length > 2)
                Locale(lang.substring(0,2), lang.substring(3))
            else
                Locale(lang)
            return locale.getDisplayName(locale)
        }
    }
}
