/*
 * Two card sizes, each tied to an int id that get maps back.
 */
package com.telsafen.android.solitaires;

public enum CardSize {
	SMALL(0),
	NORMAL(1);

	final public int mId;

	private CardSize(int id) {
		mId = id;
	}

	public static CardSize get(int id) {
		// Any id other than 0, negatives included, yields NORMAL.
		return id == 0 ? SMALL : NORMAL;
	}
};
