/*
 * Loads the built-in games from the games_list raw resource into sorted groups and one sorted list
 * of all games, then restores saved per-game customizations. As a command listener it routes game
 * commands to the launch activity and favorites, and it rewrites the settings string from every
 * game whenever a customization changes.
 */
package com.telsafen.android.select;

import android.content.res.Resources;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.LaunchActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;

public class BuildinGameManager implements CommandListener {

	final LaunchActivity mActivity;
	final public GamesGroup[] mGroups;
	final public Vector<BuiltinGameInfo> mAllGames;
	
	public BuildinGameManager(LaunchActivity activity) throws IOException {
		mActivity = activity;
		Resources resources = activity.getResources();
		
		InputStream input = resources.openRawResource(R.raw.games_list);
		GamesGroup[] groups;
		try {
			// The first byte is the group count; each GamesGroup reads its own part of the stream
			// in turn.
			int count = input.read();
			groups = new GamesGroup[count];
		
			for (int i = 0; i < count; i++)
				groups[i] = new GamesGroup(resources, input, i);
		} finally {
			input.close();
		}
		
		Arrays.sort(groups);
		mGroups = groups;
		
		mAllGames = new Vector<BuiltinGameInfo>();
		for (GamesGroup group: mGroups)
			for (BuiltinGameInfo game: group.Game)
				mAllGames.add(game);
		
		Collections.sort(mAllGames);
		
		// Restored only after mGroups and mAllGames are filled, since restoring walks both.
		String data = activity.mSettings.getCustomizationData();
		if (data != null)
			setCustomizationData(data);
	}
	
	public BuiltinGameInfo getGameById(int id) {
		// Example: id 0x0305 gives group 0x0300; only the first matching group is searched, else
		// null.
		int group_id = id & 0xFF00;
		for (GamesGroup group: mGroups)
			if (group.Id == group_id) {
				for (BuiltinGameInfo game: group.Game)
					if (game.getId() == id)
						return game;
				break;
			}
		
		return null;
	}
	
	@Override
	public void doCommand(int command, Object param) {
		// Other commands and non-game parameters are ignored.
		if (param instanceof BuiltinGameInfo) {
			BuiltinGameInfo game = (BuiltinGameInfo)param;
			switch (command) {
				case 102 : mActivity.startGame(game, true); break; 
				case 109 : mActivity.startDemo(game); break;
				case 110 : mActivity.showRules(game); break;
				case 114 : { 
					// Listeners hear of it only when addAndStore returns true.
					if (mActivity.mFavorites.addAndStore(game, true))
						mActivity.onFavoritesChanged();
				} break;
				case 113 : {
					removeFromFavorites(game);
				} break;
			}
		}
	}

	private void removeFromFavorites(final BuiltinGameInfo game) {
		// Nothing is removed here; the question gets a FavoriteRemover for this game.
		Utils.Question(mActivity, R.string.remove_from_favorites, game.getName(), -1, 
				 new FavoriteRemover(mActivity, game));
	}
	
	public boolean isFavorite(int game_id) {
		for (GameListElement element: mActivity.mFavorites) {
			if (element.getId() == game_id)
				return true;
		}
		
		return false;
	}

	public void setCustomization(int game_id, int customization) {
		BuiltinGameInfo game = getGameById(game_id);
		setCustomization(game, customization);
	}
	
	public void setCustomization(BuiltinGameInfo game, int customization) {
		// Settings are written only on a real change, from a string rebuilt over all games.
		if (game != null && game.getCustomization() != customization) {
			game.setCustomization(customization);
			
			mActivity.mSettings.setCustomizationData(getCustomizationData()); 
		}
	}
	
	// format: "id,customization;" for every game with a non-zero customization
	private String getCustomizationData() {
		StringBuilder result = new StringBuilder();
		
		for (BuiltinGameInfo game: mAllGames)
			if (game.getCustomization() != 0) {
				result.append(game.getId());
				result.append(',');
				result.append(game.getCustomization());
				result.append(';');
			}

		// Example: only game 257 set to 3 gives "257,3;"; none gives null, not an empty string.
		return result.length() == 0 ? null : result.toString();
	}
	
	private void setCustomizationData(String data) {
		// Reset first, so games absent from the string end with 0.
		for (BuiltinGameInfo game: mAllGames)
			game.setCustomization(0);
		
		final Scanner scan = new Scanner(data);
		scan.useDelimiter(";");
		while (scan.hasNext()) {
			String str = scan.next();
			int pos = str.indexOf(',');
			// Entries with no comma or a leading one, bad numbers and unknown ids are skipped, so
			// "257,3;x;" sets only game 257.
			if (pos > 0) {
				try {
					int game_id = Integer.parseInt(str.substring(0, pos));
					int customization = Integer.parseInt(str.substring(pos + 1));
					BuiltinGameInfo game = getGameById(game_id);
					if (game != null)
						game.setCustomization(customization);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
