/*
 * Page showing one game's rules. The init block fills the author, comment, purpose and rules text
 * from GameInfo, hiding the author and comment rows when they are empty. applyTheme recolors every
 * text view listed in TEXT_IDS with the theme's text color.
 */
package com.telsafen.android.ui

import android.view.View
import android.widget.TextView
import com.telsafen.android.select.GameInfo
import com.telsafen.android.solitairelib.R

internal class RulesPage(activity: GameActivity, game: GameInfo) : GameActivityPage(activity, R.layout.rules_page, game.name)
{
	override fun applyTheme() {
		super.applyTheme()
		val textColor = activity.getUiTheme().textColor
		// Views missing from the layout are skipped.
		for (id in TEXT_IDS) {
			val view = pageView.findViewById<TextView>(id)
			view?.setTextColor(textColor)
		}
	}

	companion object {
		private val TEXT_IDS = intArrayOf(R.id.RulesPage_Author, R.id.RulesPage_Comment, R.id.RulesPage_PurposeLabel,
			R.id.RulesPage_PurposeText, R.id.RulesPage_TextLabel, R.id.RulesPage_Text)
	}

	init {
		pageView.findViewById<TextView>(R.id.RulesPage_Author)?.apply {
			val text = game.author
			if (text.isEmpty())
				visibility = View.GONE
			else {
				// The author is prefixed with a localized label followed by a colon.
				setText(activity.getString(R.string.editor_author) + ": " + text)
				visibility = View.VISIBLE
			}
		}

		pageView.findViewById<TextView>(R.id.RulesPage_Comment)?.apply {
			val text = game.comment
			if (text.isEmpty())
				visibility = View.GONE
			else {
				setText(text)
				visibility = View.VISIBLE
			}
		}

		// A null purpose or rules text is shown as empty text.
		pageView.findViewById<TextView>(R.id.RulesPage_PurposeText)?.setText(game.getPurpose(activity) ?: "")

		pageView.findViewById<TextView>(R.id.RulesPage_Text)?.setText(game.getRulesText(activity) ?: "")
	}
}
