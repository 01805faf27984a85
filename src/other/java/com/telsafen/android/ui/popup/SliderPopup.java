/*
 * Base for slider popups. It builds two indicator markers, one flagged as top and one not, at 16
 * scaled pixels with a line width taken from Utils.getScale, and it keeps a shared text paint and
 * rect. Subclasses call super.resize to get the default slider width and then set the height and
 * popup size themselves.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.LaunchActivity;

public abstract class SliderPopup extends PopupContent {
	protected int mSliderWidth; //ширина и высота слайдера
	protected int mSliderHeight; 
	
	protected final Indicator mTopIndicator = new Indicator();
	protected final Indicator mBottomIndicator = new Indicator();
	
	protected final Paint mTextPaint = new Paint();
	protected final Rect rect = new Rect();
	
	public SliderPopup(LaunchActivity activity, int titleID) {
		super(activity, titleID);

		int w = (int) (16 * mScale);		
		float line = 1 * Utils.getScale(mActivity);
		
		mTopIndicator.update(w, w, line, true);
		mBottomIndicator.update(w, w, line, false);		
	}

	/**
	 * Resetting first clears anything set earlier before the 18-scaled-pixel size and popup text
	 * colour are applied; subclasses call it before measuring or drawing text.
	 */
	protected void initTextPaint() {
		mTextPaint.reset();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(18 * mScale);
		mTextPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}
	
	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		// This is 240 scaled pixels; subclasses may narrow it afterwards to fit maxWidth.
		mSliderWidth = (int) (240 * mScale);
	}
}
