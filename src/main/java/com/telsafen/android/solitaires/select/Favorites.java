package com.telsafen.android.solitaires.select;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.telsafen.android.select.GameInfo;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

import java.util.Collections;
import java.util.Vector;

/**
 * Favorite games, kept sorted. They are stored in preferences as one string of game ids, each
 * followed by ';', e.g. "3330;513;".
 */
public class Favorites extends Vector<GameInfo> {
	private static final long serialVersionUID = 3642954620429686679L;

	private BaseActivity mActivity;
	
	private static final String FAVORITES_KEY = "Favorites";

	/**
	 * Fixed favorites are always the edition's defaults; otherwise the stored list is read.
	 */
	public Favorites(BaseActivity activity) {
		if(activity.isFixedFavorites())
			init(activity, activity.getDefaultFavoritesIds());
		else
			init(activity);
	}

	public void init(BaseActivity activity) {
		mActivity = activity;
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		final String favorites = settings.getString(FAVORITES_KEY, null);
		
		if(favorites != null) {
			// Ids with no game, and text that is not a number, are dropped. A stored empty string
			// gives an empty list; only a missing key loads the defaults.
			final String[] ids = favorites.isEmpty() ? new String[0] : favorites.split(";");
			
			clear();
			
			if(ids.length > 0) { 
				for(int i = 0; i < ids.length; i++) {
					try {
						final GameInfo game = mActivity.getGameById(Integer.parseInt(ids[i]));
						if(game != null) {
							add(game);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				Collections.sort(this);
			}
		} else {
			setDefault();			
		}
	}
	
	public void init(BaseActivity activity, int defaultIds[]){
		mActivity = activity;
		
		setDefault(defaultIds);
	}

	public void setDefault() {
		setDefault(mActivity.getDefaultFavoritesIds());	
	}

	public void setDefault(int defaultIds[]) {
		clear();
		for(int i = 0; i < defaultIds.length; i++) {
			final GameInfo game = mActivity.getGameById(defaultIds[i]);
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
		for(GameInfo favorite: this) {
			builder.append(favorite.getId()).append(';');
		}
		editor.putString(FAVORITES_KEY, builder.toString());
		editor.commit();
	}

	/**
	 * A game already present by id only shows a toast and leaves the list and storage unchanged.
	 */
	public void addAndStore(GameInfo e) {
		for(GameInfo favorite: this) {
			if(favorite.getId() == e.getId()) {
				Toast.makeText(mActivity, mActivity.getString(R.string.already_in_favorites, e.getName()), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		add(e);
		Collections.sort(this);
		store();
		
	    // The select page reloads its favorites list.
	    mActivity.updateGamesLists();

		Toast.makeText(mActivity, mActivity.getString(R.string.added_to_favorites, e.getName()), Toast.LENGTH_SHORT).show();
	}
}
