/*
 * Binds two built-in card sets to Android resource ids: a name string, a joker drawable, per-suit
 * drawable rows and face-card drawables. Each constant passes its four values to the constructor,
 * which stores them in public final fields that CardDataBuildin reads. The suit arrays have four
 * rows, one per suit index. The face arrays have three rows of four, indexed first by face and
 * then by suit.
 */
package com.telsafen.android.cards;

import com.telsafen.android.solitaires.R;

public enum BuildinCards {

	/**
	 * Each suit row lists one suit's drawables in a single order. CardDataBuildin measures only
	 * the first and last entries up front and binary-searches between them by size, so along a row
	 * the drawables must grow in height and width from first to last.
	 */
	Russian (R.string.russian_cards, R.drawable.rus_joker,
			new int[][] {{R.drawable.rus_suit0_7, R.drawable.rus_suit0_8, R.drawable.rus_suit0_9, R.drawable.rus_suit0_10, R.drawable.rus_suit0_11, R.drawable.rus_suit0_12, R.drawable.rus_suit0_13, R.drawable.rus_suit0_14, R.drawable.rus_suit0_15, R.drawable.rus_suit0_20, R.drawable.rus_suit0_30, R.drawable.rus_suit0_40},
						 {R.drawable.rus_suit1_7, R.drawable.rus_suit1_8, R.drawable.rus_suit1_9, R.drawable.rus_suit1_10, R.drawable.rus_suit1_11, R.drawable.rus_suit1_12, R.drawable.rus_suit1_13, R.drawable.rus_suit1_14, R.drawable.rus_suit1_15, R.drawable.rus_suit1_20, R.drawable.rus_suit1_30, R.drawable.rus_suit1_40},
						 {R.drawable.rus_suit2_7, R.drawable.rus_suit2_8, R.drawable.rus_suit2_9, R.drawable.rus_suit2_10, R.drawable.rus_suit2_11, R.drawable.rus_suit2_12, R.drawable.rus_suit2_13, R.drawable.rus_suit2_14, R.drawable.rus_suit2_15, R.drawable.rus_suit2_20, R.drawable.rus_suit2_30, R.drawable.rus_suit2_40},
						 {R.drawable.rus_suit3_7, R.drawable.rus_suit3_8, R.drawable.rus_suit3_9, R.drawable.rus_suit3_10, R.drawable.rus_suit3_11, R.drawable.rus_suit3_12, R.drawable.rus_suit3_13, R.drawable.rus_suit3_14, R.drawable.rus_suit3_15, R.drawable.rus_suit3_20, R.drawable.rus_suit3_30, R.drawable.rus_suit3_40}},
			new int[][] {{R.drawable.rus_jack0, R.drawable.rus_jack1, R.drawable.rus_jack2, R.drawable.rus_jack3},
						 {R.drawable.rus_queen0, R.drawable.rus_queen1, R.drawable.rus_queen2, R.drawable.rus_queen3},
						 {R.drawable.rus_king0, R.drawable.rus_king1, R.drawable.rus_king2, R.drawable.rus_king3}}),

	/**
	 * These rows hold eleven ids where the Russian rows hold twelve. Code reading mSuitIds takes
	 * each row's length from the array, so rows of differing length are handled.
	 */
	American (R.string.american_cards, R.drawable.eng_joker,
			new int[][] {{R.drawable.eng_suit0_7, R.drawable.eng_suit0_8, R.drawable.eng_suit0_9, R.drawable.eng_suit0_10, R.drawable.eng_suit0_11, R.drawable.eng_suit0_12, R.drawable.eng_suit0_13, R.drawable.eng_suit0_14, R.drawable.eng_suit0_15, R.drawable.eng_suit0_25, R.drawable.eng_suit0_50},
						 {R.drawable.eng_suit1_7, R.drawable.eng_suit1_8, R.drawable.eng_suit1_9, R.drawable.eng_suit1_10, R.drawable.eng_suit1_11, R.drawable.eng_suit1_12, R.drawable.eng_suit1_13, R.drawable.eng_suit1_14, R.drawable.eng_suit1_15, R.drawable.eng_suit1_25, R.drawable.eng_suit1_50},
						 {R.drawable.eng_suit2_7, R.drawable.eng_suit2_8, R.drawable.eng_suit2_9, R.drawable.eng_suit2_10, R.drawable.eng_suit2_11, R.drawable.eng_suit2_12, R.drawable.eng_suit2_13, R.drawable.eng_suit2_14, R.drawable.eng_suit2_15, R.drawable.eng_suit2_25, R.drawable.eng_suit2_50},
						 {R.drawable.eng_suit3_7, R.drawable.eng_suit3_8, R.drawable.eng_suit3_9, R.drawable.eng_suit3_10, R.drawable.eng_suit3_11, R.drawable.eng_suit3_12, R.drawable.eng_suit3_13, R.drawable.eng_suit3_14, R.drawable.eng_suit3_15, R.drawable.eng_suit3_25, R.drawable.eng_suit3_50}},
			new int[][] {{R.drawable.eng_jack0, R.drawable.eng_jack1, R.drawable.eng_jack2, R.drawable.eng_jack3},
						 {R.drawable.eng_queen0, R.drawable.eng_queen1, R.drawable.eng_queen2, R.drawable.eng_queen3},
						 {R.drawable.eng_king0, R.drawable.eng_king1, R.drawable.eng_king2, R.drawable.eng_king3}});


	/**
	 * All four arrays are stored by reference, so the constants share them with every reader of
	 * the fields.
	 */
	BuildinCards(int name_id, int joker_id, int[][] suit_ids, int[][] picture_ids) {
		mNameId = name_id;
		mJokerId = joker_id;
		mSuitIds = suit_ids;
		mPictireIds = picture_ids;		
	}
	
	public final int mNameId;
	public final int mJokerId;
	public final int[][] mSuitIds;
	/**
	 * Face ids are looked up as mPictireIds[value - 10][suit] for values 10 to 12, so row order
	 * follows the value and column order follows the suit index.
	 */
	public final int[][] mPictireIds;
}
