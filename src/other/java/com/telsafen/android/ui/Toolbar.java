/*
 * Draws a horizontal or vertical strip of command buttons and turns taps on them into commands for
 * a Command.Listener. setToolbarButtons takes several alternative button sets and measures their
 * labels, and setVerticalMode or setHorizontalMode picks which set to show for the available
 * length. onDraw splits the view evenly among that set's buttons. A touch passes an optional
 * enable check and then an optional swipe handler before it reaches the press tracking kept in
 * pushedButton and isPushed. In the old theme the background is two mirrored linear gradients
 * built in onSizeChanged; otherwise it is a flat color.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.HighlightDrawer;
import com.telsafen.android.theme.Theme;

import java.util.Vector;

public class Toolbar extends BaseView {
	private static final int MIN_ICON_SPACE = 2;

	public interface TouchEventEnabled {
		boolean isTouchEventEnabled();
	}

	private boolean isVertical, isPushed;
	/**
	 * One row per alternative set; only the row at buttonSetNumber is drawn and hit-tested. It
	 * starts as a single empty set, so the loops over it work before setToolbarButtons is called.
	 */
	private ToolbarButton[][] buttons = new ToolbarButton[1][0];
	private int buttonSetNumber = 0;
	/**
	 * Index of the button that received ACTION_DOWN, or -1; isPushed tells whether the finger is
	 * still over that button, so a press can be lost and regained while moving.
	 */
	private int pushedButton = -1;
	/**
	 * True when any button in any set has a second label line; every button then reserves space
	 * for two text lines.
	 */
	private boolean isTwoLineText = false;
	private boolean isPreviewMode = false;

	private Command.Listener commandListener;
	private TouchEventEnabled touchEventEnabled;
	private SwipeGestureHandler swipeGestureHandler = null;

	final Vector<Rect> exclusionRect = new Vector<>();

	/**
	 * The two halves of the old-theme background, null when the theme is flat or both colors are
	 * equal.
	 */
	private final LinearGradient[] gradient = new LinearGradient[2];
	private final Paint bkPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Rect rect = new Rect();
	private final HighlightDrawer highlightDrawer = new HighlightDrawer();

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// On Android 10 and newer the whole toolbar area is registered as a system gesture
		// exclusion zone, so edge swipes over it reach this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			rect.set(0, 0, right - left, bottom - top);
			exclusionRect.clear();
			exclusionRect.add(new Rect(rect));
			setSystemGestureExclusionRects(exclusionRect);
		}
	}

	public void setToolbarButtons(Command[][] commands) {
		Context context = getContext();

		buttons = new ToolbarButton[commands.length][];
		isPushed = false;
		pushedButton = -1;
		isTwoLineText = false;
		buttonSetNumber = 0;
		// The paint must be configured before measuring; the widths stored here are reused by
		// drawButton to center the labels and by getButtonMaxWidth.
		initTextPaint(textPaint);

		for (int i = 0; i < commands.length; i++) {
			int count = commands[i].length;
			ToolbarButton[] set = buttons[i] = new ToolbarButton[count];
			for (int k = 0; k < count; k++) {
				ToolbarButton button = set[k] = new ToolbarButton(context, commands[i][k]);
				button.line0Width = (int) textPaint.measureText(button.line0);
				if (button.line1 != null) {
					button.line1Width = (int) textPaint.measureText(button.line1);
					isTwoLineText = true;
				}
			}
		}

		// Re-chooses the set for the current size. While the size is still 0 no non-empty set
		// fits, so the set with the fewest buttons stays chosen.
		if (isVertical)
			setVerticalMode(getHeight());
		else
			setHorizontalMode(getWidth());
	}

	public void setSwipeGestureHandler(SwipeGestureHandler handler) {
		swipeGestureHandler = handler;
	}

	/**
	 * Buttons are matched by identity in every set. Returns true if any of them changed and leaves
	 * the redraw to the caller.
	 */
	public boolean setEnabled(Command command, boolean isEnabled) {
		if (buttons == null)
			return false;

		boolean update = false;
		for (var buttonRow : buttons) {
			for (var button : buttonRow) {
				if (button.command == command)
					update |= button.setEnabled(isEnabled);
			}
		}
		return update;
	}

	public void initTextPaint(Paint paint) {
		paint.reset();
		paint.setTextSize(Theme.TOOLBAR_TEXT_SIZE.getSize() * getScale());
		paint.setAntiAlias(true);
	}

	/**
	 * Each label width plus one ascent of padding (ascent is negative), or 1.75 times the icon
	 * width, whichever is larger. For example, a 48-pixel icon gives 84. An out-of-range set gives
	 * 0.
	 */
	public int getButtonMaxWidth(int set) {
		if ((buttons == null) || (set >= buttons.length))
			return 0;

		initTextPaint(textPaint);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int width = 0;
		for (ToolbarButton button : buttons[set]) {
			width = Math.max(width, (int) (button.line0Width - metrics.ascent));
			width = Math.max(width, (int) (button.line1Width - metrics.ascent));

			if (button.icon != null) {
				int iconWidth = button.icon.getIntrinsicWidth();
				width = Math.max(width, iconWidth * 7 / 4);
			}
		}

		return width;
	}

	/**
	 * Tallest icon, plus two gaps of max(leading, 2 * scale), plus one or two text lines. For
	 * example, an icon of 48, a gap of 4 and a line height of 24 with two-line text give 48 + 8 +
	 * 48 = 104.
	 */
	public int getButtonMaxHeight(int set) {
		if ((buttons == null) || (set >= buttons.length))
			return 0;

		int iconHeight = 0;
		for (ToolbarButton button : buttons[set]) {
			if (button.icon != null)
				iconHeight = Math.max(iconHeight, button.icon.getIntrinsicHeight());
		}

		initTextPaint(textPaint);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		float textHeight = Math.max(metrics.leading, 2 * getScale()) * 2;
		if (isTwoLineText)
			textHeight += 2 * (metrics.descent - metrics.ascent);
		else
			textHeight += (metrics.descent - metrics.ascent);

		return iconHeight + (int) textHeight;
	}

	public int getVerticalWidth() {
		return getButtonMaxWidth(buttonSetNumber);
	}

	public int getHorizontalHeight() {
		return getButtonMaxHeight(buttonSetNumber);
	}

	/**
	 * Only flips the flag and rebuilds the gradients; unlike setVerticalMode, it does not choose a
	 * new button set.
	 */
	public void setVertical(boolean isVertical) {
		this.isVertical = isVertical;
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * With at most one set, set 0 is shown. Otherwise the set with the most buttons whose button
	 * height times button count fits is shown, and the set with the fewest buttons is the
	 * fallback.
	 */
	public void setVerticalMode(int height) {
		isVertical = true;
		buttonSetNumber = 0;
		if (buttons == null) return;

		int count = buttons.length;
		if (count <= 1)
			return;

		int maxButtons = buttons[0].length, btnHeight = 0;
		// The minimal button size is taken from the first available icon
		search:
		for (ToolbarButton[] set : buttons) {
			for (ToolbarButton button : set) {
				// The icon is refreshed first so that its size matches the current theme.
				button.updateIcon();
				if (button.icon != null) {
					btnHeight = 2 * button.icon.getIntrinsicHeight();
					break search;
				}
			}
		}

		// Starts from the smallest set (the first one on ties). The fit test below only accepts
		// sets larger than this one, so this set remains when nothing fits.
		for (int i = 1; i < count; i++) {
			ToolbarButton[] set = buttons[i];
			if (set.length < maxButtons) {
				maxButtons = set.length;
				buttonSetNumber = i;
			}
		}

		// Choose the largest set that still fits into the available height
		for (int i = 0; i < count; i++) {
			// Each button needs at least twice the first icon's height. For example, with a height
			// of 400 and buttons of 80, a set of 5 fits (400) and a set of 6 (480) does not.
			int h = Math.max(btnHeight, getButtonMaxHeight(i));
			var set = buttons[i];
			if ((h * set.length <= height) && (set.length > maxButtons)) {
				maxButtons = set.length;
				buttonSetNumber = i;
			}
		}
	}

	/**
	 * Same selection as setVerticalMode, but it compares each set's button width times count
	 * against the given width.
	 */
	public void setHorizontalMode(int width) {
		isVertical = false;
		buttonSetNumber = 0;
		if (buttons == null)
			return;

		int count = buttons.length;
		if (count <= 1)
			return;

		int maxButtons = buttons[0].length, btnWidth = 0;
		// The minimal button size is taken from the first available icon
		search:
		for (ToolbarButton[] set : buttons) {
			for (ToolbarButton button : set) {
				button.updateIcon();
				if (button.icon != null) {
					btnWidth = 2 * button.icon.getIntrinsicWidth();
					break search;
				}
			}
		}

		for (int i = 1; i < count; i++) {
			ToolbarButton[] set = buttons[i];
			if (set.length < maxButtons) {
				maxButtons = set.length;
				buttonSetNumber = i;
			}
		}

		// Choose the largest set that still fits into the available width
		for (int i = 0; i < count; i++) {
			int w = Math.max(btnWidth, getButtonMaxWidth(i));
			ToolbarButton[] set = buttons[i];
			if ((w * set.length <= width) && (set.length > maxButtons)) {
				maxButtons = set.length;
				buttonSetNumber = i;
			}
		}
	}

	/**
	 * Width or height is zeroed so each gradient runs along one axis only. The first gradient runs
	 * from 0 to the midpoint and the second from the midpoint to the far edge, with four colors
	 * from Utils.getGradientColors.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		gradient[0] = gradient[1] = null;

		if (Theme.OLD_THEME.getBoolean()) {
			int first = Theme.TOOLBAR_FIRST_COLOR.getColor(),
					second = Theme.TOOLBAR_SECOND_COLOR.getColor();

			if (first != second) {
				int x = 0, y = 0;
				if (isVertical) {
					// In vertical mode the two colors are swapped when the view sits at its
					// parent's left edge.
					if (getLeft() == 0) {
						x = first;
						first = second;
						second = x;
					}
					height = 0;
					x = width / 2;
				} else {
					width = 0;
					y = height / 2;
				}

				int[] colors = Utils.getGradientColors(first, second);
				gradient[0] = new LinearGradient(0, 0, x, y,
						colors[0], colors[1], Shader.TileMode.MIRROR);
				gradient[1] = new LinearGradient(x, y, width, height,
						colors[2], colors[3], Shader.TileMode.MIRROR);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		bkPaint.reset();
		bkPaint.setStyle(Paint.Style.FILL);

		if (!Theme.OLD_THEME.getBoolean()) {
			bkPaint.setColor(Theme.TOOLBAR_COLOR.getColor());
			rect.set(0, 0, w, h);
		} else {
			// The gradients are built on demand when both are missing although the two colors
			// differ.
			if ((gradient[0] == null) && (gradient[1] == null) &&
					(Theme.TOOLBAR_FIRST_COLOR.getColor() != Theme.TOOLBAR_SECOND_COLOR.getColor()))
				onSizeChanged(w, h, w, h);

			if ((gradient[0] == null) || (gradient[1] == null)) {
				bkPaint.setColor(Theme.TOOLBAR_FIRST_COLOR.getColor());
				rect.set(0, 0, w, h);
			} else {
				bkPaint.setShader(gradient[0]);
				// Each half gets its own gradient; the second half's rect is filled by the shared
				// drawRect below.
				if (isVertical) {
					rect.set(0, 0, w / 2, h);
					canvas.drawRect(rect, bkPaint);
					rect.set(w / 2, 0, w, h);
				} else {
					rect.set(0, 0, w, h / 2);
					canvas.drawRect(rect, bkPaint);
					rect.set(0, h / 2, w, h);
				}
				bkPaint.setShader(gradient[1]);
			}
		}

		canvas.drawRect(rect, bkPaint);

		ToolbarButton[] set = getButtons();
		if ((set != null) && (set.length > 0)) {
			initTextPaint(textPaint);
			int dx = 0, dy = 0;
			// The loop variable is overwritten with the size of one slot. For example, a width of
			// 500 with 6 buttons gives 83 pixels each and leaves a 2-pixel remainder empty.
			if (isVertical)
				dy = h /= set.length;
			else
				dx = w /= set.length;
			int x = 0, y = 0;
			int num = 0;
			for (var button : set) {
				rect.set(x, y, x + w, y + h);
				drawButton(canvas, button, rect, isPushed && (pushedButton == num));
				x += dx;
				y += dy;
				num++;
			}
		}
	}

	private ToolbarButton[] getButtons() {
		return ((buttons == null) || (buttonSetNumber >= buttons.length)) ?
				null : buttons[buttonSetNumber];
	}

	private void drawButton(Canvas canvas, ToolbarButton button, Rect bounds, boolean pushed) {
		int color;
		if (pushed) {
			highlightDrawer.draw(canvas, bounds, getScale());
			color = Theme.HIGHLIGHT_TEXT_COLOR.getColor();
		} else
			color = button.isEnabled() ?
					Theme.TOOLBAR_TEXT_COLOR.getColor() :
					Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor();

		int iconHeight = 0;
		Drawable icon = button.icon;
		if (icon != null)
			iconHeight = icon.getIntrinsicHeight();

		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int space = (int) (Math.max(metrics.leading, 2 * getScale()));
		int top = bounds.top, textHeight = (int) (isTwoLineText ? 2 * (metrics.descent - metrics.ascent) :
				metrics.descent - metrics.ascent);
		// Vertically, the block of icon, gap and text is centered in the cell; horizontally, it
		// starts one gap below the top.
		if (isVertical) {
			int totalHeight = iconHeight + space + textHeight;
			top += (bounds.height() - totalHeight) / 2;
		} else {
			top += space;
		}

		if (icon != null)
			Utils.drawIcon(canvas, icon, bounds.left + (bounds.width() - icon.getIntrinsicWidth()) / 2, top);

		// Subtracting the negative ascent moves from the top of the text to its baseline.
		top += iconHeight + space - (int) metrics.ascent;
		textPaint.setColor(color);

		if (isTwoLineText) {
			// A one-line label in a two-line toolbar is moved down half a line so it sits centered
			// in the two-line space.
			if (button.line1 == null)
				top += (int) (metrics.descent - metrics.ascent) / 2;

			canvas.drawText(button.line0, bounds.left + (bounds.width() - button.line0Width) / 2, top, textPaint);

			if (button.line1 != null) {
				top += (int) (metrics.descent - metrics.ascent);
				canvas.drawText(button.line1, bounds.left + (bounds.width() - button.line1Width) / 2, top, textPaint);
			}
		} else
			canvas.drawText(button.line0, bounds.left + (bounds.width() - button.line0Width) / 2, top, textPaint);
	}

	private int getButtonNumber(int x, int y) {
		ToolbarButton[] set = getButtons();
		if (set == null || set.length <= 0)
			return -1;

		int width = getWidth(), height = getHeight();
		if ((x < 0) || (x >= width) || (y < 0) || (y >= height))
			return -1;

		int index;
		// Uses the same equal slices as onDraw. With a width of 500 and 6 buttons, x = 498 gives
		// 498 / 83 = 6, which the check below turns into -1.
		if (isVertical)
			index = y / (height / set.length);
		else
			index = x / (width / set.length);

		if (index >= set.length) return -1;

		return index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is consumed without any effect when touches are disabled, when no set is
		// shown, or in preview mode.
		if ((touchEventEnabled != null) && !touchEventEnabled.isTouchEventEnabled())
			return true;

		ToolbarButton[] set = getButtons();
		if (set == null || isPreviewMode)
			return true;

		// A swipe recognized by the handler cancels any press, so the button where the swipe began
		// is not triggered.
		if ((swipeGestureHandler != null) && swipeGestureHandler.onTouchEvent(event)) {
			pushedButton = -1;
			if (isPushed) {
				isPushed = false;
				invalidate();
			}
			return true;
		}

		int buttonNum = getButtonNumber((int) event.getX(), (int) event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only enabled buttons can be pressed; a disabled button leaves pushedButton at
				// -1, so later moves and the release do nothing.
				if ((buttonNum >= 0) && set[buttonNum].isEnabled()) {
					pushedButton = buttonNum;
					isPushed = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving off the pressed button removes its highlight and moving back restores it;
				// no other button is ever taken over.
				if (pushedButton >= 0) {
					int number = getButtonNumber((int) event.getX(), (int) event.getY());
					if (isPushed) {
						if (number != pushedButton) {
							isPushed = false;
							invalidate();
						}
					} else if (number == pushedButton) {
						isPushed = true;
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				buttonNum = getButtonNumber((int) event.getX(), (int) event.getY());
				// The command fires only when the finger is lifted over the same button on which
				// it went down.
				if ((buttonNum == pushedButton) && (buttonNum >= 0)) {
					if (commandListener != null)
						commandListener.doCommand(set[buttonNum].command, null);
				}
				pushedButton = -1;
				isPushed = false;
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				pushedButton = -1;
				if (isPushed) {
					isPushed = false;
					invalidate();
				}
				break;
		}
		return true;
	}

	public void setCommandListener(Command.Listener listener) {
		commandListener = listener;
	}

	public void setTouchEventEnabled(TouchEventEnabled listener) {
		touchEventEnabled = listener;
	}

	/**
	 * Writes the center of slot num, computed from the same equal slices as onDraw; center is left
	 * untouched when no set is shown.
	 */
	public void getButtonCenter(int num, Point center) {
		ToolbarButton[] set = getButtons();
		if (set == null) return;

		if (isVertical) {
			int h = getHeight() / set.length;
			center.x = getWidth() / 2;
			center.y = h * num + h / 2;
		} else {
			int w = getWidth() / set.length;
			center.x = w * num + w / 2;
			center.y = getHeight() / 2;
		}
	}

	public int getButtonCount() {
		ToolbarButton[] set = getButtons();
		return set == null ? 0 : set.length;
	}

	public static boolean isTransparent() {
		int first = Theme.TOOLBAR_FIRST_COLOR.getColor(),
				second = Theme.TOOLBAR_SECOND_COLOR.getColor();

		// The unsigned shift yields the alpha byte as 0..255, so any color that is not fully
		// opaque makes this true.
		return (first >>> 24 != 0xFF) || (second >>> 24 != 0xFF);
	}

	public void setPreviewMode(boolean isPreview) {
		isPreviewMode = isPreview;
	}

	/**
	 * Reloads every icon for the new theme colors, then rebuilds the gradients and redraws. The
	 * shown set is not chosen again here.
	 */
	public void onThemeChanged() {
		for (var buttonSet : buttons) {
			for (var button : buttonSet)
				button.updateIcon();
		}

		var w = getWidth();
		var h = getHeight();
		onSizeChanged(w, h, w, h);
		invalidate();
	}
}
