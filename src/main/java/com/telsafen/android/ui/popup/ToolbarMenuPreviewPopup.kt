/*
 * Builds a titled game menu of start, restart and redeal items, with the first item current, and
 * anchors it at the toolbar's last button.
 */
package com.telsafen.android.ui.popup

import android.graphics.Point

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.Toolbar

class ToolbarMenuPreviewPopup(
	activity: GameActivity,
	private val toolbar: Toolbar,
	private val popupLayer: PopupLayer
) : MenuPopup(activity, null, null) {

	private val pos = Point()

	init {
		addItem(Command.START)
		addItem(Command.RESTART)
		addItem(Command.REDEAL, false)
		setTitle(R.string.game_menu_item)
		current = 0
	}

	override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
		super.resize(minWidth, maxWidth, maxHeight)

		// The button centre is toolbar-relative, so the toolbar offset is added.
		toolbar.getButtonCenter(toolbar.buttonCount - 1, pos)
		pos.x += toolbar.left
		pos.y += toolbar.top
		anchorX = pos.x
		anchorY = pos.y
		val callout = popupLayer.calloutSize - popupLayer.borderWidth.toInt()
		preferredCallout = BOTTOM_CALLOUT
		// The vertical anchor is the toolbar height up from the layer's bottom, moved down by the
		// callout size less the border width.
		anchorY = popupLayer.height - toolbar.height + callout
	}
}
