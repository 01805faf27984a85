/*
 * Shows a slider dialog that edits one theme value's size with a live preview. show inflates the
 * view and picks which preview layers stay visible from the theme's group. It also maps the
 * min/max/step range onto integer seek bar positions. It registers one instance as both seek
 * listener and close listener. Slider moves write theme.size at once, and on close a changed size
 * redraws the tree and is stored through the theme manager.
 */
package com.telsafen.android.ui.options

import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView

import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.solitairelib.R
import com.telsafen.android.theme.Theme
import com.telsafen.android.theme.ThemeGroup
import com.telsafen.android.theme.ThemePreview
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

internal class ThemeSizeDialog private constructor(
    private val activity: GameActivity,
    private val theme: Theme,
    private val preview: ThemePreview,
    private val textView: TextView,
    private val treeView: ExpandableListView
) : SeekBar.OnSeekBarChangeListener, Dialog.OnCloseListener {

    /**
     * Size at opening, compared on close to decide whether to store.
     */
    private val startSize: Float = theme.size

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Changes not made by the user, such as setting progress in show, are ignored.
        if (!fromUser) return
        val min = theme.min
        val step = theme.step
        // With min 10, step 0.5 and progress 4, size is 12.0; it is shown as "12.0" because step <
        // 1.
        val size = min + progress * step
        theme.size = size

        val sizeText = String.format(if (step < 1) "%.1f" else "%.0f", size)
        textView.text = sizeText
        preview.update(false)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit

    override fun onDialogClosed() {
        // Exact float comparison: moving away and back to the start size skips both the redraw and
        // the store.
        if (startSize == theme.size) return
        treeView.invalidateViews()
        activity.themeManager.store()
    }

    companion object {

        fun show(
            activity: GameActivity,
            theme: Theme,
            images: CardDataImages,
            treeView: ExpandableListView
        ) {
            val oldSize = theme.size
            val view = activity.inflateView(R.layout.theme_value)
            val textView = view.findViewById<TextView>(R.id.ThemeValue_Text)
            val sizeText =
                String.format(if (theme.step < 1) "%.1f" else "%.0f", oldSize)
            textView.text = sizeText
            textView.setTextColor(activity.uiTheme.textColor)

            val preview = view.findViewById<ThemePreview>(R.id.ThemeValue_Preview)
            preview.setCardDataImages(images)

            when (theme.key) {
                // Popup, highlight or no key keep every preview layer. Toolbar hides only the
                // popup layer. Any other group also hides the title and toolbar.
                ThemeGroup.POPUP, ThemeGroup.HIGHLIGHT, null -> Unit
                ThemeGroup.TOOLBAR -> preview.hidePopupLayer()
                else -> {
                    preview.hideTitle()
                    preview.hideToolbar()
                    preview.hidePopupLayer()
                }
            }

            val dialog = ThemeSizeDialog(activity, theme, preview, textView, treeView)
            val seekBar = view.findViewById(R.id.ThemeValue_SeekBar) as SeekBar
            seekBar.setOnSeekBarChangeListener(dialog)
            // With min 10, max 20 and step 0.5, the bar has 20 positions. The division is
            // truncated, as is the starting progress below, so an off-grid size starts at the step
            // beneath it.
            seekBar.max = ((theme.max - theme.min) / theme.step).toInt()
            seekBar.progress = ((oldSize - theme.min) / theme.step).toInt()
            Dialog.showView(activity, theme.attr.titleId, view, dialog)
        }
    }
}
