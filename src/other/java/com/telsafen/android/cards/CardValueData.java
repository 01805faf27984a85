/*
 * Abstracts how rank labels and the joker caption are measured and drawn, so text and bitmap
 * renderers are interchangeable.
 */
package com.telsafen.android.cards;

import android.graphics.Canvas;

interface CardValueData {
	public void drawJoker(Canvas canvas, int x, int y, int maxWidth);

	public void drawValue(Canvas canvas, int value, int color, int x, int y, int width);

	public int getTop(int value);

	public int getBottom(int value);

	public int getWidth(int value);

	public int getMaxWidth();

	public int getMaxHeight();

	public int getMaxTop();

	public void setMaxWidth(int width);
}
