package com.telsafen.android.select;

import androidx.annotation.NonNull;

import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlayType0;
import com.telsafen.android.solitaires.GamePlayType1;
import com.telsafen.android.solitaires.GamePlayType2;
import com.telsafen.android.solitaires.GamePreview;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.ui.GameActivity;

import java.io.IOException;

/**
 * One game of a game list: a built-in game (BuiltinGameInfo) or a custom game (CustomGameInfo).
 * It names the game, describes it and creates its play, preview and rules. The engine type decides
 * the play class: 0 build and move games, 1 pair (trash) games, 2 games played to a foundation.
 */
public abstract class GameInfo implements Comparable<GameInfo> {

	public abstract int getId();

	public abstract String getName();

	@NonNull
	public String getAuthor() {
		return "";
	}

	@NonNull
	public String getComment() {
		return "";
	}

	/**
	 * Customization mask of the game, a combination of Customization masks; 0 plays the original
	 * rules.
	 */
	public int getCustomization() {
		return 0;
	}

	public void setCustomization(int customization) {
	}

	public abstract boolean isCarpetType();

	public abstract boolean isPyramidType();

	public abstract boolean isCustomizable();

	public abstract boolean hasDemo(GameActivity activity);

	public abstract String getPurpose(GameActivity activity);

	public abstract CharSequence getRulesText(GameActivity activity);

	/**
	 * Number of puzzles the game offers; 0 when it has none.
	 */
	public int getPuzzleCount() {
		return 0;
	}

	/**
	 * Creates the play for the game's engine type. A custom game ignores puzzleNumber and always
	 * plays a random deal. An unknown type, or an IOException while reading the rules, returns null.
	 */
	public GamePlay createGamePlay(GameActivity activity, int puzzleNumber) {
		GamePlay result = null;
		try {
			if (this instanceof BuiltinGameInfo) {
				BuiltinGameInfo info = (BuiltinGameInfo) this;
				switch (info.getType()) {
					case 0 : result = new GamePlayType0(activity, info, puzzleNumber); break;
					case 1 : result = new GamePlayType1(activity, info, puzzleNumber); break;
					case 2 : result = new GamePlayType2(activity, info, puzzleNumber); break;
				}
			} else {
				CustomGameInfo customGame = (CustomGameInfo) this;
				switch (customGame.getGame().getGameType()) {
					case 0 : result = new GamePlayType0(activity, customGame); break;
					case 1 : result = new GamePlayType1(activity, customGame); break;
					case 2 : result = new GamePlayType2(activity, customGame); break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A static preview of the game's layout in view; a sketch preview draws simplified cards.
	 */
	@NonNull
	public GamePreview createPreview(GameActivity activity, GameView view, boolean sketch) {
		if (this instanceof BuiltinGameInfo)
			return new GamePreview(activity, view, (BuiltinGameInfo) this, sketch);

		return new GamePreview(activity, view, (CustomGameInfo) this, sketch);
	}

	/**
	 * Games are listed by name, ignoring case.
	 */
	@Override
	public int compareTo(GameInfo game) {
		return getName().compareToIgnoreCase(game.getName());
	}
}
