/*
 * Hands resizing and painting to the background object of the GameActivity that must be its
 * context, so the background is rebuilt whenever the view changes size.
 */
package com.telsafen.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

internal class BackgroundView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        (getContext() as GameActivity).background.update(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val activity: GameActivity = getContext() as GameActivity
        val rect: Rect = activity.getRect()
        // Only the clip area is passed on; the rect is borrowed from the activity and handed back
        // once drawing is done.
        canvas.getClipBounds(rect)
        activity.background.draw(canvas, rect, getWidth(), getHeight())
        activity.free(rect)
    }
}
