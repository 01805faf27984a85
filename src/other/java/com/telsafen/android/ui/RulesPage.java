/*
 * Fills and themes the page showing a game's rules. setContent writes the author, comment, purpose
 * and rules text of the chosen game into the page view. applyTheme recolors every text view listed
 * in TEXT_IDS, including the two labels that setContent leaves untouched.
 */
package com.telsafen.android.ui;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;

class RulesPage extends BaseActivityPage {
	private static final int[] TEXT_IDS = {R.id.RulesPage_Author, R.id.RulesPage_Comment,
		R.id.RulesPage_PurposeLabel, R.id.RulesPage_PurposeText, R.id.RulesPage_TextLabel,
		R.id.RulesPage_Text};

	RulesPage(GameActivity activity) {
		super(activity, R.layout.rules_page, "_");
	}

	public void setContent(GameListElement game) {
		setTitle(game.getName());

		final View view = getPageView();

		TextView text = view.findViewById(R.id.RulesPage_Author);
		String str = game.getAuthor(activity);
		// A null or empty author hides the line; otherwise it gets the localized author label
		// followed by ": ".
		if ((str == null) || (str.length() == 0)) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(activity.getString(R.string.editor_author) + ": " + str);
			text.setVisibility(View.VISIBLE);
		}

		text = view.findViewById(R.id.RulesPage_Comment);
		str = game.getComment(activity);
		if ((str == null) || (str.length() == 0)) {
			text.setVisibility(View.GONE);
		} else {
			text.setText(str);
			text.setVisibility(View.VISIBLE);
		}

		str = game.getPurpose(activity);
		text = view.findViewById(R.id.RulesPage_PurposeText);
		// Purpose and rules text fall back to an empty string so that a null never reaches
		// setText, and the views stay visible.
		text.setText((str != null) ? str : "");

		Spanned html = game.getRulesText(activity);
		text = view.findViewById(R.id.RulesPage_Text);
		text.setText((html != null) ? html : "");
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		final View view = getPageView();
		final int textColor = activity.getUiTheme().getTextColor();
		// Each listed id is looked up again on every theme change, using the page view's current
		// color.
		for (int id : TEXT_IDS) {
			TextView text = view.findViewById(id);
			text.setTextColor(textColor);
		}
	}
}
