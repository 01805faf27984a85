/*
 * Hosts a Game on an Android view and forwards layout size, drawing and touch input to it, while
 * the game does the actual work. setGame attaches a game and passes on the current size once it is
 * known. onSizeChanged later sends the new size again on the UI thread, then requests a redraw.
 * Touch events go to the game's swipe handler first, and only otherwise drive a down/move/up
 * capture sequence tracked by isCapture.
 */
package com.telsafen.android.solitaires

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

open class GameView : View {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	private var game: Game? = null

	fun setGame(game: Game) {
		this.game = game
		val width = width
		val height = height
		// The size is sent only once layout has given the view nonzero dimensions; until then
		// onSizeChanged is the path that delivers it.
		if (width != 0 && height != 0)
			game.setScreenSize(width, height)
	}

	val isDemo: Boolean
		get() = (game as? DemoV1) != null

	fun setGame(game: Game, updateSize: Boolean) {
		this.game = game
		if (updateSize) {
			var width = width
			var height = height
			// A zero width means the view has not been laid out yet, so the full display size is
			// used instead.
			if (width == 0) {
				val displaymetrics = game.activity.resources.displayMetrics
				width = displaymetrics.widthPixels
				height = displaymetrics.heightPixels
			}
			game.setScreenSize(width, height)
		}
	}

	private var isCapture = false

	override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
		game?.let { g ->
			// Resizing runs on the UI thread, which also draws and handles touches, so sizes are
			// applied in order and never while the layout is read.
			g.setScreenSize(width, height)
			invalidate()
		}
	}

	override fun onDraw(canvas: Canvas) {
		game?.apply {
			draw(canvas)
			setExclusionRect(this@GameView)
		}
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		game?.let { g ->
			if (g.getSwipeGestureHandler()?.onTouchEvent(event) == true) {
				if (isCapture) {
					g.touchCancel()
					isCapture = false
				}
			} else when (event.action) {
				// isCapture records whether the game accepted the press; move, up and cancel
				// events reach the game only while it is true.
				MotionEvent.ACTION_DOWN -> isCapture = g.touchDown(event.x.toInt(), event.y.toInt())
				MotionEvent.ACTION_MOVE -> if (isCapture)
					g.touchMove(event.x.toInt(), event.y.toInt())
				MotionEvent.ACTION_UP -> if (isCapture) {
					g.touchUp(event.x.toInt(), event.y.toInt())
					isCapture = false
				}
				MotionEvent.ACTION_CANCEL -> if (isCapture) {
					g.touchCancel()
					isCapture = false
				}
			}
			g.correctAndRedrawIfNeed()

			return true
		}
		return false
	}
}
