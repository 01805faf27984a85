/*
 * Drives a strip of four tab buttons that switch between pages of the select screen. Tabs supplies
 * the page order, and slot i shows page order[i]. A click on a slot looks up its page at click
 * time, and setCurrentPage restyles every slot. It then hides the old page, shows the new one, and
 * opens the keyboard only for the game list. mCurrent tracks the visible page. The constructor
 * seeds it with order[1] so that switching to order[0] passes the equality check.
 */
package com.telsafen.android.select;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

public class SelectTabsController {
	/**
	 * Resource ids for each of the four slots. Their count limits how many pages can be shown.
	 */
	private static final TabIds[] TABS = 
			 {new TabIds(R.id.SelectPage_Tab0, R.id.SelectPage_Tab0_Icon, R.id.SelectPage_Tab0_Text), 
				new TabIds(R.id.SelectPage_Tab1, R.id.SelectPage_Tab1_Icon, R.id.SelectPage_Tab1_Text), 
				new TabIds(R.id.SelectPage_Tab2, R.id.SelectPage_Tab2_Icon, R.id.SelectPage_Tab2_Text), 
				new TabIds(R.id.SelectPage_Tab3, R.id.SelectPage_Tab3_Icon, R.id.SelectPage_Tab3_Text)};

	private final BaseActivity mActivity;
	private final View mRootView;
	private final Tabs mTabs;

	private Tabs.Page mCurrent;

	public SelectTabsController(BaseActivity activity, View root) {
		mActivity = activity;
		mRootView = root;
		mTabs = new Tabs(activity);

		for (int i = 0; i < TABS.length; i++) 
			root.findViewById(TABS[i].tabID).setOnClickListener(new TabClickListener(i));

		updateTabs();
		// Must differ from order[0], or setCurrentPage would return at once. As a side effect, the
		// page of order[1] is set invisible. The order needs at least two pages.
		mCurrent = mTabs.getOrder()[1];
		setCurrentPage(mTabs.getOrder()[0], 0);
	}

	void updateTabsIfNeed() {
		// The tabs are restyled only when reload returns true.
		if (mTabs.reload())
			updateTabs();		
	}	
	
	private int getDefaultColor() {
		// Unselected tabs follow the theme. The selected tab is always white on the tabs_button
		// background.
		return mActivity.getUiTheme().isDarkTheme() ? Color.WHITE : Color.BLACK;
	}
	
	void updateTabs() {
		int defaultColor = getDefaultColor();
		int index = 0;
		for (Tabs.Page page : mTabs.getOrder()) {
			// Pages beyond the fourth slot are not shown.
			if (index >= TABS.length)
				break;

			// The highlight follows page identity, so after a reorder it moves to whichever slot
			// now holds the current page.
			boolean isCurrent = (page == mCurrent);
			int color = isCurrent ? Color.WHITE : defaultColor;

			View tab = mRootView.findViewById(TABS[index].tabID);
			if (tab != null) {
				if (isCurrent)
					tab.setBackgroundResource(R.drawable.tabs_button);
				else
					tab.setBackgroundColor(Color.TRANSPARENT);
			}
			
			ImageView image = (ImageView)mRootView.findViewById(TABS[index].iconID);
			if (image != null) {
				image.setImageDrawable(Utils.INSTANCE.loadIcon(mActivity, page.ICON_ID, color));
			}

			TextView label = (TextView)mRootView.findViewById(TABS[index].textID);
			if (label != null) {
				label.setText(page.TITLE_ID);
				label.setTextColor(color);
			}

			index++;
		}
	}

	private void setCurrentPage(Tabs.Page page, int index) {
		if (page == mCurrent)
			return;
	
		Tabs.Page[] order = mTabs.getOrder();
		int defaultColor = getDefaultColor();

		// Reads order[i] for all four slots, so the order must have at least four entries.
		for (int i = 0;  i < TABS.length; i++) {
			int color = (i == index) ? Color.WHITE : defaultColor;

			View tab = mRootView.findViewById(TABS[i].tabID);
			if (tab != null) {
				if (i == index)
					tab.setBackgroundResource(R.drawable.tabs_button);
				else
					tab.setBackgroundColor(Color.TRANSPARENT);
			}

			ImageView image = (ImageView)mRootView.findViewById(TABS[i].iconID);
			if (image != null) {
				image.setImageDrawable(Utils.INSTANCE.loadIcon(mActivity, order[i].ICON_ID, color));
			}
			
			TextView label = (TextView)mRootView.findViewById(TABS[i].textID);
			if (label != null) {
				label.setText(order[i].TITLE_ID);
				label.setTextColor(color);
			}
		}

		View currentPage = mRootView.findViewById(mCurrent.PAGE_ID);
		// INVISIBLE keeps the page's layout space, unlike GONE.
		currentPage.setVisibility(View.INVISIBLE);

		View nextPage = mRootView.findViewById(page.PAGE_ID);
		nextPage.setVisibility(View.VISIBLE);
		
		if (page == Tabs.Page.GAME_LIST)
			mActivity.showKeyboard(mRootView.findViewById(R.id.SelectPage_GameSearch));
		else
			mActivity.hideKeyboard();
		
		// Assigned last, because the hide step above still needs the old page.
		mCurrent = page;
	}

	private final class TabClickListener implements View.OnClickListener {
		private final int mIndex;

		TabClickListener(int index) {
			mIndex = index;
		}
		
		@Override
		public void onClick(View view) {
			Tabs.Page page = mTabs.getOrder()[mIndex];
			if (mCurrent != page)
				setCurrentPage(page, mIndex);			
		}

	}

	private static class TabIds {
		final int tabID;
		final int iconID;
		final int textID;

		TabIds(int tab,	int icon, int text) {
			tabID = tab;
			iconID = icon;
			textID = text;
		}
	}


	Tabs.Page getCurrentPage() {
		return mCurrent;
	}
}
