/*
 * Lays out the game screen's children by hand: background, title, toolbar, an optional statistics
 * view and the game area. It first fixes a screen rectangle, which is the activity's safe
 * rectangle when one exists and the whole view otherwise. It then carves the toolbar off one edge,
 * as chosen by the orientation's setting, places the title either full width or compact beside the
 * toolbar, and gives the rest to the game area. The background is laid out exactly once: over the
 * whole view, over the screen rectangle, or over the final game rectangle.
 */
package com.telsafen.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.GameView

class GameViewGroup : ViewGroup {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	override fun onLayout(changed: Boolean, l:Int, t:Int, r:Int, b:Int) {
		// If a required child is absent or the context is not a GameActivity, nothing is laid out
		// at all.
		val background = findViewById<BackgroundView>(R.id.BackgroundView) ?: return
		val title = findViewById<Title>(R.id.GameTitle) ?: return
		val toolbar = findViewById<Toolbar>(R.id.GameToolbar) ?: return
		val activity = context as? GameActivity ?: return

		val settings = activity.getSettings()
		val width = r - l
		val height = b - t
		// A square view counts as landscape, because equal width and height make this false.
		val isPortrait = width < height
		val backgroundFull:Boolean
		var backgroundPlaced = false
		val screenWidth:Int
		val screenHeight:Int

		// Child coordinates are relative to this view, so the safe rectangle's left and top become
		// the offset of every other child.
		val safeRect = activity.getSafeRect()
		var screenLeft = 0
		var screenTop = 0
		if (safeRect != null) {
			backgroundFull = settings.get(Flag.FULLSCREEN_BACKGROUND)
			if (backgroundFull) {
				background.layout(0, 0, width, height)
				backgroundPlaced = true
			}
			screenLeft = safeRect.left
			screenTop = safeRect.top
			screenWidth = safeRect.width()
			screenHeight = safeRect.height()
		} else {
			backgroundFull = false
			screenWidth = width
			screenHeight = height
		}

		val screenRight = screenLeft + screenWidth
		val screenBottom = screenTop + screenHeight

		val statistics = findViewById<StatisticsView>(R.id.GameViewStatistics)
		statistics?.layout(screenLeft, screenTop, screenRight, screenBottom)

		// A transparent toolbar needs the background under the toolbar and title too, so here it
		// spans the whole screen rectangle.
		if (!backgroundPlaced && Toolbar.isTransparent()) {
			background.layout(screenLeft, screenTop, screenRight, screenBottom)
			backgroundPlaced = true
		}

		// titleInLandscape means a compact title that shares the toolbar's space. showTitle is
		// false only when that compact title applies and HIDE_TIMER is set as well.
		val titleInLandscape =  !isPortrait && settings.get(Flag.HIDE_TITLE_IN_LANDSCAPE)
		val showTitle = !titleInLandscape || !settings.get(Flag.HIDE_TIMER)
		var titleHeight = title.minHeight

		var gameLeft = screenLeft
		var gameTop = screenTop
		var gameRight = screenRight
		var gameBottom = screenBottom

		// Title area: by default on top over the whole width
		var titleLeft = screenLeft
		var titleTop = screenTop
		var titleWidth = screenWidth

