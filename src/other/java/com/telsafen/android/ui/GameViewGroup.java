/*
 * Lays out a game screen's children within its own bounds: a background, a toolbar, a title bar
 * and the game area, each found by id. In portrait the toolbar runs along the bottom. In landscape
 * it becomes a column on the left or right, and the title either spans the game area or, in
 * compact mode, sits above the toolbar column. The game area gets the space that remains.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.storage.Settings;

public class GameViewGroup extends ViewGroup {
	protected final Settings mSettings;

	public GameViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSettings = getSettings(context);
	}

	public GameViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSettings = getSettings(context);
	}

	public GameViewGroup(Context context) {
		super(context);
		mSettings = getSettings(context);
	}

	private Settings getSettings(Context context) {
		// Uses the hosting GameActivity's settings when it has them, so both objects read the same
		// store; any other context, or a null field, gets a new Settings built on the context.
		Settings settings = (context instanceof GameActivity)?((GameActivity)context).mSettings:null;
		return (settings != null) ? settings : new Settings(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int width = right - left;
		final int height = bottom - top;
		// A square bounds counts as landscape, since only a strictly taller shape selects the
		// portrait branch.
		final boolean vertical = (width < height);

		int viewWidth = width;
		int viewHeight = height;
		int viewLeft = 0;
		int viewTop = 0;
		int titleLeft = 0;
		int titleWidth = width;
		boolean compact = false;
		boolean showTitle = true;

		final BackgroundView background = findViewById(R.id.BackgroundView);
		// With a transparent toolbar the background fills the whole group so it shows through the
		// toolbar and title; otherwise it is laid out later, over the game area only.
		if (Toolbar.isTransparent())
			background.layout(0, 0, width, height);

		final Toolbar toolbar = findViewById(R.id.GameToolbar);
		final Title title = findViewById(R.id.GameTitle);

		if (toolbar != null) {
			if (vertical) {
				toolbar.setHorizontalMode(width);
				viewHeight = height - toolbar.getHorizontalHeight();
				toolbar.layout(0, viewHeight, width, height);
			} else {
				compact = mSettings.isHideTitleInLandscape();
				int titleHeight = 0;

				// Compact mode keeps the title only when it exists and the timer is shown.
				// Otherwise titleHeight stays 0, so the toolbar column starts at the top and uses
				// the full height.
				if (compact) {
					if ((title != null) && !mSettings.isHideTimer()) {
						titleHeight = title.getMinHeight();
					} else {
						showTitle = false;
					}
				}
				// in compact mode the title is placed above the toolbar
				toolbar.setVerticalMode(height - titleHeight);
				int toolbarWidth = toolbar.getVerticalWidth();
				viewWidth -= toolbarWidth;
				if (mSettings.getLandscapeToolbar() == 0) {
					viewLeft = toolbarWidth;
					toolbar.layout(0, titleHeight, toolbarWidth, height);
					// A non-compact title starts right of a left toolbar and spans the game area;
					// in compact mode it stays at x = 0, above the toolbar column.
					if (!compact)
						titleLeft = toolbarWidth;

				} else {
					toolbar.layout(viewWidth, titleHeight, width, height);
					if (compact)
						titleLeft = viewWidth;
				}
				titleWidth = compact ? toolbarWidth : viewWidth;
			}
		}

		if (title != null) {
			if (!showTitle) {
				title.setVisibility(GONE);
			} else {
				title.setVisibility(VISIBLE);
				title.setCompact(compact);
				int titleHeight = title.getMinHeight();
				title.layout(titleLeft, 0, titleLeft + titleWidth, titleHeight);
				if (!compact)
					viewTop = titleHeight;
			}
		}

		if (!Toolbar.isTransparent())
			background.layout(viewLeft, viewTop, viewLeft + viewWidth, viewHeight);

		final GameView view = findViewById(R.id.GameArea);
		if (view != null) {
			final int areaHeight = viewHeight - viewTop;
			// A game area taller than wide gives up its top third unless it is a demo or the
			// setting asks for the entire height. For example, with width 1080, viewTop 100 and
			// viewHeight 1760, areaHeight is 1660, so the view starts at 100 + 553 = 653.
			if (areaHeight <= viewWidth || view.isDemo() || mSettings.isEntirePortraitHeight()) {
				view.layout(viewLeft, viewTop, viewLeft + viewWidth, viewHeight);
			} else {
				view.layout(viewLeft, viewTop + areaHeight / 3, viewLeft + viewWidth, viewHeight);
			}
		}
	}
}
