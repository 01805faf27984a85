/*
 * Defines what a popup layer needs from a piece of content. In resize, the content measures itself
 * and sets width and height. It then draws at a given offset and receives touches already shifted
 * into its own coordinates. Title, anchor and preferredCallout are read by the layer when it
 * places and frames the popup.
 */
package com.telsafen.android.ui.popup

import android.graphics.Canvas

import com.telsafen.android.ui.GameActivity

abstract class PopupContent(protected val activity: GameActivity) {

    val scale = activity.scale

    val textScale = activity.textScale

    var title: String? = null
        private set

    var height = 0
    var width = 0

    abstract fun draw(canvas: Canvas, left: Int, top: Int)

    /**
     * Must set width and height, because the layer reads them right after this call to size the
     * frame.
     */
    abstract fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int)

    /**
     * Returning true keeps the popup open; the layer hides it only on false.
     */
    open fun onCancel(): Boolean = false

    open fun isCancelable(): Boolean = true

    open fun touchDown(x: Int, y: Int): Boolean = false

    open fun touchMove(x: Int, y: Int) {}

    open fun touchUp(x: Int, y: Int) {}

    open fun touchCancel() {}

    /**
     * Returning true stops the layer from cancelling the popup on an outside tap.
     */
    open fun outsideTouchDown(x: Int, y: Int): Boolean = false

    open fun hasVerticalPadding(): Boolean = true

    var preferredCallout = ANY_CALLOUT

    /**
     * A negative anchor coordinate makes the layer center the popup without a callout.
     */
    var anchorX = -1

    var anchorY = -1

    constructor(activity: GameActivity, titleId: Int) : this(activity) {
        title = activity.getString(titleId)
    }

    fun setTitle(textId: Int) {
        title = activity.getString(textId)
    }

    companion object {
        const val NO_CALLOUT = -1

        const val ANY_CALLOUT = 0

        const val LEFT_CALLOUT = 1

        const val RIGHT_CALLOUT = 2

        const val TOP_CALLOUT = 3

        const val BOTTOM_CALLOUT = 4
    }
}
