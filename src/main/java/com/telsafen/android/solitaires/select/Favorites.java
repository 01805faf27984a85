package com.telsafen.android.solitaires.select;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Utils;

import java.util.Collections;
import java.util.Vector;

/**
 * Favorite games, kept sorted. They are stored in preferences as one string with four digits per
 * game: two for the group id, then two for the game id.
 */
public class Favorites extends Vector<GamesGroupElement> {
	private static final long serialVersionUID = 3642954620429686679L;

	private Activity mActivity;
	
	private GameList mGameList;

	private static final String FAVORITES_KEY = "Favorites";

	// (group id << 8) + game id
    private static final int mDefaultIds[] = new int[] {
    	(13 << 8) + 2,
    	(2 << 8) + 1,
    	(5 << 8) + 14,
    	(13 << 8) + 9,
    	(7 << 8) + 18,
    	(9 << 8) + 16,
    	(12 << 8) + 10,
    	(4 << 8) + 8,
    };

	public void init(Activity activity, GameList game_list) {
		mActivity = activity;
		mGameList = game_list;
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		final String favorites = settings.getString(FAVORITES_KEY, null);
		
		if(favorites != null) {
			// For example, "1302" gives group 13, game 2, id (13 << 8) + 2 = 3330. Characters past
			// a multiple of four are ignored, and ids with no game are dropped. A stored empty
			// string gives an empty list; only a missing key loads the defaults.
			final int count = favorites.length() / 4;
			
			clear();
			
			if(count > 0) { 
				for(int i = 0; i < count; i++) {
					final int group_id = (favorites.charAt(4 * i) - '0') * 10 + (favorites.charAt(4 * i + 1) - '0');
					final int game_id = (favorites.charAt(4 * i + 2) - '0') * 10 + (favorites.charAt(4 * i + 3) - '0');
					final GamesGroupElement game = mGameList.getGameById((group_id << 8) + game_id);
					if(game != null) {
						add(game);
					}
				}
				Collections.sort(this);
			}
		} else {
			setDefault();			
		}
	}
	
	public void init(Activity activity, GameList game_list, int defaultIds[]){
		mActivity = activity;
		mGameList = game_list;
		
		setDefault(defaultIds);
	}

	public void setDefault() {
		setDefault(mDefaultIds);	
	}

	public void setDefault(int defaultIds[]) {
		clear();
		for(int i = 0; i < defaultIds.length; i++) {
			final GamesGroupElement game = mGameList.getGameById(defaultIds[i]);
			if(game != null) {
				add(game);
			}
		}
		Collections.sort(this);
	}

	public void store() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
		final SharedPreferences.Editor editor = settings.edit();
		final StringBuilder builder = new StringBuilder();
		for(GamesGroupElement favorite: this) {
			// Each part is written as two decimal digits, so only values 0 to 99 read back as
			// written.
			int n = (favorite.Id >> 8) & 255;
			builder.append((char)((n / 10) + '0')).append((char)((n % 10) + '0'));
			n = favorite.Id & 255;
			builder.append((char)((n / 10) + '0')).append((char)((n % 10) + '0'));
		}
		editor.putString(FAVORITES_KEY, builder.toString());
		editor.commit();
	}

	/**
	 * A game already present by Id only shows a toast and leaves the list and storage unchanged.
	 */
	public void addAndStore(GamesGroupElement e) {
		for(GamesGroupElement favorite: this) {
			if(favorite.Id == e.Id) {
				Utils.Toast(mActivity, R.string.already_in_favorites, e.Name);
				return;
			}
		}
		
		add(e);
		Collections.sort(this);
		store();
		
	    // The activity must contain favorites_list.
	    final ListView list_view = (ListView)mActivity.findViewById(R.id.favorites_list);
	    list_view.invalidateViews();

	    Utils.Toast(mActivity, R.string.added_to_favorites, e.Name);
	}
}
