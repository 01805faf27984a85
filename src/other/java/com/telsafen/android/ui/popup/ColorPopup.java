/*
 * Lets the user edit a colour with four sliders for red, green, blue and alpha, plus a two-row
 * palette of sixteen saved colours. Every change goes through a ColorListener, which reads, sets
 * and persists the colour; for a theme element it updates the element and reapplies the activity's
 * theme. resize computes the slider and palette sizes that draw and the touch handlers rely on. On
 * cancel, a changed colour is moved to the front of the palette, which is saved as a
 * semicolon-separated string in the default shared preferences.
 */
package com.telsafen.android.ui.popup;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.LaunchActivity;

import java.util.Scanner;

public class ColorPopup extends SliderPopup {

	private final ColorListener mListener;
	private final int mStartColor;

	public ColorPopup(LaunchActivity activity, int title_id, ColorListener listener) {
		super(activity, title_id);
		mListener = listener;
		// Remembered so onCancel can tell whether the colour changed while the popup was open.
		mStartColor = listener.getColor();
		
		Bitmap image = Utils.loadBitmap(activity.getResources(), R.drawable.image_sample);
		// The repeating sample image is drawn behind colours that are not fully opaque, so their
		// transparency stays visible.
		mSubstrate = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String str = preferences.getString(USER_COLORS_KEY, null);
		if (str == null) {
			int colors[] = { 0xFF000000, 0xFF444444, 0xFF888888, 0xFFCCCCCC,
					0xFFFFFFFF, 0xFF33B5E5, 0xFF00FFFF, 0xFF800000,
					0xFFFF0000, 0xFF008000, 0xFF00FF00, 0xFF000080,
					0xFF0000FF, 0xFF808000, 0xFFFFFF00, 0xFFFF00FF };
			// With no saved palette, the built-in sixteen colours fill it.
			System.arraycopy(colors, 0, mUserColors, 0, mUserColors.length);
		} else {
			int n = 0;
			Scanner scanner = new Scanner(str);
			scanner.useDelimiter(";");
			// Each token is consumed before parsing, so a malformed entry is skipped and the next
			// one fills its slot; reading stops after sixteen values, and unfilled slots stay
			// zero.
			while (scanner.hasNext() && n < mUserColors.length) {
				try {
					mUserColors[n] = Integer.parseInt(scanner.next());
					n++;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		mSubstratePaint.setStyle(Paint.Style.FILL);
		mSubstratePaint.setShader(mSubstrate);

		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Theme.POPUP_SEPARATOR.getColor());
	}

	public ColorPopup(LaunchActivity activity, Theme element) {
		this(activity, element.mAttr.TITLE_ID,
				new ThemeColorListener(activity, element));
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		mSliderWidth = (int) (240f * mScale);
		mSliderHeight = (int) (48f * mScale);
		mPadding = (int) (4f * mScale);
		mSampleSize = (int) (40f * mScale);

		initTextPaint();
		mTextWidth = (int) mTextPaint.measureText(" 255 ");

		// The popup is as wide as the text column, slider, padding, sample and one indicator; if
		// that exceeds max_width, the slider alone absorbs the shortfall.
		mWidth = mSliderWidth + mTextWidth + mPadding * 2 + mSampleSize
				+ mTopIndicator.getWidth();
		if (mWidth > max_width) {
			mWidth = max_width;
			mSliderWidth = max_width
					- (mTextWidth + mPadding * 2 + mSampleSize + mTopIndicator
							.getWidth());
		} else if (mWidth < min_width)
			mWidth = min_width;

		// Sixteen colours over two rows make eight columns that fill mWidth less seven paddings; a
		// width of 300 with padding 4 gives (300 - 28) / 8 = 34.
		int column_count = mUserColors.length / COLORS_ROW_COUNT;
		mUserColorWidth = (mWidth - (column_count - 1) * mPadding)
				/ column_count;
		// Swatches are no taller than the sample size, and shrink further when four slider rows
		// plus two swatch rows would exceed max_height.
		mUserColorHeight = mSampleSize <= mUserColorWidth ? mSampleSize
				: mUserColorWidth;
		mHeight = mSliderHeight * 4 + (mUserColorHeight + mPadding)
				* COLORS_ROW_COUNT;

		if (mHeight > max_height) {
			mHeight = max_height;
			mUserColorHeight = (max_height - mSliderHeight * 4)
					/ COLORS_ROW_COUNT - mPadding;
		}
	}

	@Override
	public void draw(Canvas canvas, int left, int top) {
		// Components are in slider order from the top: red, green, blue, alpha. Each number is
		// centred in its row of the text column.
		int[] components = new int[4];
		final int color = mListener.getColor();
		components[0] = Color.red(color); // r
		components[1] = Color.green(color); // g
		components[2] = Color.blue(color); // b
		components[3] = Color.alpha(color); // a

		initTextPaint();

		int x, y;
		for (int i = 0; i < 4; i++) {
			String text = Integer.toString(components[i]);
			mTextPaint.getTextBounds(text, 0, text.length(), rect);
			x = left + (mTextWidth - rect.width()) / 2;
			y = top + mSliderHeight * i
					+ (mSliderHeight - rect.height()) / 2 - rect.top;
			canvas.drawText(text, x, y, mTextPaint);
		}

		final int slider_left = getSliderLeft(left);
		final int slider_right = slider_left + mSliderWidth;
		final int slider_height = mSliderHeight - mPadding * 2;

		y = top + mPadding;
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 3; i++) {
			rect.set(slider_left, y, slider_right, y + slider_height);

			mPaint.setShader(new LinearGradient(slider_left, y, slider_right,
					y, Color.BLACK, FULL_COLOR[i], Shader.TileMode.REPEAT));
			canvas.drawRect(rect, mPaint);
			canvas.drawRect(rect, mBorderPaint);

			y += mSliderHeight;
		}

		rect.set(slider_left, y, slider_right, y + slider_height);
		canvas.drawRect(rect, mSubstratePaint);
		// The alpha slider fades the current colour from transparent to opaque over the sample
		// image.
		mPaint.setShader(new LinearGradient(slider_left, y, slider_right, y,
				0x00FFFFFF & color, 0xFF000000 | color, Shader.TileMode.REPEAT));
		canvas.drawRect(rect, mPaint);
		canvas.drawRect(rect, mBorderPaint);
		mPaint.setShader(null);

		y = top + mPadding / 2;
		for (int i = 0; i < 4; i++) {
			// Indicators sit at value/255 of the slider width, centred on that point; with width
			// 240, a value of 128 lands 120 pixels in.
			x = slider_left - mTopIndicator.getWidth() / 2 + mSliderWidth
					* components[i] / 255;
			mTopIndicator.draw(canvas, x, y);
			mBottomIndicator.draw(canvas, x,
					y + mSliderHeight - mPadding - mTopIndicator.getHeight());
			y += mSliderHeight;
		}

		rect.set(mTopIndicator.getWidth() / 2 + slider_right + mPadding, mPadding
						+ top, mWidth + left - mPadding, mSliderHeight * 4 + top - mPadding);

		if (components[3] < 255)
			canvas.drawRect(rect, mSubstratePaint);
		mPaint.setColor(color);
		canvas.drawRect(rect, mPaint);
		canvas.drawRect(rect, mBorderPaint);

		int column_count = mUserColors.length / COLORS_ROW_COUNT;
		int index;
		y = mSliderHeight * 4 + top + mPadding;
		for (int row = 0; row < COLORS_ROW_COUNT; row++) {
			x = left;
			for (int column = 0; column < column_count; column++) {
				rect.set(x, y, mUserColorWidth + x, mUserColorHeight + y);
				index = row * column_count + column;
				int user_color = mUserColors[index];
				// Swatches whose alpha byte is below 0xFF get the sample image first, so their
				// transparency shows.
				if ((user_color & 0xFF000000) != 0xFF000000)
					canvas.drawRect(rect, mSubstratePaint);
				mPaint.setColor(user_color);
				canvas.drawRect(rect, mPaint);
				canvas.drawRect(rect, mBorderPaint);

				x += mUserColorWidth + mPadding;
			}
			y += mUserColorHeight + mPadding;
		}
	}

	private int getSliderLeft(int left) {
		return mTextWidth + left + mTopIndicator.getWidth() / 2;
	}

	@Override
	public boolean touchDown(int x, int y) {
		if (y >= 0 && y < mSliderHeight * 4) {
			// Rows 0 to 2 are swapped to sliders 2 to 0, so the slider index times eight is that
			// channel's bit shift: the red row becomes 2 (shift 16), and alpha stays 3 (shift 24).
			mCapturedSlider = y / mSliderHeight;
			if (mCapturedSlider < 3)
				mCapturedSlider = 2 - mCapturedSlider;
			touchMove(x, y);
		} else {
			// A touch below the sliders selects no slider and picks the palette cell under it, if
			// any; a different colour is set and stored at once.
			mCapturedSlider = -1;
			int column_count = mUserColors.length / COLORS_ROW_COUNT;
			y = (y - mSliderHeight * 4) / (mUserColorHeight + mPadding);
			int column = x / (mUserColorWidth + mPadding);
			int index;
			if (y >= 0 && y < COLORS_ROW_COUNT && column >= 0
					&& column < column_count) {
				index = y * column_count + column;
				int user_color = mUserColors[index];
				if (user_color != mListener.getColor()) {
					mListener.setColor(user_color);
					mListener.storeColor();
				}
			}
			mActivity.mPopupLayer.postInvalidate();
		}
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		// Slider changes are stored only on release, after applying the final position; touchMove
		// only sets the colour.
		touchMove(x, y);
		if (mCapturedSlider >= 0 && mCapturedSlider < 4)
			mListener.storeColor();
		mCapturedSlider = -1;
	}

	@Override
	public void touchMove(int x, int y) {
		if (mCapturedSlider >= 0 && mCapturedSlider < 4) {
			final int slider_left = getSliderLeft(0);
			final int old_color = mListener.getColor();
			int value;
			// Positions left of the slider give 0, and positions past its right end give 255; with
			// a 240-pixel slider, 120 pixels in gives 120 * 255 / 240 = 127.
			if (x < slider_left) {
				value = 0;
			} else {
				value = (x - slider_left) * 255 / mSliderWidth;
				if (value > 255)
					value = 255;
			}

			final int shift = mCapturedSlider * 8;
			// Clears only the captured channel's byte and puts the new value there; for blue
			// (shift 0) and value 0x40, 0xFF336699 becomes 0xFF336640.
			final int color = (~(255 << shift) & old_color) | (value << shift);
			if (color != old_color)
				mListener.setColor(color);
			mActivity.mPopupLayer.postInvalidate();
		}
	}

	@Override
	public void touchCancel() {
		mCapturedSlider = -1;
	}

	@Override
	public boolean onCancel() {
		final int color = mListener.getColor();
		if (mStartColor != color) {
			// Finds the colour in the palette, or uses the last slot when it is absent so the
			// oldest entry drops out. Shifting entries up to that slot moves the colour to the
			// front; with the colour at index 5, entries 0 to 4 move to 1 to 5.
			int index = 0;
			for (int user_color:mUserColors)
				if (user_color == color)
					break;
				else
					index++;

			if (index >= mUserColors.length)
				index = mUserColors.length - 1;

			for (int i = index; i > 0; i--)
				mUserColors[i] = mUserColors[i - 1];

			mUserColors[0] = color;

			// Each value gets a trailing semicolon, the delimiter the constructor reads back.
			StringBuilder builder = new StringBuilder();
			for (int user_color:mUserColors) {
				builder.append(user_color);
				builder.append(';');
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(USER_COLORS_KEY, builder.toString());
			editor.commit();
			return false;
		}
		
		return false;
	}

	

	/**
	 * Binds the popup to a theme element: setting a colour updates the element, redraws the popup
	 * layer and reapplies the theme, and storing saves through the theme manager.
	 */
	private static class ThemeColorListener implements ColorListener {
		private final Theme mElement;
		private final LaunchActivity mActivity;

		ThemeColorListener(LaunchActivity activity, Theme element) {
			mElement = element;
			mActivity = activity;
		}

		@Override
		public int getColor() {
			return mElement.getColor();
		}

		@Override
		public void setColor(int color) {
			mElement.setColor(color);
			mActivity.mPopupLayer.invalidate();
			mActivity.applyTheme();
		}

		@Override
		public void storeColor() {
			mActivity.mThemeManager.store();
		}
	}
	
	private static final String USER_COLORS_KEY = "USER_COLORS";

	private static final int FULL_COLOR[] = { Color.RED, Color.GREEN, Color.BLUE };

	private static final int COLORS_ROW_COUNT = 2;

	private final BitmapShader mSubstrate;
	/**
	 * Sixteen entries, laid out as two rows of eight.
	 */
	private int[] mUserColors = new int[16];

	private int mCapturedSlider = -1;
	private int mPadding;
	private int mSampleSize;
	private int mTextWidth;
	private int mUserColorWidth;
	private int mUserColorHeight;

	private final Paint mSubstratePaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mPaint = new Paint();
}
