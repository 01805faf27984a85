package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.Theme;

/**
 * Holds one command's label, split into at most two lines. Toolbar fills in the measured widths.
 */
class ToolbarButton {
	public final Context context;
	final String line0, line1;
	final Command command;
	Drawable icon;
	int line0Width, line1Width;
	private boolean isEnabled = true;

	ToolbarButton(Context context, Command command) {
		this.context = context;
		this.command = command;
		updateIcon();

		String text0, text1 = null;
		String text = context.getString(command.getTextId()).trim();
		int startNum = text.indexOf(' ');
		if (startNum >= 0) {
			// Split the text at the space closest to its middle
			int middle = text.length() / 2;
			int nextNum = text.indexOf(' ', startNum + 1);
			while (nextNum >= 0) {
				// Strict < keeps the earlier space on a tie. For "New Game Now" (middle 6, spaces
				// at 3 and 8), it splits at 8 into "New Game" / "Now".
				if (Math.abs(middle - nextNum) < Math.abs(middle - startNum))
					startNum = nextNum;
				nextNum++;
				nextNum = text.indexOf(' ', nextNum);
			}

			text0 = text.substring(0, startNum);
			text1 = text.substring(startNum + 1);
		} else {
			text0 = text;
			text1 = null;
		}

		line0 = text0;
		line1 = text1;
	}

	boolean setEnabled(boolean isEnabled) {
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			// The icon depends on the enabled state, so it is rebuilt here.
			updateIcon();
			return true;
		}
		return false;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	void updateIcon() {
		// The old theme uses fixed icons. Otherwise icons are tinted with theme colors.
		if (Theme.OLD_THEME.getBoolean())
			icon = command.getOldIcon(context, isEnabled);
		else
			icon = command.getIcon(context, isEnabled ? Theme.TOOLBAR_ICON_COLOR.getColor() :
					Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor());
	}
}
