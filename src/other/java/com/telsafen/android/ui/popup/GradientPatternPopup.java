/*
 * Shows one row of five gradient fill samples, each drawn with the current background's two
 * colours, and highlights the active gradient type. resize sets the cell geometry that both draw
 * and touchMove rely on, so it must run before either of them. Pressing or dragging over a sample
 * sets that gradient on the background, then refreshes the owning options page's pattern bitmap
 * and list and repaints the popup layer. Lifting the finger closes the popup.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.options.BackgroundPage;

public class GradientPatternPopup extends PopupContent {
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();
	private final Rect rect2 = new Rect();
	private final BackgroundPage mPage;	
	private boolean mTouchDown = false;
	
	private int mCellBorder, mCellSize;

	public GradientPatternPopup(BackgroundPage page) {
		super(page.mActivity, R.string.fill_pattern);
		mPage = page;
	}

	public void resize(int minWidth, int maxWidth, int maxHeight) {

		mCellBorder = (int) (4 * mScale);
		mCellSize = (int) (48 * mScale);
		// At scale 1 each cell is 48 + 2*4 = 56 pixels, so the row is 280 wide; with maxWidth 250
		// the cell shrinks to 250/5 - 8 = 42.
		mWidth = (mCellSize + mCellBorder * 2) * 5;
		if (mWidth > maxWidth) {
			mWidth = maxWidth;
			mCellSize = maxWidth / 5 - mCellBorder * 2;
		} else if (mWidth < minWidth) {
			mWidth = minWidth;
			mCellSize = minWidth / 5 - mCellBorder * 2;
		}
		mHeight = mCellSize + mCellBorder * 2;		
	}

	public void draw(Canvas canvas, int paddingLeft, int paddingTop) {
		Background background = mActivity.mBackground;
		int w = (mCellSize + mCellBorder * 2);
		int left = paddingLeft + mCellBorder;
		int top = paddingTop + mCellBorder;
		int current = background.getGradientType();
		int color1 = background.getColor1();
		int color2 = background.getColor2();
		for (int i = 0; i < 5; i++) {
			if (i == current) {
				paint.reset();
				paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
				paint.setStyle(Paint.Style.FILL);
				// The highlight fills the whole cell including its border margin, so the sample
				// drawn next sits inside a coloured frame.
				rect.set(left - mCellBorder, paddingTop,
						 left - mCellBorder + w, paddingTop + w);
				canvas.drawRect(rect, paint);
			}
			rect.set(left, top, left + mCellSize, top + mCellSize);
			Background.drawGradientSample(canvas, rect, color1, color2, i, paint, rect2);
			paint.reset();
			paint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawRect(rect, paint);			
			left += w;
		}
	}

	public boolean touchDown(int x, int y) {
		mTouchDown = true;
		touchMove(x, y);
		return true;
	}

	public void touchUp(int x, int y) {
		mTouchDown = false;
		touchMove(x, y);
		// Releasing always dismisses the popup.
		mActivity.mPopupLayer.hide(this, true);
	}

	public void touchMove(int x, int y) {
		if (!mTouchDown)
			return;

		// Cells have equal width, so dividing finds the column; for example x = 130 with 56-pixel
		// cells gives index 2.
		int index = x / (mCellSize + mCellBorder * 2);
		
		Background background = mActivity.mBackground;
		
		// Returning when the index is already current avoids rebuilding the pattern bitmap on
		// every move inside the same cell.
		if (index < 0 || index >= 5 || index == background.getGradientType())
			return;
		
		background.setGradient(index, background.getColor1(), background.getColor2());
		mPage.updatePatternBitmap();
		mPage.mList.invalidateViews();
		mActivity.mPopupLayer.invalidate();
	}

	public void touchCancel() {
		mTouchDown = false;
	}
}
