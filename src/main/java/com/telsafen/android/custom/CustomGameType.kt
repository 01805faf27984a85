/*
 * Lists the kinds of custom game that can be built, and gives each a numeric id, a name string
 * resource and a factory. getById scans the entries for a matching id and returns null when none
 * matches. Each factory constructs the game class for its kind, then runs createFields and
 * initFields on it in that order before returning it.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.BaseActivity

enum class CustomGameType(
	val id:Int,
	val nameId:Int,
	val create:(BaseActivity, CustomGameInfo) -> CustomGame
) {
	/**
	 * The ids jump from 5 to 10, so the ordinal and the id differ for the last three entries, and
	 * lookups should go through getById.
	 */
	KLONDIKE_TYPE(0, R.string.editor_klondike_type, ::createKlondike),
	FREECELL_TYPE(1, R.string.editor_frecell_type, ::createFreecell),
	ALGERIAN_TYPE(2, R.string.editor_algerian_type, ::createAlgerian),
	CANFIELD_TYPE(3, R.string.editor_canfield_type, ::createCanfield),
	RETINUE_OF_KING(4, R.string.editor_retinue_of_king_type, ::createRetinueOfKing),
	ROYAL_SECRETS(5, R.string.editor_royal_secrets_type, ::createRoyalSecrets),
	SCORPION_TYPE(10, R.string.editor_scprpion_type, ::createScorpion),
	GOLF_TYPE(11, R.string.editor_golf_type, ::createGolf),
	PYRAMID_TYPE(12, R.string.editor_pyramid_type, ::createPyramid);

	companion object {
		/**
		 * A linear search: for example, 11 returns GOLF_TYPE and 7 returns null.
		 */
		fun getById(typeId:Int):CustomGameType? {
			for (type in entries)
				if (type.id == typeId) return type
			return null
		}
	}
}

/**
 * Like every factory below, this one calls createFields before initFields on the new game.
 */
private fun createKlondike(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return KlondikeGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createFreecell(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return FreecellGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createAlgerian(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return AlgerianGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createCanfield(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return CanfieldGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createRetinueOfKing(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return RetinueOfKingGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createRoyalSecrets(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return RoyalSecretsGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createScorpion(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return ScorpionGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createGolf(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return GolfGame(activity, info).apply {
		createFields()
		initFields()
	}
}

private fun createPyramid(activity:BaseActivity, info:CustomGameInfo):CustomGame {
	return PyramidGame(activity, info).apply {
		createFields()
		initFields()
	}
}
