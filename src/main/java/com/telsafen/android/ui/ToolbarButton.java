/*
 * Holds one toolbar command's label, split into at most two lines, together with its icon and its
 * enabled state. The constructor loads the icon and splits the trimmed text. setEnabled reloads
 * the icon only when the state actually changes and returns whether it did.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.theme.Theme;

class ToolbarButton {
	public final Context context;
	final String line0, line1;
	final Command command;
	Drawable icon;
	/**
	 * Pixel widths of the two label lines, filled in by Toolbar.setToolbarButtons; line1Width
	 * stays 0 when there is no second line.
	 */
	int line0Width, line1Width;
	private boolean isEnabled = true;

	ToolbarButton(Context context, Command command) {
		this.context = context;
		this.command = command;
		updateIcon();

		String text = context.getString(command.getTextId()).trim();
		int spacePos = text.indexOf(' ');
		if (spacePos >= 0) {
			// Split the text at the space closest to its middle
			int middle = text.length() / 2;
			int nextSpacePos = text.indexOf(' ', spacePos + 1);
			while (nextSpacePos >= 0) {
				// For "Undo last move" (length 14, middle 7) the spaces sit at 4 and 9, at
				// distances 3 and 2, so the split is at 9, giving "Undo last" and "move". Ties
				// keep the earlier space.
				if (Math.abs(middle - nextSpacePos) < Math.abs(middle - spacePos))
					spacePos = nextSpacePos;
				nextSpacePos++;
				nextSpacePos = text.indexOf(' ', nextSpacePos);
			}

			line0 = text.substring(0, spacePos);
			line1 = text.substring(spacePos + 1);
		} else {
			line0 = text;
			line1 = null;
		}
	}

	boolean setEnabled(boolean isEnabled) {
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			updateIcon();
			return true;
		}
		return false;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	void updateIcon() {
		if (Theme.OLD_THEME.getBoolean())
			icon = command.getOldIcon(context, isEnabled);
		else
			icon = command.getIcon(context, isEnabled ? Theme.TOOLBAR_ICON_COLOR.getColor() :
					Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor());
	}
}
