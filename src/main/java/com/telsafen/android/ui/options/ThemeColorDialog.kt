/*
 * Shows a dialog that edits one theme color through four component views for red, green, blue and
 * alpha, with a live preview. Each change from a component view goes straight into the theme and
 * is pushed back to all four views. It is also shown as 0 to 1 text values and redrawn in the
 * preview. The starting color is kept so that closing stores themes and refreshes the theme tree
 * only if the color changed. Construction is private, and show builds the dialog and registers it
 * as its own close listener.
 */
package com.telsafen.android.ui.options

import android.graphics.Color
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.solitairelib.R
import com.telsafen.android.theme.Theme
import com.telsafen.android.theme.ThemeGroup
import com.telsafen.android.theme.ThemePreview
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import java.util.Locale

class ThemeColorDialog private constructor(private val activity: GameActivity, private val theme: Theme,
													images: CardDataImages,
													private val treeView: ExpandableListView
) : Dialog.OnCloseListener, ColorComponentView.OnColorListener {

	private val rootView: View = activity.inflateView(R.layout.theme_color)
	private val startColor: Int = theme.color
	private val preview: ThemePreview

	/**
	 * Scales a 0 to 255 channel to 0 to 1 with two decimals, so 128 gives 0.50; the default locale
	 * may use a comma as separator.
	 */
	private fun componentToString(component: Int): String =
		String.format(Locale.getDefault(), "%.2f", component / 255f)

	private fun updateTextControls(alpha: Int, red: Int, green: Int, blue: Int) {

		val color = activity.uiTheme.textColor

		(rootView.findViewById(R.id.ThemeColor_RedText) as TextView?)?.apply {
			this.text = componentToString(red)
			this.setTextColor(color)
		}

		(rootView.findViewById(R.id.ThemeColor_GreenText) as TextView?)?.apply {
			this.text = componentToString(green)
			this.setTextColor(color)
		}

		(rootView.findViewById(R.id.ThemeColor_BlueText) as TextView?)?.apply {
			this.text = componentToString(blue)
			this.setTextColor(color)
		}

		(rootView.findViewById(R.id.ThemeColor_AlphaText) as TextView?)?.apply {
			this.text = componentToString(alpha)
			this.setTextColor(color)
		}
	}

	/**
	 * Edits already live in theme, so nothing is restored here; the comparison only skips a
	 * needless store and redraw.
	 */
	override fun onDialogClosed() {
		if (startColor != theme.color) {
			treeView.invalidateViews()
			activity.themeManager.store()
		}
	}

	override fun onColorChanged(color: Int) {
		theme.color = color

		// Each component view gets the full color rather than just its own channel, which keeps
		// all four in step with the others.
		for (i in 0..3)
			(rootView.findViewById(COMPONENT_VIEW_ID[i]) as ColorComponentView).setColor(color)

		updateTextControls(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))
		// The flag tells the preview whether the edited theme is one of the two card colors.
		preview.update(theme == Theme.CARDS_COLOR || theme == Theme.CARDS_HIGHLIGHT)
	}

	init {
		val red = Color.red(startColor)
		val green = Color.green(startColor)
		val blue = Color.blue(startColor)
		val alpha = Color.alpha(startColor)
		// View i is initialized with channel index i in the order of COMPONENT_VIEW_ID, so index 3
		// is alpha.
		for (i in 0..3)
			(rootView.findViewById(COMPONENT_VIEW_ID[i]) as ColorComponentView).init(i, startColor, this)

		// For themes without alpha the row is hidden, but its component view is still initialized
		// and updated.
		if (!this.theme.isHasAlpha)
			rootView.findViewById<View>(R.id.ThemeColor_AlphaLayout).visibility = View.GONE

		updateTextControls(alpha, red, green, blue)

		preview = rootView.findViewById(R.id.ThemeColor_Preview)
		// Popup and highlight themes keep the full preview, toolbar themes hide only the popup
		// layer, and all other groups also hide the title and toolbar. A theme without a key shows
		// every layer.
		theme.key?.let {
			when (it) {
				ThemeGroup.POPUP, ThemeGroup.HIGHLIGHT -> {
				}
				ThemeGroup.TOOLBAR -> preview.hidePopupLayer()
				else -> preview.run {
					hideTitle()
					hideToolbar()
					hidePopupLayer()
				}
			}
		}
		preview.setCardDataImages(images)
	}

	companion object {
		/**
		 * The position in this array is the channel index that init passes to each component view.
		 */
		private val COMPONENT_VIEW_ID = intArrayOf(R.id.ThemeColor_RedComponent,
			R.id.ThemeColor_GreenComponent,
			R.id.ThemeColor_BlueComponent,
			R.id.ThemeColor_AlphaComponent)

		fun show(
			activity: GameActivity, theme: Theme, images: CardDataImages,
			treeView: ExpandableListView
		) {
			val dialog = ThemeColorDialog(activity, theme, images, treeView)
			Dialog.showView(activity, theme.attr.titleId, dialog.rootView, dialog)
		}
	}
}
