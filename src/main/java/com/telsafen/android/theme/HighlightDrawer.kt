/*
 * Paints a highlight rectangle using the colors, border width and corner radius of the Theme
 * highlight entries, scaled by the caller's factor. One Paint and one RectF are reused on every
 * call, so each call overwrites the state left by the previous one.
 */
package com.telsafen.android.theme

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

class HighlightDrawer {
	private val paint = Paint()
	private val rectF = RectF()

	init {
		paint.isAntiAlias = true
	}

	fun draw(g: Canvas, rect: Rect, scale: Float) {
		val fillColor = Theme.HIGHLIGHT_COLOR.getColor()
		val borderColor = Theme.HIGHLIGHT_BORDER_COLOR.getColor()
		val roundRadius = Theme.HIGHLIGHT_RADIUS.size * scale
		val borderSize = Theme.HIGHLIGHT_BORDER.size * scale

		paint.strokeWidth = borderSize

		// The rectangle is inset by half the stroke width because the stroke is centered on the
		// edge; a 2 px border insets it by 1 px, which keeps the border inside rect.
		val dx = borderSize / 2
		rectF[rect.left + dx, rect.top + dx, rect.right - dx] = rect.bottom - dx

		// A color whose RGB bits are zero counts as absent whatever its alpha; HIGHLIGHT_COLOR
		// defaults to 0, so by default only the border is drawn.
		if (fillColor and 0xffffff != 0) {
			paint.color = fillColor
			// With no border, the fill is also stroked so it covers the same area it would with a
			// border.
			paint.style = if (borderColor and 0xffffff != 0) Paint.Style.FILL else Paint.Style.FILL_AND_STROKE
			// A radius of 1 or less draws square corners.
			if (roundRadius > 1f)
				g.drawRoundRect(rectF, roundRadius, roundRadius, paint)
			else
				g.drawRect(rectF, paint)
		}
		if (borderColor and 0xffffff != 0) {
			paint.color = borderColor
			paint.style = Paint.Style.STROKE
			if (roundRadius > 1f)
				g.drawRoundRect(rectF, roundRadius, roundRadius, paint)
			else
				g.drawRect(rectF, paint)
		}
	}
}
