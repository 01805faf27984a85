/*
 * Builds the context menu for a built-in game with play, demo, rules and a favorites toggle. The
 * menu is titled with the game's name and anchored at the given touch point.
 */
package com.telsafen.android.ui.popup;

import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.LaunchActivity;

public class SelectGamePopup extends MenuPopup {

	public SelectGamePopup(LaunchActivity activity,
			CommandListener listener, BuiltinGameInfo game, int x, int y) {
		super(activity, listener, game);
		// menu items: command id, title, icon
		addItem(102, R.string.play_menu_item, R.drawable.icon_start);
		addItem(109, R.string.demo_menu_item, R.drawable.icon_demo);
		addItem(110, R.string.rules, R.drawable.icon_rules);
		// Exactly one favorites entry appears, either remove or add depending on whether the game
		// id is already a favorite.
		if (activity.mGames.isFavorite(game.getId()))
			addItem(113,
					R.string.remove_from_favorites_menu_item,
					R.drawable.icon_favorite_remove);
		else
			addItem(114,
					R.string.add_to_favorites_menu_item,
					R.drawable.icon_favorite_add);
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
