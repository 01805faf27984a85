/*
 * Builds the context menu for a user-made game: play, demo, rules, a favorites toggle, edit,
 * delete and send. The menu is titled with the game's name and anchored at the given touch point.
 */
package com.telsafen.android.ui.popup;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.LaunchActivity;

public class SelectCustomGamePopup extends MenuPopup {

	public SelectCustomGamePopup(LaunchActivity activity,
			CommandListener listener, CustomGameFile game, int x, int y) {
		super(activity, listener, game);
		// menu items: command id, title, icon
		addItem(102, R.string.play_menu_item, R.drawable.icon_start);
		// The demo entry gets the game's hasDemo result as an extra argument.
		addItem(109, R.string.demo_menu_item, R.drawable.icon_demo,
				game.hasDemo(activity));
		addItem(110, R.string.rules, R.drawable.icon_rules);
		// Only one favorites entry is added, chosen by the game's current favorite state.
		if (activity.mGames.isFavorite(game.mId))
			addItem(113,
					R.string.remove_from_favorites_menu_item,
					R.drawable.icon_favorite_remove);
		else
			addItem(114,
					R.string.add_to_favorites_menu_item,
					R.drawable.icon_favorite_add);
		addItem(138, R.string.edit, R.drawable.icon_customize);
		addItem(139, R.string.delete, R.drawable.icon_game_delete);
		addItem(140, R.string.send, R.drawable.icon_send);
		setTitle(game.getName());

		mAnchorY = y;
		mAnchorX = x;
	}

	@Override
	public int getPrefferedCallout() {
		double d = mActivity.getDisplayDiagonal();
		if (d >= 6.0
				|| mActivity.mPopupLayer.getWidth() > mActivity.mPopupLayer
						.getHeight())
			return 1;
		else
			return 0;
	}
}
