/*
 * Base for pages shown by LaunchActivity. Each page holds one root view, either supplied directly
 * or inflated from a layout. When a title is set, that layout is wrapped in a titled_page
 * container holding the title text and a menu button. Subclasses supply the menu through getMenu
 * and react through onBackKey, onKeyDown and onInvisible. The page is its own click listener, so a
 * menu-button click reaches showMenu, which opens a popup and passes this page as the command
 * listener for doCommand.
 */
package com.telsafen.android.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.popup.ButtonMenuPopup;
import com.telsafen.android.ui.popup.MenuPopupItem;

public abstract class LaunchActivityPage implements View.OnClickListener, CommandListener {
	public final LaunchActivity mActivity;
	private final View mPageView;
	/**
	 * Null means the page has no title wrapper. init reads this field to choose the layout, so
	 * every constructor assigns it before calling init.
	 */
	private String mTitle;
	/**
	 * Stays null when there is no title wrapper and setMenuButtonId finds no match. showMenu and
	 * applyTheme then skip the button.
	 */
	private ImageView mMenuButton = null;

	public LaunchActivityPage(LaunchActivity activity, int layout_id) {
		mActivity = activity;
		mTitle = null;
		mPageView = init(layout_id);
	}

	public LaunchActivityPage(LaunchActivity activity, int layout_id, int title_id) {
		mActivity = activity;
		mTitle = activity.getString(title_id);
		mPageView = init(layout_id);
	}

	public LaunchActivityPage(LaunchActivity activity, int layout_id, String title) {
		mActivity = activity;
		mTitle = title;
		mPageView = init(layout_id);
	}

	public LaunchActivityPage(LaunchActivity activity, View page_view) {
		mActivity = activity;
		mTitle = null;
		// A supplied view is used as it is, with no title wrapper and no menu button until
		// setMenuButtonId finds one.
		mPageView = page_view;
	}

	private View init(int layout_id) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflated with no parent so that it can be added as a child of the titled_page
		// LinearLayout below.
		View content_view = inflater.inflate(layout_id, null);

		final View page_view;

		if (mTitle != null) {
			page_view = inflater.inflate(R.layout.titled_page, null);
			((LinearLayout) page_view).addView(content_view);

			TextView title_view = (TextView) page_view.findViewById(R.id.PageTitle_Text);
			if (title_view != null) {
				title_view.setText(mTitle);
				title_view.setTextColor(Theme.HIGHLIGHT_COLOR.getColor());
			}
			
	    	// The titled layout's menu button is used without a null check, so titled_page must
	    	// contain PageTitle_Menu.
	    	mMenuButton = (ImageView)page_view.findViewById(R.id.PageTitle_Menu);
	    	mMenuButton.setImageBitmap(mActivity.getMenuIcon()); 
	    	mMenuButton.setOnClickListener(this);
		} else
			page_view = content_view;

		return page_view;
	}
	
	public void setMenuButtonId(int menu_button_id) {
    	mMenuButton = (ImageView)mPageView.findViewById(menu_button_id);
    	if(mMenuButton != null) {
    		mMenuButton.setImageBitmap(mActivity.getMenuIcon()); 
    		mMenuButton.setOnClickListener(this);
    	}
	}

	public View getPageView() {
		return mPageView;
	}

	public final void invalidate () {
		mPageView.invalidate();
	}	

	public final void postInvalidate () {
		mPageView.postInvalidate();
	}	

	public final void post (Runnable action) {
		mPageView.post(action);
	}	

	public final void postDelayed (Runnable action, long delayMillis) {
		mPageView.postDelayed(action, delayMillis);
	}
	
	public final void setVisibility (int visibility) {
		mPageView.setVisibility(visibility);
		// Only hiding triggers a callback. Setting VISIBLE calls neither onVisible nor onInvisible
		// here.
		switch (visibility) {		
			case View.GONE:
			case View.INVISIBLE:
				onInvisible();
			break;			
		}	
	}	
	
	public boolean onBackKey() {
		return false;
	}
	
	public void onVisible() {}
	
	public void onInvisible() {}
		
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
		// A null title is stored but leaves the displayed text unchanged. The title text view is
		// found only on pages built with the titled wrapper.
		if(title != null) {
			TextView title_view = (TextView) mPageView.findViewById(R.id.PageTitle_Text);
			if (title_view != null) 
				title_view.setText(title);
		}
	}
	
	public void setTitle(int title_id) {
		setTitle(mActivity.getString(title_id));
	}

	public void applyTheme() {
		if (getTitle() != null) {
			TextView title_view = (TextView) mPageView.findViewById(R.id.PageTitle_Text);
			if (title_view != null)
				title_view.setTextColor(Theme.HIGHLIGHT_COLOR.getColor());
			View view = mPageView.findViewById(R.id.PageTitle_Separator);
			if(view != null)
				view.setBackgroundColor(Theme.HIGHLIGHT_COLOR.getColor());
		}
		if(mMenuButton != null) {
			mMenuButton.setImageBitmap(mActivity.getMenuIcon());
			// Hides the button whenever the subclass offers no menu, and shows it again once a
			// menu exists.
			mMenuButton.setVisibility(getMenu() == null ? View.GONE : View.VISIBLE);
		}
		mPageView.invalidate();		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public MenuPopupItem[] getMenu() {
		return null;
	}

	@Override
	public void onClick(View v) {		
		showMenu();
	}	
	
	public void showMenu() {
		MenuPopupItem[] items = getMenu();
		// Does nothing without menu items or without a button to anchor the popup.
		if (items != null && mMenuButton != null) 
			ButtonMenuPopup.show(mActivity, items, this, mMenuButton);
	}

	@Override
	public void doCommand(int command, Object data) {
		// Handles the commands shared by all pages. Any other command code is ignored unless a
		// subclass overrides this method.
		switch (command) {		
		case 111: // about page
			mActivity.showAboutPage();
			break;
		case 112: // options page
			mActivity.showOptionsPage();
			break;
		case 150: // translation message
			mActivity.showTranslationMessage();
			break;
		}	
	}
	
	public void setTitleButton(int icon_id, View.OnClickListener listener) {
		ImageView button = (ImageView)mPageView.findViewById(R.id.PageTitle_Button);
		// Has no effect unless the page layout contains PageTitle_Button. When it does, the button
		// gets the icon and listener and is made visible.
		if(button != null) {
			button.setImageResource(icon_id);
			button.setOnClickListener(listener);
			button.setVisibility(View.VISIBLE);
		}
	}
}