		// Values outside the four constants match no branch, so the toolbar is not laid out and
		// keeps the whole screen width for the title.
		val toolbarPosition = settings.get(if (isPortrait) EnumKey.PORTRAIT_TOOLBAR else EnumKey.LANDSCAPE_TOOLBAR)
		when (toolbarPosition) {
			LEFT_TOOLBAR,
			RIGHT_TOOLBAR -> {
				// A compact title is placed above the toolbar
				val toolbarTop = if (titleInLandscape && showTitle) screenTop + titleHeight else screenTop
				// A full-view background lets a side toolbar reach the view's bottom edge, below
				// the safe rectangle.
				val toolbarBottom = if (backgroundFull) height else screenBottom
				// The vertical width is read only after the available height has been handed to
				// the toolbar.
				toolbar.setVerticalMode(toolbarBottom - toolbarTop)
				val toolbarWidth = toolbar.getVerticalWidth()

				if (toolbarPosition == LEFT_TOOLBAR) {
					val right = screenLeft + toolbarWidth
					toolbar.layout(screenLeft, toolbarTop, right, toolbarBottom)
					gameLeft = right
					// A full-width title starts right of a left toolbar, while a compact title
					// stays at screenLeft, above the toolbar.
					if (!titleInLandscape)
						titleLeft = right
				} else {
					val left = screenRight - toolbarWidth
					toolbar.layout(left, toolbarTop, screenRight, toolbarBottom)
					gameRight = left
					if (titleInLandscape)
						titleLeft = left
				}
				// Either the compact title matches the toolbar's width, or the full title spans
				// what remains: a 1080 wide screen with a 120 wide toolbar gives 960.
				titleWidth = if (titleInLandscape) toolbarWidth else screenWidth - toolbarWidth
			}
			TOP_TOOLBAR,
			BOTTOM_TOOLBAR -> {
				// A compact title is placed to the right of the toolbar
				var toolbarRight = screenRight
				// The compact title takes its minimum width at the right end, and the horizontal
				// toolbar is shortened by that much.
				if (titleInLandscape && showTitle) {
					titleWidth = title.minWidth
					toolbarRight = screenRight - titleWidth
					titleLeft = toolbarRight
				}

				toolbar.setHorizontalMode(toolbarRight - screenLeft)
				val contentHeight = toolbar.getHorizontalHeight()

				val toolbarTop:Int
				val toolbarBottom:Int
				if (toolbarPosition == TOP_TOOLBAR) {
					// A top toolbar sits below a full-width title, which stays at screenTop.
					toolbarTop = if (showTitle && !titleInLandscape) screenTop + titleHeight else screenTop
					toolbarBottom = toolbarTop + contentHeight
					gameTop = toolbarBottom
				} else {
					toolbarTop = screenBottom - contentHeight
					toolbarBottom = screenBottom
					gameBottom = toolbarTop
				}
				toolbar.layout(screenLeft, toolbarTop, toolbarRight, toolbarBottom)
				// A compact title shares the toolbar's row, so it takes the toolbar's top and
				// content height.
				if (titleInLandscape) {
					titleTop = toolbarTop
					titleHeight = contentHeight
				}
			}
		}

		if (showTitle) {
			title.visibility = View.VISIBLE
			// Compact mode is set before layout so the title draws for the space it is given.
			title.setCompact(titleInLandscape)
			title.layout(titleLeft, titleTop, titleLeft + titleWidth, titleTop + titleHeight)
			if (!titleInLandscape)
				gameTop = maxOf(gameTop, titleTop + titleHeight)
		} else
			title.visibility = View.GONE

		// With no earlier placement, the background covers only the game area.
		if (!backgroundPlaced)
			background.layout(gameLeft, gameTop, gameRight, gameBottom)

		val gameArea = findViewById<GameView>(R.id.GameArea) ?: return
		// The test uses integer arithmetic: width 1000 and height 950 gives 1045 > 1000, so
		// near-square views qualify too. With gameTop 100 and gameBottom 1000, the third is 300
		// and the game area starts at 400.
		if (height * 11 / 10 > width && !gameArea.isDemo && settings.get(Flag.PORTRAIT_HEIGHT_2_3)) {
			val gameHeightThird = (gameBottom - gameTop) / 3
			gameArea.layout(gameLeft, gameTop + gameHeightThird, gameRight, gameBottom)
		} else
			gameArea.layout(gameLeft, gameTop, gameRight, gameBottom)
	}

	/**
	 * Compared against the toolbar position read from the orientation's settings key.
	 */
	companion object {
		private const val LEFT_TOOLBAR = 0
		private const val RIGHT_TOOLBAR = 1
		private const val TOP_TOOLBAR = 2
		private const val BOTTOM_TOOLBAR = 3
	}
}
