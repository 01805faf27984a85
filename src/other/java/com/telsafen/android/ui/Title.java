/*
 * A toolbar title strip that paints its background, then an optional timer and extra-info text,
 * then a title cut short with an ellipsis to fit the width that is left. The background is a flat
 * toolbar color, or under the old theme two vertical gradients, one per half of the height, built
 * by onSizeChanged and cached in gradient. setTimer stores the values and requests a redraw, while
 * onThemeChanged rebuilds the gradients for the current size. In compact mode only the timer is
 * drawn, centered and shrunk until it fits. For right-to-left locales the title and the timer swap
 * sides.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.Settings;
import com.telsafen.android.theme.Theme;

public class Title extends BaseView {
	public static final int PADDING = 8;
	public static final int NO_TIMER = -1;

	private final Settings settings;
	private String title = "";
	private int timer = NO_TIMER;
	private String addInfo = null;
	private boolean isCompact = false;
	private final Rect rect = new Rect();
	private final Paint bkPaint = new Paint();
	private final Paint paint = new Paint();
	private final StringBuilder stringBuilder = new StringBuilder();
	private final Shader[] gradient = new Shader[2];
	
	public Title(Context context) {
		super(context);
		settings = initSettings(context);
	}

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
		settings = initSettings(context);
	}

	public Title(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		settings = initSettings(context);
	}
	
	/**
	 * Shares the hosting GameActivity's settings object when there is one; any other context gets
	 * its own Settings instance.
	 */
	private Settings initSettings(Context context) {
		if (context instanceof GameActivity)
			return ((GameActivity)context).mSettings;
		
		return new Settings(context);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitle(int id) {
		setTitle(getContext().getString(id));
	}

	/**
	 * Blank or whitespace-only info is stored as null so drawing treats it as absent. A negative
	 * seconds value such as NO_TIMER hides the timer.
	 */
	public void setTimer(int seconds, String addInfo) {
		if (addInfo != null) {
			addInfo = addInfo.trim();
			if (addInfo.length() == 0)
				addInfo = null;
		}
		this.addInfo = addInfo;
		timer = seconds;
		postInvalidate();
	}

	public void setCompact(boolean compact) {
		isCompact = compact;
	}

	private float getTextSize() {
		return getScale() * 18f;
	}

	/**
	 * The reset clears any shader or size left over from an earlier draw. The size is returned so
	 * compact mode can shrink it step by step.
	 */
	private float initTextPaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Theme.TOOLBAR_TEXT_COLOR.getColor());
		float textSize = getTextSize();
		paint.setTextSize(textSize);
		return textSize;
	}

	/**
	 * One line of text, measured from the font's top to its bottom.
	 */
	public int getMinHeight() {
		initTextPaint();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.bottom - fm.top;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cleared first so that a new theme or equal colors falls back to a flat fill.
		gradient[0] = gradient[1] = null;
		
		if (Theme.OLD_THEME.getBoolean()) {
			int color1 = Theme.TOOLBAR_FIRST_COLOR.getColor();
			int color2 = Theme.TOOLBAR_SECOND_COLOR.getColor();		
			if (color1 != color2) {
				int colors[] = Utils.getGradientColors(color1, color2);
				// The first color pair shades the top half and the second pair shades the bottom
				// half.
				gradient[0] = new LinearGradient(0, 0, 0, h / 2, colors[0], colors[1], Shader.TileMode.MIRROR);
				gradient[1] = new LinearGradient(0, h / 2, 0, h, colors[2], colors[3], Shader.TileMode.MIRROR);		
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth(), h = getHeight();
		int padding = (int)(Utils.getScale(getContext()) * PADDING);
		
		rect.set(0, 0, w, h);
		
		bkPaint.reset();
		bkPaint.setStyle(Paint.Style.FILL);

		if (!Theme.OLD_THEME.getBoolean()) {
			bkPaint.setColor(Theme.TOOLBAR_COLOR.getColor());
		} else {
			// Builds the gradients on demand, for example when the theme changed after the last
			// size change.
			if ((gradient[0] == null) && (gradient[1] == null) && (Theme.TOOLBAR_FIRST_COLOR.getColor() != Theme.TOOLBAR_SECOND_COLOR.getColor()))
				onSizeChanged(w, h, w, h);

			if ((gradient[0] != null) && (gradient[1] != null)) {
				bkPaint.setShader(gradient[0]);
				// The top half is painted here; the bottom half is painted by the shared drawRect
				// below, using the second shader.
				rect.set(0, 0, w, h / 2);
				canvas.drawRect(rect, bkPaint);
				rect.set(0, h / 2, w, h);
				bkPaint.setShader(gradient[1]);
			} else {
				bkPaint.setColor(Theme.TOOLBAR_FIRST_COLOR.getColor());
			}
		}

		canvas.drawRect(rect, bkPaint);

		if (isCompact) {
			onDrawCompact(canvas,w, h);
			return;
		}
		
		initTextPaint();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		
		String title = this.title;
		final String addInfo = this.addInfo;
		paint.getTextBounds(title, 0, title.length(), rect);
		// Using at least the font ascent keeps the baseline steady whatever glyphs the title
		// holds.
		if (rect.top > fm.ascent)
			rect.top = fm.ascent;

		// Baseline that centers the text: with h=48, top=-17 and height 22, the result is
		// (48-22)/2+17 = 30.
		final int centerY = (h - rect.height()) / 2 - rect.top;
		final boolean isRTL = Utils.isRTL(getContext());

		int timerWidth = 0;
		if ((timer >= 0) && !settings.isHideTimer()) {
			String timeStr = Utils.secondsToString(timer);
			timerWidth = (int)paint.measureText(timeStr);
			canvas.drawText(timeStr, isRTL ? padding : w - timerWidth - padding, centerY, paint);

			if (addInfo != null) {
				// reserve the width of the widest time string so the extra info doesn't move
				int secs = 0;
				if (timer >= 3600)
					secs = 4 * 3600;
				secs += 44 * 60;
			 	timeStr =  Utils.secondsToString(secs + 44);
				timerWidth = (int)paint.measureText(timeStr);
			}
			timerWidth += padding;
		}
		
		if (addInfo != null) {
			int width = (int)paint.measureText(addInfo);
			int startX;
			if (isRTL) {
				startX = padding + timerWidth;
			} else {
				startX = w - timerWidth - padding - width;
			}
			canvas.drawText(addInfo, startX, centerY, paint);
			timerWidth += width + padding;
		}
		
		// The width left for the title after both paddings and everything drawn on the timer side.
		int maxWidth = w - 2 * padding - timerWidth;
		
		if (rect.width() > maxWidth) {
			maxWidth -= (int)paint.measureText("…");

			// Starts one character short and drops one more each pass until the prefix plus the
			// ellipsis fits. If nothing fits, only the ellipsis is drawn.
			int endIndex = title.length() - 1;
			while (endIndex > 0) {
				int width = (int)paint.measureText(title, 0, endIndex);
				if (width < maxWidth)
					break;
				endIndex--;
			}
			
			if (endIndex > 0) {
				stringBuilder.setLength(0);
				stringBuilder.append(title.substring(0, endIndex)).append("…");
				title = stringBuilder.toString();
			} else
				title = "…";
		}

		// In right-to-left layouts the title is right-aligned against the padding.
		canvas.drawText(title, isRTL ? w - padding - (int)paint.measureText(title) : padding, centerY, paint);
	}

	private void onDrawCompact(Canvas canvas, int width, int height) {
		if ((timer < 0) || settings.isHideTimer())
			return;
		
		// The int cast drops the fraction, so the loop below shrinks the size in whole steps,
		// keeping a 2-pixel margin and stopping at a size of 1.
		float textSize = (int)initTextPaint();
		String timeStr = Utils.secondsToString(timer);
		int textWidth = (int)paint.measureText(timeStr);
		
		while ((textSize > 1f) && (textWidth > width - 2)) {
			textSize--;
			paint.setTextSize(textSize);
			textWidth = (int)paint.measureText(timeStr);
		}
		
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();

		paint.getTextBounds(timeStr, 0, timeStr.length(), rect);
		if (rect.top > fm.ascent)
			rect.top = fm.ascent;

		final int centerY = (height - rect.height()) / 2 - rect.top;

		canvas.drawText(timeStr, (width - textWidth) / 2, centerY, paint);
	}
	
	/**
	 * Rebuilds the cached gradients at the current size before redrawing.
	 */
	public void onThemeChanged() {
		final int width = getWidth();
		final int height = getHeight();
		onSizeChanged(width, height, width, height);
		invalidate();
	}
}
