/*
 * Points a menu popup's callout at one toolbar button of the current play page. The callout side
 * comes from the toolbar-position setting for the current orientation.
 */
package com.telsafen.android.ui.popup

import android.graphics.Point

import com.telsafen.android.settings.EnumKey
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.PlayPage
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture

import java.util.HashMap

class ToolbarMenuPopup(
	activity: GameActivity,
	private val buttonNumber: Int,
	listener: Command.Listener,
	gestures: HashMap<SwipeGesture, Command>
) : MenuPopup(activity, listener, gestures) {
	private val pos = Point()

	override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
		super.resize(minWidth, maxWidth, maxHeight)

		// Without a play page on screen, this override leaves the anchor and callout unchanged.
		val page = activity.currentPage as? PlayPage ?: return
		page.toolbar
		val popupLayer = activity.popupLayer

		// The button centre comes back in pos, and subtracting the layer origin makes the anchor
		// layer-relative.
		page.getToolbarButtonCenter(buttonNumber, pos)

		anchorX = pos.x - popupLayer.left
		anchorY = pos.y - popupLayer.top

		// A layer narrower than it is tall counts as portrait.
		val menuPosition = activity.settings.get(
			if (popupLayer.width < popupLayer.height) EnumKey.PORTRAIT_TOOLBAR else EnumKey.LANDSCAPE_TOOLBAR
		)
		// Setting values 0 to 2 map to LEFT_CALLOUT, RIGHT_CALLOUT and TOP_CALLOUT, and any other
		// value gives BOTTOM_CALLOUT.
		preferredCallout =
			when (menuPosition) {
				0 -> LEFT_CALLOUT
				1 -> RIGHT_CALLOUT
				2 -> TOP_CALLOUT
				else -> BOTTOM_CALLOUT
			}
	}
}
