/*
 * Builds a theme popup menu with rename and delete commands, whose callout points at the centre of
 * a given view, measured in the popup layer's coordinates.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Rect;
import android.view.View;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.LaunchActivity;

public class ThemeMenuPopup extends MenuPopup {
	private final View mAnchorView;
	private final Rect rect = new Rect();

	public ThemeMenuPopup(LaunchActivity activity, CommandListener listener, View anchor_view) {
		super(activity, listener);

		mAnchorView = anchor_view;

		// command ids: 136 = rename theme, 137 = delete theme
		addItem(136, R.string.theme_rename, 0);
		addItem(137, R.string.theme_delete, 0);

		mCallout = 3;
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		super.resize(min_width, max_width, max_height);

		// The anchor is the centre of the view's visible screen rectangle; for example, left 100
		// and right 300 give X 200.
		mAnchorView.getGlobalVisibleRect(rect);
		mAnchorX = (rect.left + rect.right) / 2;
		mAnchorY = (rect.top + rect.bottom) / 2;

		// Subtracting the popup layer's screen origin turns the anchor into that layer's local
		// coordinates.
		mActivity.mPopupLayer.getGlobalVisibleRect(rect);
		mAnchorX -= rect.left;
		mAnchorY -= rect.top;
	}
}
