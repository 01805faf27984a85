/*
 * Draws card rank labels and the joker caption from bundled bitmaps. The constructor derives a
 * target row height from the display scale and diagonal. updateImages then picks the smallest
 * value sheet tall enough and rescales it to that height. setMaxWidth can later shrink the cell
 * width and reload the sheet. drawValue crops one cell from the sheet, while drawJoker loads and
 * caches a separately sized joker bitmap on demand.
 */
package com.telsafen.android.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;

class BuiltinCardValueData implements CardValueData {
    /**
     * Each row pairs a sheet's cell height in pixels with its drawable, from smallest to largest,
     * so the first height at least the target wins.
     */
    private static final int [][] VALUE_RES = {
		{12,R.drawable.values10},
		{18,R.drawable.values15},
		{24,R.drawable.values20},
		{36,R.drawable.values30},
		{48,R.drawable.values40},
		{72,R.drawable.values60},
		{96,R.drawable.values80},
		{144,R.drawable.values120},
		{216,R.drawable.values180}
    };
	
    private static final int [] JOKER_RES = {
		R.drawable.joker_text10,
		R.drawable.joker_text15,
		R.drawable.joker_text20,
		R.drawable.joker_text30,
		R.drawable.joker_text40,
		R.drawable.joker_text60,
		R.drawable.joker_text80,
		R.drawable.joker_text120,
		R.drawable.joker_text180
	};
	
	private final MainActivity mActivity;
	private final Paint paint = new Paint();
	private final Rect src_rect = new Rect();
	private final Rect dst_rect = new Rect();
	private final int mHeight;
	
	private Bitmap mValueImages;
	private Bitmap mJokerImage;
	private int mWidth;
	
	BuiltinCardValueData(MainActivity activity, CardSize cardSize) {
		mActivity = activity;
		// Base height is 20 scaled pixels, multiplied by diagonal/5 when that exceeds 1, capped at
		// 2.5; e.g. scale 1 and diagonal 10 give 40, or 32 for SMALL cards.
		float scale = 20 * activity.getScale();
		float diagonal = Utils.getDisplayDiagonal(activity)/5f;
		if (diagonal> 1f)
	        scale *= (diagonal > 2.5f) ? 2.5f : diagonal;
	    mHeight = (int)((cardSize == CardSize.SMALL) ? 4*scale/5 : scale);
		mWidth = 0;
		updateImages();
	}

	private void updateImages() {
		// Defaults to the largest sheet when no smaller one is tall enough; e.g. a height of 32
		// selects the 36 row.
		int ResId = VALUE_RES[VALUE_RES.length - 1][1];
		for (int i = 0; i < VALUE_RES.length - 1; i++)
			if (mHeight <= VALUE_RES[i][0]) {
				ResId = VALUE_RES[i][1];
		        break;
			}
		Bitmap bitmap = Utils.loadBitmap(mActivity.getResources(), ResId);
		if (bitmap != null) {
			// The sheet is a grid of 13 rank columns by 3 colour rows.
			int h = bitmap.getHeight()/3;
			int w = bitmap.getWidth()/13;
			if (h == mHeight && (mWidth == 0 || mWidth > w)) {
				mValueImages = bitmap;
				mWidth = w;
			} else {
				// Rescales keeping the aspect ratio: a cell of width 24 at height 36 becomes 20
				// wide for a height of 30, unless an earlier, narrower width from setMaxWidth is
				// kept instead.
				int bw = mHeight*w/h;
				if (mWidth == 0 || bw < mWidth)
					mWidth = bw;
				mValueImages = Utils.createScaledBitmap(bitmap,13*mWidth,3*mHeight);
				bitmap.recycle();
			}
		}
	}

	@Override
	public void drawJoker(Canvas canvas, int x, int y, int maxWidth) {
		// A cached joker wider than the space now offered is dropped and rebuilt at the new width.
		if (mJokerImage != null && mJokerImage.getWidth() > maxWidth) {
			mJokerImage.recycle();
			mJokerImage = null;
		}
		
		if (mJokerImage == null) {
			Resources resources = mActivity.getResources();
			int ResId = JOKER_RES[JOKER_RES.length - 1];
			// Keeps the last of the smaller entries whose natural width reaches maxWidth, else the
			// largest entry; the result is then scaled to exactly maxWidth with its aspect ratio
			// kept.
			for (int i = 0; i < JOKER_RES.length - 1; i++) {
				int width = Utils.getBitmapWidth(resources, JOKER_RES[i]);
				if (maxWidth <= width) {
					ResId = JOKER_RES[i];
				}
			}
				 
			Bitmap bitmap = Utils.loadBitmap(resources, ResId);
			int w = bitmap.getWidth();
			if (w == maxWidth)
				mJokerImage = bitmap;
			else
				mJokerImage = Utils.createScaledBitmap(bitmap, maxWidth, maxWidth*bitmap.getHeight()/w);
		}
		
		canvas.drawBitmap(mJokerImage, x, y, paint);
	}

	@Override
	public void drawValue(Canvas canvas, int value, int color, int x, int y, int width) {
		if (mValueImages == null)
			return;
		// the image holds one row of values per colour
		switch (color) {
		case Card.BLACK_COLOR: src_rect.top = 0; break;
		case Card.RED_COLOR: src_rect.top = mHeight; break;
		default: src_rect.top = 2*mHeight; break;
		}
		// value runs 1 to 13, one column each; the cell's bottom edge sits on y, which is why
		// getBottom reports 0 and getTop the full height.
		src_rect.left = (value - 1)*mWidth;
		src_rect.bottom = src_rect.top + mHeight;
		src_rect.right = src_rect.left + mWidth;
		dst_rect.set(x, y - mHeight, mWidth + x, y); 
		canvas.drawBitmap(mValueImages, src_rect, dst_rect, paint);
	}

	@Override
	public int getBottom(int value) {
		return 0;
	}

	@Override
	public int getMaxHeight() {
		return mHeight;
	}

	@Override
	public int getMaxTop() {
		return mHeight;
	}

	@Override
	public int getMaxWidth() {
		return mWidth;
	}

	@Override
	public int getTop(int value) {
		return mHeight;
	}

	@Override
	public int getWidth(int value) {
		return mWidth;
	}

	@Override
	public void setMaxWidth(int width) {
        // Only ever narrows the cell, and reloads the sheet so the cropped cells match the new
        // width.
        if (mWidth == 0 || mWidth > width) {
            mWidth = width;
            updateImages();
        }
	}
}
