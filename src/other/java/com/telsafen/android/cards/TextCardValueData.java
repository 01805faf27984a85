/*
 * Renders rank labels and the joker caption as text in a chosen typeface. The constructor fills
 * the labels and sizes the paint from settings and the display. It measures every label glyph by
 * glyph into per-value top, bottom and width tables plus overall maxima. The draw methods use
 * those tables to centre single-character labels and horizontally squeeze longer ones. The one
 * Paint is reconfigured on each draw, so each call sets colour, alignment and scale itself.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;

public class TextCardValueData implements CardValueData {
	/**
	 * Indexed by value: 0 is the joker caption, 1 to 13 the ranks.
	 */
	private final int [] mTop = new int[14];
	private final int [] mBottom = new int[14];
	private final int [] mWidth = new int[14];
	private final String [] mValues = new String[14];

	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();
	private final int mMaxHeight;
	private final int mMaxTop;
	private int mMaxWidth;

	TextCardValueData(MainActivity activity, CardSize cardSize, Typeface font) {
		Settings settings = activity.mSettings;
		// With no font given, falls back to the font manager's current choice and then the system
		// default.
		if (font == null) {
			font = activity.mValueFonts.getCurrent();
			if (font == null) 
				font = Typeface.DEFAULT;
		}
		
		for (int i = 2; i <= 10; i++)
			mValues[i] = Integer.toString(i);
		
		if (settings.getBoolean("USE_AJQK", false)) {
			mValues[0] = "Joker";
			mValues[1] = "A";		
			mValues[11] = "J";
			mValues[12] = "Q";
			mValues[13] = "K";
		} else {
			mValues[0] = activity.getString(R.string.Joker);	
			mValues[1] = activity.getString(R.string.A);
			mValues[11] = activity.getString(R.string.J);
			mValues[12] = activity.getString(R.string.Q);
			mValues[13] = activity.getString(R.string.K);
		}
		
		int normal = getDefaultFontSize(activity);
		int fontSize = settings.getInt("NORMAL_VALUE_FONT",normal);
		// A stored size outside the allowed list's range is replaced by the display-based default.
		if (fontSize < CardData.FONT_SIZE_LIST[0] || fontSize > CardData.FONT_SIZE_LIST[CardData.FONT_SIZE_LIST.length - 1])
			fontSize = normal;
		// Integer division happens before scaling: a size of 26 on small cards becomes 20, not
		// 20.8.
		float textSize = (cardSize == CardSize.SMALL) ? fontSize*4/5 : fontSize; 
		textSize *= activity.getScale();
		
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setTypeface(font);
		
		int maxHeight = 0;
		int max_top = 0;
		int max_bottom = 0;
		int max_width = 0;
		Rect bounds = new Rect();
		for (int value = 0; value <= 13; value++) {
			String text = mValues[value];
			int length = text.length();
			
			int width;
			// Multi-character labels are measured per glyph and summed, matching the per-glyph
			// drawing below; only single-character labels feed the width maximum, so "10" and the
			// joker caption may exceed it.
			if (length == 1) {
				paint.getTextBounds(text, 0, 1, bounds);
				width = bounds.width();
				max_width = Math.max(max_width, width);
				// top is negated because text bounds are measured from the baseline, with negative
				// values above it.
				mTop[value] = -bounds.top;
				mBottom[value] = bounds.bottom;
			}
			else {
				width = 0;
				mTop[value] = 0;
				mBottom[value] = 0;
				for (int ch = 0; ch < length; ch++) {
					paint.getTextBounds(text, ch, ch + 1, bounds);
					width += bounds.width();
					mTop[value] = Math.max(mTop[value], -bounds.top);
					mBottom[value] = Math.max(mBottom[value], bounds.bottom);
				}
			}
			
			mWidth[value] = width;
			
			max_bottom = Math.max(max_bottom, mBottom[value]);
			maxHeight = Math.max(maxHeight, mTop[value] + mBottom[value]);
			max_top = Math.max(max_top, mTop[value]);
		}
		
		mMaxHeight = maxHeight;
		mMaxWidth = max_width;
		mMaxTop = max_top;
	}

	@Override
	public void drawJoker(Canvas canvas, int x, int y, int width) {
		String text = mValues[0];
		int length = text.length();										
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.LEFT);
		// The caption is compressed horizontally to fit width, never stretched.
		if (mWidth[0] <= width)
			paint.setTextScaleX(1f);
		else
			paint.setTextScaleX(((float)width)/mWidth[0]);
		
		for (int ch = 0; ch < length; ch++) {
			paint.getTextBounds(text, ch, ch + 1, bounds);
			// Subtracting bounds.left puts each glyph's ink at x, and x then advances by the ink
			// width, so letters sit edge to edge.
			canvas.drawText(text, ch, ch + 1, x - bounds.left, y, paint);
			x += bounds.width();
		}
	}

	@Override
	public void drawValue(Canvas canvas, int value, int color, int x, int y, int width) {
		String text = mValues[value];
		int length = text.length();
		
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);
		if (length > 1) {
			// A width above 1 widens the allowed span by width-1 on each side and moves the start
			// left by the same amount; e.g. max 20 and width 3 allow 24 pixels starting 2 to the
			// left.
			int card_width = this.mMaxWidth;
			if (width > 1) { 
				x -= width - 1;
				card_width += 2*(width - 1);
			}
			if (mWidth[value] <= card_width)
				paint.setTextScaleX(1f);
			else
				paint.setTextScaleX(((float)card_width)/mWidth[value]);
			
			for (int ch = 0; ch < length; ch++) {
				paint.getTextBounds(text, ch, ch + 1, bounds);
				canvas.drawText(text, ch, ch + 1, x - bounds.left, y, paint);
				x += bounds.width();
			}			
		}
		else {
			int shift;
			// Single characters are centred in the widest cell; e.g. max 20 and glyph 14 give a
			// shift of 3. Wider glyphs are squeezed to fit from x.
			if (mWidth[value] <= this.mMaxWidth) {
				shift = (this.mMaxWidth - mWidth[value])/2;
				paint.setTextScaleX(1f);
			}
			else {
				shift = 0;
				paint.setTextScaleX(((float)this.mMaxWidth)/mWidth[value]);
			}
			canvas.drawText(text, x + shift, y, paint);
		}
	}
	
	@Override
	public int getTop(int value) {
		return mTop[value];
	}
	
	@Override
	public int getBottom(int value) {
		return mBottom[value];
	}
	
	@Override
	public int getWidth(int value) {
		return mWidth[value];
	}

	@Override
	public int getMaxWidth() {
		return mMaxWidth;
	}

	@Override
	public int getMaxHeight() {
		return mMaxHeight;
	}

	@Override
	public int getMaxTop() {
		return mMaxTop;
	}

	@Override
	public void setMaxWidth(int width) {
		// Changes only the cell used for centring and squeezing; the per-value tables stay as
		// measured.
		mMaxWidth = width;
	}
	
	public static int getDefaultFontSize(Context context) {
		// 26 times diagonal/5, capped at 2.5 times and never below 26; e.g. diagonal 7.5 gives 39.
		float diagonal = Utils.getDisplayDiagonal(context)/5f;
		if (diagonal > 1f)
			return (int)(26*((diagonal > 2.5f) ? 2.5f : diagonal));
		else
			return 26;
	}	
}
