/*
 * Builds the game selection screen: a favorites list, a game tree, a custom-game tree and a
 * searchable list of all games, with a SelectTabsController handling the tabs. Clicks on list rows
 * pass the row id to gameItemClick or gameItemLongClick, except that id -1 starts a random game.
 * Text typed in the search box is trimmed and handed to the all-games adapter as its filter.
 * applyTheme recolours the page, the search icons and the tree arrows, while onVisible and
 * updateGamesLists refresh the adapters and redraw the lists.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

public class SelectTabsPage extends SelectPage implements ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener, TextWatcher {
	private final SelectTabsController mTabs;
	private final ListView mFavoritesList, mAllGamesList;
	private final ExpandableListView mGameTree, mCustomTree;
	private final FavoritesAdapter mFavoriteAdapter;
	private final AllGamesListAdapter mAllGamesListAdapter;
	private final CustomTreeAdapter mCustomTreeAdapter;
	
	/**
	 * Holds the last trimmed search text sent to the adapter. Because it starts empty, an empty
	 * editor never triggers a filter update.
	 */
	private String mFilter = "";
	private final EditText mSearchEditor;

	public SelectTabsPage(GameActivity activity) {
		super(activity, R.layout.tabs_select_page);

		View root = getPageView();

		UiTheme theme = activity.getUiTheme();
		
		root.setBackgroundColor(theme.getBackgroundColor());

        // One listener object serves the favorites list, the all-games list and the custom tree.
        // The game tree uses this page's own handlers instead, which have no random-game case and
        // use a different long-click rule.
        GameListOnItemClick onItemClick = new GameListOnItemClick();

        mFavoritesList = (ListView)root.findViewById(R.id.SelectPage_Favorites);
        mFavoriteAdapter = new FavoritesAdapter(activity, true);
        mFavoritesList.setAdapter(mFavoriteAdapter);
        mFavoritesList.setOnItemClickListener(onItemClick);
        mFavoritesList.setOnItemLongClickListener(onItemClick);

        mGameTree = (ExpandableListView)root.findViewById(R.id.SelectPage_Tree);
        mGameTree.setAdapter(new GamesTreeAdapter(activity));
        mGameTree.setOnChildClickListener(this);
        mGameTree.setOnItemLongClickListener(this);

        mAllGamesListAdapter = new AllGamesListAdapter(activity);
        mAllGamesList = (ListView) root.findViewById(R.id.SelectPage_AllGamesList);
        mAllGamesList.setAdapter(mAllGamesListAdapter);
        mAllGamesList.setOnItemClickListener(onItemClick);
        mAllGamesList.setOnItemLongClickListener(onItemClick);

        mSearchEditor = (EditText)root.findViewById(R.id.SelectPage_GameSearch);
        mSearchEditor.addTextChangedListener(this);
        mSearchEditor.setTextColor(theme.getTextColor());

        mCustomTreeAdapter = new CustomTreeAdapter(activity);

        mCustomTree = (ExpandableListView) root.findViewById(R.id.SelectPage_CustomTree);
        mCustomTree.setAdapter(mCustomTreeAdapter);
        mCustomTree.setOnChildClickListener(onItemClick);
        mCustomTree.setOnItemLongClickListener(onItemClick);

        findViewById(R.id.SelectPage_CreateCustomGame).setOnClickListener(v -> activity.createCustomSolitaire());

        // The clear button may be absent from the layout, so every use of it is null-checked.
        ImageView clear = (ImageView)root.findViewById(R.id.SelectPage_GameSearchClear);
        if(clear != null)
	        clear.setOnClickListener(v -> mSearchEditor.setText(""));

        // The page has no title bar of its own; the layout's menu button opens getMenu().
        setMenuButtonId(R.id.SelectPage_Menu);

        // The controller gets the root view and is built last, once each list has its adapter and
        // listeners.
        mTabs = new SelectTabsController(activity, root);
    }

	@Override
	public void applyTheme() {
		super.applyTheme();	

		View root = getPageView();
		UiTheme theme = getActivity().getUiTheme();	
		int textColor = theme.getTextColor();

		root.setBackgroundColor(theme.getBackgroundColor());
		mSearchEditor.setTextColor(textColor);
		mTabs.updateTabs();

		// The create row and the trees' group arrows take the UI theme's colour, not the window's.
		((TextView)root.findViewById(R.id.SelectPage_CreateCustomGame)).setTextColor(textColor);
		// Each tree gets its own indicator, read fresh from the platform's expandable list style.
		// mutate() gives that drawable private state, so the colour filter does not carry over to
		// other users of the same drawable.
		for(ExpandableListView tree : new ExpandableListView[] {mGameTree, mCustomTree}) {
			TypedArray style = getActivity().obtainStyledAttributes(null, new int[] {android.R.attr.groupIndicator}, android.R.attr.expandableListViewStyle, 0);
			Drawable arrow = style.getDrawable(0).mutate();
			style.recycle();
			arrow.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
			tree.setGroupIndicator(arrow);
		}

        ImageView icon = (ImageView)root.findViewById(R.id.SelectPage_GameSearchIcon);
	    if(icon != null) {
	    	Drawable drawable = Command.AVAILABLE.getIcon(getActivity(), textColor);
	    	if(drawable != null)
	            icon.setImageDrawable(drawable);
	    }
	    
	    ImageView clear = (ImageView)root.findViewById(R.id.SelectPage_GameSearchClear);
	    if(clear != null) {
	    	clear.setImageDrawable(Utils.INSTANCE.loadIcon(getActivity(), R.drawable.icon_edit_clear, textColor));
	    }

	    // Dark themes show the separator and make the shadow INVISIBLE, so it keeps its space.
	    // Light themes remove the separator from the layout with GONE and show the shadow.
	    if(theme.isDarkTheme()) {
            View separator = root.findViewById(R.id.SelectPage_Separator);
            if(separator != null)
	            separator.setVisibility(View.VISIBLE);

            View shadow = root.findViewById(R.id.SelectPage_Shadow);
            if(shadow != null)
                shadow.setVisibility(View.INVISIBLE);
	        
	    } else {
            View separator = root.findViewById(R.id.SelectPage_Separator);
            if(separator != null)
                separator.setVisibility(View.GONE);

            View shadow = root.findViewById(R.id.SelectPage_Shadow);
            if(shadow != null)
                shadow.setVisibility(View.VISIBLE);

	    }
	}

	/* implements ExpandableListView.OnChildClickListener */
	@Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child id is cast to int and passed on. Group rows are not routed here and keep the
        // tree's own expand and collapse behaviour.
        gameItemClick((int)id);
    	return true;
    }

    /* implements OnItemLongClickListener*/
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) { 
    	// Only ids whose lowest 8 bits are not all set count as games. For example, 0x102 has low
    	// byte 2 and is handled, while 255 or 0x1FF give 255, so the method returns false and
    	// leaves the long click unconsumed.
    	if((id & 0xFF) < 255) {
    		gameItemLongClick((int)id);
    		return true;
    	}
    	return false;
    }

	@Override
	public void afterTextChanged(Editable s) {
	    // Reads the editor itself and trims it. Adding or removing only outer spaces, as in "klon"
	    // to "klon ", therefore leaves the filter and the list untouched.
	    String txt = mSearchEditor.getText().toString().trim();
	    if(!mFilter.equals(txt)) {
            mFilter = txt;
		    mAllGamesListAdapter.setFilter(txt);
		    mAllGamesList.invalidateViews();
	    }
	    ImageView clear = (ImageView)getPageView().findViewById(R.id.SelectPage_GameSearchClear);
	    if(clear != null) {
	    	// The clear button shows only for non-blank text. INVISIBLE rather than GONE keeps its
	    	// space in the search row.
	    	if(txt.length() > 0) {
	    		if(clear.getVisibility() != View.VISIBLE)
	    			clear.setVisibility(View.VISIBLE);
	    	} else {	
	    		if(clear.getVisibility() != View.INVISIBLE)
	    			clear.setVisibility(View.INVISIBLE);
	    	}
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	@Override
    public void onVisible() {
		super.onVisible();

		mTabs.updateTabsIfNeed();
		
		// The keyboard is raised only when GAME_LIST is the current tab; other tabs leave it as it
		// is.
		if(mTabs.getCurrentPage() == Tabs.Page.GAME_LIST)
            showKeyboard();
		
		// The page's colours and search icons are set by applyTheme, which super.onVisible runs.
		UiTheme theme = getActivity().getUiTheme();
		View root = getPageView();

		// The random row follows HIDE_RANDOM_SOLITAIRE, which the options may have changed.
		mFavoriteAdapter.updateList();
		mFavoritesList.invalidateViews();
	    mCustomTree.invalidateViews();
	    mAllGamesList.invalidateViews();
	    mGameTree.invalidateViews();

        // The menu icon is reloaded in the current text colour each time the page becomes visible.
        ImageView menu = (ImageView)root.findViewById(R.id.SelectPage_Menu);
        if(menu != null)
            menu.setImageDrawable(Utils.INSTANCE.loadIcon(getActivity(), R.drawable.tab_icon_more, theme.getTextColor()));
    }

    @Override
    public void updateGamesLists(boolean needClear) {
	    // Unless needClear, the custom tree and the all-games list are rebuilt from their data.
	    // Both paths then redraw the lists, the game tree among them, and reload favorites.
	    if(!needClear) {
            mCustomTreeAdapter.rebuildTree();
	        mAllGamesListAdapter.updateList();
        }

        mGameTree.invalidateViews();
        mAllGamesList.invalidateViews();
	    mCustomTree.invalidateViews();

        mFavoriteAdapter.updateList();
        mFavoritesList.invalidateViews();
    }

	@Override
	public void hideKeyboard() {
	    // Hides the soft keyboard using the search editor's window token; if the service is
	    // unavailable, nothing happens.
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(imm != null)
	    	imm.hideSoftInputFromWindow (mSearchEditor.getWindowToken(), 0);
	}

	@Override
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(imm != null)
	    	imm.showSoftInput(mSearchEditor, InputMethodManager.SHOW_FORCED);
	}

	private class GameListOnItemClick implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Id -1 starts a random game instead of selecting one; any other id goes to
			// gameItemClick.
			if(id == -1)
				getActivity().startRandomGame();
				else
				gameItemClick((int)id);
		}

		@Override
	    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			// Negative ids such as -1 are not long-clicked, yet the method still returns true, so
			// the event is consumed either way.
			if(id >= 0) 
	    	  gameItemLongClick((int)id);
	    	return true;
	    }

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			gameItemClick((int)id);
			return true;
		}
	}
}
