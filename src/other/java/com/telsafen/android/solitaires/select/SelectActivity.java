/*
 * Shows a game picker with three tabs: favorites, a tree of games grouped, and a flat sorted list
 * of all games. On creation it reads the group and game table from a raw resource into mGames and
 * mAllGames, which getGameById searches and the adapters show. A tap in any tab stores the game in
 * mCurrentItem and opens a popup menu. The chosen command then plays, demos, shows rules, or adds
 * or removes the game as a favorite. As a service connection it passes its process id to the
 * report service and tells it whenever selection resumes.
 */
package com.telsafen.android.solitaires.select;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.telsafen.android.report.IServiceInterface;
import com.telsafen.android.solitaires.DemoActivity;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.PlayActivity;
import com.telsafen.android.solitaires.PopupMenu;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.RulesDialog;
import com.telsafen.android.solitaires.Translation;
import com.telsafen.android.solitaires.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SelectActivity extends TabActivity implements PopupMenu.Listener, ServiceConnection, GameList {

	protected static final String DIALOG_CODE_KEY = "DIALOG_CODE";

	GamesGroup mGames[];
	/**
	 * Loaded in onCreate once the game table exists, and shown in the favorites tab.
	 */
	final Favorites mFavorites = new Favorites();
	GamesGroupElement mAllGames[];

	protected static final int ABOUT_COMMAND = 100;

	private static final String FAVORITES_TAG = "favorites";
	private static final String GAME_TREE_TAG = "game_tree";
	private static final String GAME_LIST_TAG = "game_list";

	/**
	 * Request code for the play activity; only this result rereads the orientation preference.
	 */
	static final int PLAY_ACTIVITY = 1280;
	
	private IServiceInterface mServiceInterface;
	
	static final int ABOUT_DIALOG = 4097;
	static final int MENU_DIALOG = 4098;

	/**
	 * Game chosen by the last tap, shared by the click listeners, showMenu and onPopupMenuSelect.
	 */
	protected GamesGroupElement mCurrentItem = null;
	/**
	 * Non-null only while the About dialog is open; onSaveInstanceState uses it to reopen the
	 * dialog after recreation.
	 */
	private Dialog mAboutDialog = null;

	private AdapterView.OnItemClickListener FavoritesOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row id is taken as a game id and resolved back through getGameById; true makes
			// the menu offer Remove instead of Add.
			mCurrentItem = getGameById((int) id);
			showMenu(true);
		}
	};

	private ExpandableListView.OnChildClickListener GamesTreeOnItemClick = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			mCurrentItem = getGameById((int) id);
			showMenu(false);
			return true;
		}
	};

	private AdapterView.OnItemClickListener GamesListOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mCurrentItem = getGameById((int) id);
			showMenu(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, ahead of inflating any content.
		setOrientation();
		
		super.onCreate(savedInstanceState);

		try {
			CreateGameTree();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			// Without the game table no tab can be filled, so creation stops here with no tabs.
			return;
		}

		final TabHost tabHost = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.select_view,	tabHost.getTabContentView(), true);

		Resources res = getResources();
		boolean is_hvga = Utils.isHVGA(this);

		Bitmap icon = Utils.loadBitmap(res, is_hvga ? R.drawable.icon_hvga_favorites : R.drawable.icon_favorites);
		tabHost.addTab(tabHost.newTabSpec(FAVORITES_TAG)
				.setIndicator(getString(R.string.favorites_tab), new BitmapDrawable(icon))
				.setContent(R.id.favorites_list));

		icon = Utils.loadBitmap(res, is_hvga ? R.drawable.icon_hvga_tree : R.drawable.icon_tree);
		tabHost.addTab(tabHost.newTabSpec(GAME_TREE_TAG)
				.setIndicator(getString(R.string.game_tree_tab), new BitmapDrawable(icon))
				.setContent(R.id.game_tree_list));

		icon = Utils.loadBitmap(res, is_hvga ? R.drawable.icon_hvga_all_games : R.drawable.icon_all_games);
		tabHost.addTab(tabHost.newTabSpec(GAME_LIST_TAG)
				.setIndicator(getString(R.string.game_list_tab), new BitmapDrawable(icon))
				.setContent(R.id.all_game_list));

		// Comes after CreateGameTree, since favorites are resolved by id through this activity's
		// getGameById, which searches mGames.
		mFavorites.init(this, this);

		ListView list_view = (ListView) findViewById(R.id.favorites_list);
		list_view.setAdapter(new FavoritesAdapter(this, mFavorites));
		list_view.setOnItemClickListener(FavoritesOnItemClick);

		ExpandableListView tree_view = (ExpandableListView) findViewById(R.id.game_tree_list);
		tree_view.setAdapter(new GamesTreeAdapter(this));
		tree_view.setOnChildClickListener(GamesTreeOnItemClick);

		ListView all_games_view = (ListView) findViewById(R.id.all_game_list);
		all_games_view.setAdapter(new GamesListAdapter(this));
		all_games_view.setOnItemClickListener(GamesListOnItemClick);

		// Reopens the About dialog recorded by onSaveInstanceState; a missing key reads as 0,
		// which matches no case.
		if(savedInstanceState != null) {
			switch(savedInstanceState.getInt(DIALOG_CODE_KEY)){
			case ABOUT_DIALOG:
				showAbout();
				break;
			}
		}
		
	    // Posted so the translation notice runs after onCreate returns and the tabs are in place.
	    final Handler handler = new Handler();
	    handler.post(new Runnable(){
	    	@Override
	    	public void run() {
	    		Translation.showOnce(SelectActivity.this);
	    	}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mAboutDialog != null) { 
			outState.putInt(DIALOG_CODE_KEY, ABOUT_DIALOG);
		}
	}

	/**
	 * Commands 102, 110 and 111 play, demo and show rules, while 116 removes and 117 adds a
	 * favorite, all handled in onPopupMenuSelect; nothing opens if the tap resolved to no game.
	 */
	private void showMenu(boolean favorite) {
		if (mCurrentItem != null) {
			PopupMenu menu = new PopupMenu(this, this);
			if(Utils.isHVGA(this)) {
				menu.addItem(102, R.string.play_menu_item, R.drawable.icon_hvga_start);
				menu.addItem(110, R.string.demo_menu_item, R.drawable.icon_hvga_demo);
				menu.addItem(111, R.string.rules, R.drawable.icon_hvga_rules);
				if(favorite) {
					menu.addItem(116, R.string.remove_from_favorites_menu_item, R.drawable.icon_hvga_favorite_remove);
				} else {
					menu.addItem(117, R.string.add_to_favorites_menu_item, R.drawable.icon_hvga_favorite_add);
				}				
			} else {
				menu.addItem(102, R.string.play_menu_item, R.drawable.icon_start);
				menu.addItem(110, R.string.demo_menu_item, R.drawable.icon_demo);
				menu.addItem(111, R.string.rules, R.drawable.icon_rules);
				if(favorite) {
					menu.addItem(116, R.string.remove_from_favorites_menu_item, R.drawable.icon_favorite_remove);
				} else {
					menu.addItem(117, R.string.add_to_favorites_menu_item, R.drawable.icon_favorite_add);
				}
			}
			menu.setTitle(mCurrentItem.Name);
			menu.show();
		}
	}

	/**
	 * Asks for confirmation first; RemoveFromFavorites does the removal only if confirmed.
	 */
	protected void removeFromFavorites(final GamesGroupElement e) {
		Utils.Question(this, R.string.remove_from_favorites, e.Name, -1, new RemoveFromFavorites(e));
	}
	
	private class RemoveFromFavorites implements DialogInterface.OnClickListener {

		private final GamesGroupElement removeElement;
		
		public RemoveFromFavorites(GamesGroupElement e) {
			removeElement = e;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int arg1) {
			// Removes the element and writes the whole list back to preferences.
			mFavorites.remove(removeElement);
			mFavorites.store();
		    dialog.dismiss();

		    ListView list_view = (ListView) findViewById(R.id.favorites_list);
		    // Redraws the favorites rows, since their adapter was built on this same list.
		    list_view.invalidateViews();
		}		
	}

	public void CreateGameTree() throws IOException {

		// The first byte is the group count, 0 to 255, followed by each group in turn as
		// GamesGroup reads it from the stream.
		InputStream stream = getResources().openRawResource(R.raw.games_list);
		try {
		int count = stream.read();
		int total_count = 0;
		int pos = 0;
		int i;

		Resources resources = getResources();
		mGames = new GamesGroup[count];
		for (i = 0; i < count; i++) {
			mGames[i] = new GamesGroup(resources, stream, i);
			total_count += mGames[i].Game.length;
		}

		// Groups are sorted only after all are read, so each GamesGroup gets its stream index;
		// mAllGames is then filled in sorted group order and sorted again on its own.
		Arrays.sort(mGames);

		mAllGames = new GamesGroupElement[total_count];
		for (i = 0; i < mGames.length; i++)
			for (int k = 0; k < mGames[i].Game.length; k++) {
				mAllGames[pos] = mGames[i].Game[k];
				pos++;
			}
		Arrays.sort(mAllGames);
		} finally {
			stream.close();
		}
	}
	
	protected void Play(GamesGroupElement element) {
		Intent intent = new Intent(this, PlayActivity.class);
        Game.putExtra(intent, element.Id, element.Type, element.Name,
        		element.Position,
        		element.RuleSize,
        		element.DemoSize, 
        		element.HelpSize);
        startActivityForResult(intent, PLAY_ACTIVITY);		
	}

	protected final void Rules(GamesGroupElement element) {
		// RulesDialog gets the offset past the rule and demo data plus HelpSize as length; for
		// example, Position 1000, RuleSize 200 and DemoSize 50 give offset 1250.
		int off = element.Position + element.RuleSize + element.DemoSize;
		RulesDialog dialog = new RulesDialog(this, element.Name, off, element.HelpSize);
		dialog.show();
	}

	protected final void Demo(GamesGroupElement element) {
		Intent intent = new Intent(this, DemoActivity.class);
        // Same extras as Play, but started without a result, so returning from a demo does not
        // reapply the orientation.
        Game.putExtra(intent, element.Id, element.Type, element.Name,
        		element.Position,
        		element.RuleSize,
        		element.DemoSize, 
        		element.HelpSize);
        startActivity(intent);		
	}
	
	@Override
	public GamesGroupElement getGameById(int id) {
		// The high byte selects the group: id 3330 (0x0D02) is searched in group 0x0D00 = 3328,
		// and id 513 in group 512.
		int group_id = id & 0xFF00;
		for (int i = 0; i < mGames.length; i++) {
			if (mGames[i].Id == group_id) {
				for (int k = 0; k < mGames[i].Game.length; k++) {
					if (mGames[i].Game[k].Id == id)
						return mGames[i].Game[k];
				}
				// The first group with a matching id decides; a game missing there returns null
				// without searching other groups.
				return null;
			}
		}

		return null;
	}

	@Override
	public void onPopupMenuSelect(int command) {
		if (mCurrentItem != null) {
			switch (command) {
			case 102:
				Play(mCurrentItem);
				break;
			case 110:
				Demo(mCurrentItem);
				break;
			case 111:
				Rules(mCurrentItem);
				break;
			case 116:
				removeFromFavorites(mCurrentItem);
				break;
			case 117:
				mFavorites.addAndStore(mCurrentItem);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PLAY_ACTIVITY) {
			setOrientation();
		}
		
		// Any return clears the service's report title, so a crash on this screen is reported
		// without a game name.
		if(mServiceInterface != null) {
			try {
				mServiceInterface.startSelection();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}

	protected void setOrientation() {
		try {
			Resources res = getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Stored as a string, where 1 is portrait, 2 landscape, 3 (the default) sensor and any
			// other number unspecified; text that is not a number is caught below and leaves the
			// orientation as is.
			String value = prefs.getString(res.getString(R.string.pref_orientation), "3");
			int new_orientation;
			switch(Integer.parseInt(value)){
			case 1:
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case 2:
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case 3:
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				break;
			default:
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
			
			// Requests a change only when the value differs from the current request.
			if(getRequestedOrientation() != new_orientation) {
				setRequestedOrientation(new_orientation);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.createMenu(this, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// 112 is the About item; every other item goes to the shared menu handler.
		if (item.getItemId() == 112) { 
			showAbout();
			return true;
		} else {
			return Utils.onMenuItemSelected(this, item, null);
		}
	}

	private void showAbout() {
		mAboutDialog = Utils.About(this);
		// Clearing on dismiss keeps onSaveInstanceState from reopening a dialog already closed.
		mAboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mAboutDialog = null;				
			}
		});
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mServiceInterface = IServiceInterface.Stub.asInterface(service);
		try {
			// Gives the service this process's id, so it keeps only this app's log lines.
			mServiceInterface.Start(android.os.Process.myPid());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// While this is null, onActivityResult skips notifying the service.
		mServiceInterface = null;
	}	
}
