/*
 * Shows an options row for choosing a font, and opens a list dialog in which each font is drawn in
 * its own typeface. In rank mode (textKey is RANK_FONT_PATH) the row reports changes under the
 * card rank font integer key, and a pick goes to rankFonts.currentId. Each entry then shows a
 * sample rank string with the font name below it. Otherwise the picked font name is stored under
 * textKey, and index 0 clears it. After any pick the adapter is told of the key change and the
 * list is redrawn, so the secondName getter shows the new choice.
 */
package com.telsafen.android.ui.options

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView

import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

/**
 * In rank mode the key given to the base item is IntKey.CARD_RANK_FONT's key rather than
 * textKey's, and onDialogItemClicked passes that key to onOptionKeyChanged.
 */
class OptionsItemFont(adapter: OptionsListAdapter, val textKey: TextKey, nameId: Int) :
    OptionsItem(
        adapter,
        if (textKey != TextKey.RANK_FONT_PATH) textKey.key else IntKey.CARD_RANK_FONT.key,
        nameId
    ), Dialog.OnItemClickListener {
    private val rankFont: Boolean
    private val layoutId: Int
    private val nameViewId: Int
    private val secondNameViewId: Int

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun getNameViewId(): Int {
        return nameViewId
    }

    override fun getSecondNameViewId(): Int {
        return secondNameViewId
    }

    /**
     * Taken from rankFonts' current font in rank mode, otherwise from the font stored for textKey.
     * A value set here is dropped.
     */
    override var secondName: String?
        get() = if (rankFont) activity.rankFonts.currentName
        else adapter.settings[textKey] ?: activity.rankFonts.getFontNames().firstOrNull()
        set(_) {}

    override fun onItemClick() {
        Dialog.showList(
            activity,
            name, FontListAdapter(activity, rankFont), this
        )
    }

    /**
     * The dialog index is also a rankFonts font id, because FontListAdapter's positions index
     * getFontNames and getFontById alike. The raw index is passed to onOptionKeyChanged even when
     * it is out of range and nothing was stored.
     */
    override fun onDialogItemClicked(index: Int) {
        if (rankFont) {
            activity.rankFonts.currentId = index
        } else {
            val settings = adapter.settings
            // Clearing the setting makes secondName fall back to getFontNames().firstOrNull(), so
            // entry 0 acts as the default and the row shows its name.
            if (index == 0) {
                settings[textKey] = null
            } else {
                val fontNames = activity.rankFonts.getFontNames()
                // An index outside fontNames stores nothing, and the previous font stays in the
                // settings.
                if (index >= 0
                    && index < fontNames.size
                ) settings[textKey] = fontNames[index]
            }
        }
        adapter.onOptionKeyChanged(key, index)
        adapter.updateListView()
    }

    /**
     * A fixed adapter that ignores data-set observers and reads the font names once, at
     * construction. Position n maps to fontNames[n] and getFontById(n).
     */
    private class FontListAdapter(private val activity: GameActivity, rankFont: Boolean) :
        ListAdapter {
        private val fontNames: Array<String> = activity.rankFonts.getFontNames()
        private val sampleText: String?

        init {
            // With USE_AJQK the letters are literal. Otherwise A, J, Q and K come from localized
            // string resources. Outside rank mode sampleText stays null, so getView shows each
            // font's name in the main text instead.
            if (rankFont) {
                sampleText =
                    if (activity.settings[Flag.USE_AJQK]) "A 2 3 4 5 6 7 8 9 10 J Q K" else activity.getString(
                        R.string.A
                    ) + " 2 3 4 5 6 7 8 9 10 " + activity.getString(R.string.J) + " " + activity.getString(
                        R.string.Q
                    ) + " " + activity.getString(R.string.K)
            } else sampleText = null
        }

        override fun getCount(): Int {
            return fontNames.size
        }

        override fun getItem(position: Int): Any {
            return activity.rankFonts.getFontById(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the flag row layout and hides its flag view. The main text is drawn in the
         * typeface of that position. Only when a sample string exists is the second text view
         * filled with the font name and forced visible.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val v = view ?: activity.inflateView(R.layout.options_item_flag, parent)
            val flag = v.findViewById<View>(R.id.OptionsItem_Flag)
            if (flag != null) flag.visibility = View.GONE
            var textView = v.findViewById<TextView>(R.id.OptionsItem_Name)
            if (textView != null) {
                textView.typeface = activity.rankFonts.getFontById(position)
                textView.setTextColor(activity.uiTheme.textColor)
                textView.text = sampleText ?: fontNames[position]
            }
            if (sampleText != null) {
                textView = v.findViewById(R.id.OptionsItem_SecondName)
                if (textView != null) {
                    textView.text = fontNames[position]
                    textView.setTextColor(activity.uiTheme.textColor)
                    textView.visibility = View.VISIBLE
                }
            }
            return v
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun isEmpty(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun registerDataSetObserver(observer: DataSetObserver) {}
        override fun unregisterDataSetObserver(observer: DataSetObserver) {}
    }

    init {
        rankFont = textKey == TextKey.RANK_FONT_PATH
        layoutId = R.layout.options_item
        nameViewId = R.id.OptionsItem_Name
        secondNameViewId = R.id.OptionsItem_SecondName
    }
}
