/*
 * Edits a theme element's size from 0 to 30 with a horizontal slider, drawn as a wedge bitmap that
 * rises left to right, with a pair of indicators marking the value and the value printed to one
 * decimal on the right. Dragging changes the size live, re-applying the theme and rebuilding the
 * popup layer each time. The theme manager stores the result only when the touch ends or is
 * cancelled.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.LaunchActivity;

import java.util.Locale;

public class SizePopup extends SliderPopup {
	private static final int MAX_VALUE = 30;
	
	private final Theme mElement;
	private boolean mCaptured = false;

	private Bitmap mSlider;
	private int mTextWidth;

	public SizePopup(LaunchActivity activity, Theme element) {
		super(activity, element.mAttr.TITLE_ID);
		mElement = element;
	}

	public void resize(int minWidth, int maxWidth, int maxHeight) {
		super.resize(minWidth, maxWidth, maxHeight);
		initTextPaint();
		// The label column is measured for the widest label, " 30.0", so shorter values can be
		// centred in it without the layout shifting.
		mTextWidth = (int) mTextPaint.measureText(" " + MAX_VALUE + ".0");
		// The slider height equals MAX_VALUE in scaled pixels, for example 30 at scale 1.
		mSliderHeight = (int) (MAX_VALUE * mScale);
		// One indicator width is added so that half an indicator can overhang on each end of the
		// wedge.
		mWidth = mSliderWidth + mTextWidth + mTopIndicator.getWidth();
		if (mWidth > maxWidth) {
			mWidth = maxWidth;
			mSliderWidth = maxWidth - mTextWidth - mTopIndicator.getWidth();
		}
		mHeight = mSliderHeight + mTopIndicator.getHeight() * 2;

		// resize can run more than once, so the previous bitmap is recycled before a new one is
		// made.
		if (mSlider != null)
			mSlider.recycle();

		mSlider = Utils.createBitmap(mSliderWidth, mSliderHeight);
		// If Utils.createBitmap returns null, the wedge is skipped here and in draw.
		if (mSlider != null) {
			Path path = new Path();
			// The triangle runs from bottom-left to top-right to bottom-right, so its height grows
			// with the value.
			path.moveTo(0, mSliderHeight - 1);
			path.lineTo(mSliderWidth - 1, 0);
			path.lineTo(mSliderWidth - 1, mSliderHeight - 1);
			path.close();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			Canvas canvas = new Canvas(mSlider);
			canvas.drawPath(path, paint);
		}
	}

	public void draw(Canvas canvas, int paddingLeft, int paddingTop) {
		initTextPaint();

		float value = mElement.getSize();
		String text = String.format(Locale.getDefault(), "%.1f", value);
		mTextPaint.getTextBounds(text, 0, text.length(), rect);
		int x = paddingLeft + mSliderWidth + (mTextWidth - rect.width()) / 2
				+ mTopIndicator.getWidth();
		int y = paddingTop + (mSliderHeight - rect.height()) / 2 - rect.top;

		canvas.drawText(text, x, y, mTextPaint);
		if (mSlider != null)
			canvas.drawBitmap(mSlider, paddingLeft
					+ mTopIndicator.getWidth() / 2, paddingTop
					+ mTopIndicator.getHeight(), mTextPaint);
		// The indicator follows the wedge's slope; a value of 15 on a 240 by 30 slider gives x
		// offset 120 and sits 15 pixels above the bottom.
		x = paddingLeft + (int) (mSliderWidth * value / MAX_VALUE);
		y = paddingTop + mSliderHeight - (int) (mSliderHeight * value / MAX_VALUE);
		mTopIndicator.draw(canvas, x, y);
		mBottomIndicator.draw(canvas, x, paddingTop + mSliderHeight
				+ mTopIndicator.getHeight());
	}

	public boolean touchDown(int x, int y) {
		mCaptured = true;
		touchMove(x, y);
		return true;
	}

	public void touchUp(int x, int y) {
		if (mCaptured) {
			touchMove(x, y);
			mActivity.mThemeManager.store();
			mCaptured = false;
		}
	}

	public void touchMove(int x, int y) {
		if (!mCaptured)
			return;

		// This shift undoes the half-indicator offset used when the wedge is drawn, so a touch
		// maps onto the bitmap.
		x -= mTopIndicator.getWidth() / 2;
		float value;
		if (x <= 0) {
			value = 0;
		} else if (x >= mSliderWidth)
			value = MAX_VALUE;
		else {
			// Integer arithmetic truncates to tenths: x = 100 on a 240 slider gives 30000 / 240 =
			// 125, which becomes 12.5.
			value = x * MAX_VALUE * 10 / mSliderWidth / 10f;
		}
		// The theme is re-applied only on a real change, because applying it and rebuilding the
		// layer is costly.
		if (value != mElement.getSize()) {
			mElement.setSize(value);
			mActivity.applyTheme();
			mActivity.mPopupLayer.rebuild();
		}
	}

	public void touchCancel() {
		if (mCaptured) {
			mActivity.mThemeManager.store();
			mCaptured = false;
		}
	}
}
