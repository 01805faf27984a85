/*
 * A menu popup tied to a button: on each resize it places its anchor at the centre of the anchor
 * view, measured relative to the activity's popup layer, and show builds one and hands it to that
 * layer.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Rect;
import android.view.View;

import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.LaunchActivity;

public class ButtonMenuPopup extends MenuPopup {
	
	private final View mAnchorView;
	private final Rect rect = new Rect();

	private ButtonMenuPopup(LaunchActivity activity, MenuPopupItem[] items, CommandListener listener, View anchor_view) {
		super(activity, listener);

		mAnchorView = anchor_view;
		
		mCallout = 3;
		addItems(items);
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		super.resize(min_width, max_width, max_height);
		
		mAnchorView.getGlobalVisibleRect(rect);
		// Global centres are offset by the layer's global origin; a button centred at (300, 500)
		// in a layer starting at (0, 80) gives an anchor of (300, 420).
		mAnchorX = (rect.left + rect.right) / 2;
		mAnchorY = (rect.top + rect.bottom) / 2;
		mActivity.mPopupLayer.getGlobalVisibleRect(rect);
		mAnchorX -= rect.left;
		mAnchorY -= rect.top;
	}

	public static void show(LaunchActivity activity, MenuPopupItem[] items, CommandListener listener, View anchor_view) {

		ButtonMenuPopup popup = new ButtonMenuPopup(activity, items, listener, anchor_view);
		activity.mPopupLayer.show(popup);
	}

}
