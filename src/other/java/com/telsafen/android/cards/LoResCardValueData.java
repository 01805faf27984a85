/*
 * Draws rank labels and the joker caption from fixed bitmaps chosen once at construction by card
 * size and a low-resolution flag. No scaling happens, so every size the interface reports comes
 * straight from the loaded sheet. The value sheet is a 13 by 3 grid, one column per rank and one
 * row per colour, and drawValue crops one cell from it.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.R;

class LoResCardValueData implements CardValueData {
	private final Paint paint = new Paint();
	private final Rect src_rect = new Rect();
    private final Rect dst_rect = new Rect();
	private Bitmap mText;
	private Bitmap mJokerText;
	private int mWidth;
	private int mHeight;
	
	LoResCardValueData(Context context, CardSize cardSize, boolean lowres) {
	    Resources resources = context.getResources();
		int ResId_text, ResId_joker;
		// Small cards at low resolution use the qvga small set; normal cards at low resolution
		// share the hvga small set with small cards otherwise; only normal cards otherwise use
		// hvga normal.
		if (cardSize == CardSize.SMALL) {
			if (lowres) {
				ResId_text = R.drawable.rus_value_qvga_small;
				ResId_joker = R.drawable.rus_joker_text_qvga_small;
			} else {
				ResId_text = R.drawable.rus_value_hvga_small;
				ResId_joker = R.drawable.rus_joker_text_hvga_small;
			}
		} else {
			if (lowres) {
				ResId_text = R.drawable.rus_value_hvga_small;
				ResId_joker = R.drawable.rus_joker_text_hvga_small;
			} else {
				ResId_text = R.drawable.rus_value_hvga_normal;
				ResId_joker = R.drawable.rus_joker_text_hvga_normal;
			}
		}
		mText = BitmapFactory.decodeResource(resources,ResId_text);
		mJokerText = BitmapFactory.decodeResource(resources,ResId_joker);
		// Cell size comes from the grid; e.g. a 260 by 60 sheet gives 20 by 20 cells.
		mWidth = mText.getWidth()/13;
		mHeight = mText.getHeight()/3;
	}

    @Override
    public void drawJoker(Canvas canvas, int x, int y, int maxWidth) {
		// Drawn at natural size; maxWidth is not applied.
		canvas.drawBitmap(mJokerText, x, y, paint);
    }
	
    @Override
	public void drawValue(Canvas canvas, int value, int color, int x, int y, int width) {
        // the image holds one row of values per colour
        switch (color) {
        case Card.BLACK_COLOR: src_rect.top = 0; break;
        case Card.RED_COLOR: src_rect.top = mHeight; break;
        default: src_rect.top = 2*mHeight; break;
        }
        src_rect.left = (value - 1)*mWidth;
        src_rect.bottom = src_rect.top + mHeight;
        src_rect.right = src_rect.left + mWidth;
        // The cell's bottom edge sits on y, matching getBottom of 0.
        dst_rect.set(x, y - mHeight, mWidth + x, y); 
        canvas.drawBitmap(mText, src_rect, dst_rect, paint);
    }
	
	@Override
	public int getWidth(int value) {
		return mWidth;
	}

	@Override
	public int getTop(int value) {
		return mHeight;
	}

	@Override
	public int getBottom(int value) {
		return 0;
	}

	@Override
	public int getMaxWidth() {
		return mWidth;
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
	public void setMaxWidth(int width) {}

}
