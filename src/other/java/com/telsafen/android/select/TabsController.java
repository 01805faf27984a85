/*
 * Drives a row of four tab slots on a selection screen, each showing the Page at the same position
 * in the Tabs order. A click looks up the page for its slot and switches to it. Switching moves
 * the highlight and marker to that slot, hides the old page view, shows the new one, scrolls the
 * tab strip, and shows the keyboard only for the game list page. mCurrent is the state shared by
 * these steps, and updateTabs restyles the slots from it.
 */
package com.telsafen.android.select;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.select.Tabs.Page;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.ui.BaseGameActivity;

public class TabsController {

	/**
	 * Each row is one tab slot, holding the ids of its container, icon, title and marker; columns
	 * 0 to 3 are used in that order below.
	 */
	private static final int [][] TABS = {
		{R.id.SelectPage_Tab0, R.id.SelectPage_Tab0Icon, R.id.SelectPage_Tab0Text, R.id.SelectPage_Tab0Marker},
		{R.id.SelectPage_Tab1, R.id.SelectPage_Tab1Icon, R.id.SelectPage_Tab1Text, R.id.SelectPage_Tab1Marker},
		{R.id.SelectPage_Tab2, R.id.SelectPage_Tab2Icon, R.id.SelectPage_Tab2Text, R.id.SelectPage_Tab2Marker},
		{R.id.SelectPage_Tab3, R.id.SelectPage_Tab3Icon, R.id.SelectPage_Tab3Text, R.id.SelectPage_Tab3Marker}
	};

	private final Tabs mTabs;
	private Page mCurrent;
	private final View mRootView;
	private final BaseGameActivity mActivity;

	public TabsController(BaseGameActivity activity, View root) {
		mActivity = activity;
		mRootView = root;
		mTabs = new Tabs(activity);

		for (int i = 0; i < TABS.length; i++)
			root.findViewById(TABS[i][0]).setOnClickListener(new TabClickListener(i));

		updateTabs();

		// Start from a different page so that the first page is really switched to
		mCurrent = mTabs.getOrder()[1];
		setCurrentPage(mTabs.getOrder()[0], 0);
	}

	void updateTabsIfNeed() {
		// mCurrent is kept, so after a reload the highlight follows the current page to whatever
		// slot it now has.
		if (mTabs.reload())
			updateTabs();
	}

	private final class TabClickListener implements View.OnClickListener {
		private final int mIndex;

		TabClickListener(int index) {
			mIndex = index;
		}

		@Override
		public void onClick(View view) {
			// The slot maps to a page through the current order, so after a reload the same slot
			// may open a different page.
			Page page = mTabs.getOrder()[mIndex];
			if (mCurrent != page) {
				setCurrentPage(page, mIndex);
			}
		}
	}

	private void updateTabs() {
		Page[] order = mTabs.getOrder();

		int index = 0;
		for (Page page : order) {
			// Pages past the fourth have no slot and are not shown.
			if (index >= TABS.length)
				return;

			View tab = mRootView.findViewById(TABS[index][0]);
			if (tab != null)
				tab.setBackgroundColor(page != mCurrent ? Color.TRANSPARENT : mActivity.getResources().getColor(R.color.primaryLight));

			ImageView imageView = (ImageView)mRootView.findViewById(TABS[index][1]);
			if (imageView != null)
				imageView.setImageResource(page.ICON_ID);

			TextView textView = (TextView)mRootView.findViewById(TABS[index][2]);
			if (textView != null)
				textView.setText(page.TITLE_ID);

			View marker = mRootView.findViewById(TABS[index][3]);
			if (marker != null)
				marker.setVisibility(page == mCurrent ? View.VISIBLE : View.INVISIBLE);

			index++;
		}
	}

	private void setCurrentPage(Page page, int index) {
		if (page == mCurrent)
			return;

		// Styling goes by slot index, so on the first switch slot 0 gets the highlight.
		for (int i = 0; i < TABS.length; i++) {
			if (i != index) {
				mRootView.findViewById(TABS[i][3]).setVisibility(View.INVISIBLE);
				mRootView.findViewById(TABS[i][0]).setBackgroundColor(Color.TRANSPARENT);
			} else {
				mRootView.findViewById(TABS[i][3]).setVisibility(View.VISIBLE);
				mRootView.findViewById(TABS[i][0]).setBackgroundColor(mActivity.getResources().getColor(R.color.primaryLight));
			}
		}

		mRootView.findViewById(mCurrent.PAGE_ID).setVisibility(View.INVISIBLE);
		mRootView.findViewById(page.PAGE_ID).setVisibility(View.VISIBLE);

		HorizontalScrollView scrollView = (HorizontalScrollView)mRootView.findViewById(R.id.SelectPage_TabsScroll);
		if (scrollView != null) {
			View view = mRootView.findViewById(TABS[index][0]);
			// The rect is in the tab's own coordinates, covering the whole tab; false lets the
			// scroll be smooth.
			scrollView.requestChildRectangleOnScreen(view, new Rect(0, 0, view.getWidth(), view.getHeight()), false);
		}

		if (page == Page.GAME_LIST)
			mActivity.showKeyboard();
		else
			mActivity.hideKeyboard();

		// Set last, so the early check and the hiding of the old page view both see the previous
		// page.
		mCurrent = page;
	}

	Page getCurrentPage() {
		return mCurrent;
	}
}
