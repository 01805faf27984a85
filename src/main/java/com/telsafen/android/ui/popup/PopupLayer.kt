/*
 * Shows one PopupContent at a time over the whole view. show stores the content and calls resize,
 * which measures the title and content, picks a position beside the anchor and builds the frame
 * path, then fades the layer in. hide fades out and clears the content when the animation ends, or
 * clears it at once. onDraw paints the shadow, the frame, the title row with its close cross, and
 * then the content at an offset. contentRect, titleHeight and center are computed in resize and
 * read by onDraw and onTouchEvent, so resize must run again whenever the content or the view size
 * changes.
 */
package com.telsafen.android.ui.popup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.BaseView
import com.telsafen.android.ui.popup.PopupContent.Companion.ANY_CALLOUT
import com.telsafen.android.ui.popup.PopupContent.Companion.BOTTOM_CALLOUT
import com.telsafen.android.ui.popup.PopupContent.Companion.LEFT_CALLOUT
import com.telsafen.android.ui.popup.PopupContent.Companion.NO_CALLOUT
import com.telsafen.android.ui.popup.PopupContent.Companion.RIGHT_CALLOUT
import com.telsafen.android.ui.popup.PopupContent.Companion.TOP_CALLOUT

class PopupLayer : BaseView {

    /**
     * Set by show and cleared by hide or by the end of the fade-out; while null, nothing is drawn
     * and touches are not consumed.
     */
    var content: PopupContent? = null
        private set

    /**
     * Frame bounds in layer coordinates, computed in resize; the top titleHeight pixels are the
     * title row and the content sits below it.
     */
    private val contentRect = Rect()

    private val showAnimation = AlphaAnimation(0.0f, 1.0f).apply { duration = ANIMATION_DURATION.toLong() }

    private val hideAnimation = AlphaAnimation(1.0f, 0.0f).apply {
        duration = ANIMATION_DURATION.toLong()
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // Until the fade-out finishes, the old content is still drawn and still receives
            // touches.
            override fun onAnimationEnd(animation: Animation) {
                content = null
                visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    /**
     * True when resize centered the popup; makePath then draws no callout on any side.
     */
    private var center = true

    /**
     * When set, show skips the fade-in, touches are ignored and the back key is not consumed.
     */
    private var previewMode = false

    /**
     * Zero when the content has no title; also used as the vertical offset between layer and
     * content touch coordinates.
     */
    private var titleHeight = 0

    private var titleBaseline = 0

    private val path = Path()

    private val paint = Paint()

    /**
     * Set by the result of content.touchDown on each ACTION_DOWN; later move, up and cancel events
     * are forwarded only while it is true.
     */
    private var capture = false

    /**
     * Starts hidden; only show makes the layer visible.
     */
    constructor(context: Context) : super(context) {
        visibility = View.INVISIBLE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        visibility = View.INVISIBLE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        visibility = View.INVISIBLE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // resize returns false when there is no content or a dimension is zero, so nothing is
        // redrawn in that case.
        if (resize(w, h))
            invalidate()
    }

    // Builds the rounded popup frame with an optional callout pointing at the anchor
    private fun makePath(anchorX: Int, anchorY: Int) {
        val calloutSize = calloutSize
        val round = round
        // Insets the frame by half the border width so the stroke drawn in onDraw stays inside
        // contentRect.
        val lineWidth = borderWidth / 2.0f
        val left = contentRect.left + lineWidth
        val top = contentRect.top + lineWidth
        val right = contentRect.right - lineWidth
        val bottom = contentRect.bottom - lineWidth
        val path = path
        // A radius below one pixel is drawn with square corners.
        if (round < 1.0f) {
            makePathWithoutRadius(left, top, right, bottom, anchorX, anchorY, calloutSize, path)
            return
        }
        val round2 = round * 2.0f
        path.reset()
        val activity = activity

        var x: Int
        var y: Int
        // The path runs clockwise from the top-left corner: top edge, right edge, bottom edge,
        // left edge. The RectF comes from activity.getRectF and is returned with activity.free at
        // the end.
        val rectF = activity.getRectF(left, top, left + round2, top + round2)
        path.arcTo(rectF, 180f, 90f)
        // A callout is added on the top edge only when the anchor is above the frame. Its base is
        // calloutSize wide and centered on anchorX; for example, anchorX 100 and calloutSize 20
        // give a base from 90 to 110. The line to the base start is skipped when it would cut into
        // the corner arc.
        if (!center && anchorY < top) {
            x = anchorX - calloutSize / 2
            if (x > left + round)
                path.lineTo(x.toFloat(), top)
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo((x + calloutSize).toFloat(), top)
        } else
            x = 0
        if (!center && anchorY < top) {
            val xt = x + calloutSize
            // When the callout base ends within one radius of the right edge, the top-right arc
            // shrinks to the remaining distance so it joins the base. Example: right 200, round
            // 10, base end 195 gives d 5 and an arc box from 190 to 200.
            if (xt > right - round2 / 2.0f) {
                if (xt < right) {
                    val d = right - x - calloutSize
                    rectF.set(right - 2.0f * d, top, right, top + 2.0f * d)
                    path.arcTo(rectF, 270f, 90f)
                } else if (xt.toFloat() != right)
                    path.lineTo(right, top)
            } else {
                rectF.set(right - round2, top, right, top + round2)
                path.arcTo(rectF, 270f, 90f)
            }
        } else {
            rectF.set(right - round2, top, right, top + round2)
            path.arcTo(rectF, 270f, 90f)
        }
        // A right-edge callout goes after the top-right corner, with its base centered on anchorY.
        if (!center && anchorX > right) {
            y = anchorY - calloutSize / 2
            if (y > top + round)
                path.lineTo(right, y.toFloat())
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo(right, (y + calloutSize).toFloat())
        }

        val arcTop = bottom - round2
        rectF.set(right - round2, arcTop, right, bottom)
        path.arcTo(rectF, 0.0f, 90f)
        // The bottom callout runs right to left because the path is clockwise, so the base starts
        // at anchorX plus half the size.
        if (!center && anchorY > bottom) {
            x = anchorX + calloutSize / 2
            if (x < right - round)
                path.lineTo(x.toFloat(), bottom)
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo((x - calloutSize).toFloat(), bottom)
        }

        rectF.set(left, arcTop, left + round2, bottom)
        path.arcTo(rectF, 90f, 90f)
        // The left callout runs bottom to top for the same reason.
        if (!center && anchorX < left) {
            y = anchorY + calloutSize / 2
            if (y < bottom - round)
                path.lineTo(left, y.toFloat())
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo(left, (y - calloutSize).toFloat())
        }
        path.close()
        activity.free(rectF)
    }

    /**
     * Builds the same clockwise outline with square corners. A callout goes on the side the anchor
     * lies beyond, and the line to the base start is omitted when it would fall past the corner.
     */
    private fun makePathWithoutRadius(left: Float, top: Float, right: Float, bottom: Float, anchorX: Int, anchorY: Int, calloutSize: Int, path: Path) {
        path.reset()
        path.moveTo(left, top)
        var x: Int
        var y: Int
        if (!center && anchorY < top) {
            x = anchorX - calloutSize / 2
            if (x > left)
                path.lineTo(x.toFloat(), top)
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo((x + calloutSize).toFloat(), top)
        }
        path.lineTo(right, top)
        if (!center && anchorX > right) {
            y = anchorY - calloutSize / 2
            if (y > top)
                path.lineTo(right, y.toFloat())
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo(right, (y + calloutSize).toFloat())
        }
        path.lineTo(right, bottom)
        if (!center && anchorY > bottom) {
            x = anchorX + calloutSize / 2
            if (x < right)
                path.lineTo(x.toFloat(), bottom)
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo((x - calloutSize).toFloat(), bottom)
        }
        path.lineTo(left, bottom)
        if (!center && anchorX < left) {
            y = anchorY + calloutSize / 2
            if (y < bottom)
                path.lineTo(left, y.toFloat())
            path.lineTo(anchorX.toFloat(), anchorY.toFloat())
            path.lineTo(left, (y - calloutSize).toFloat())
        }
        path.close()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn without content or while the layer is not visible.
        val content = content ?: return
        if (visibility != View.VISIBLE) return

        val activity = activity
        val shadow = activity.getRectF(0f, 0f, width.toFloat(), height.toFloat())
        paint.reset()
        paint.isAntiAlias = true
        paint.color = -0x80000000
        paint.style = Paint.Style.FILL
        canvas.drawRect(shadow, paint)
        val padding = contentPadding
        // Uses the same padding rule as resize, so content lands inside the space that resize
        // reserved for it.
        val verticalPadding = if (content.hasVerticalPadding()) padding else borderWidth.toInt()
        val lineWidth = borderWidth

        // The same path is filled with the popup color and then stroked with the border color.
        paint.color = Theme.POPUP_COLOR.getColor()
        paint.style = Paint.Style.FILL
        paint.strokeWidth = lineWidth
        canvas.drawPath(path, this.paint)

        paint.color = Theme.POPUP_BORDER_COLOR.getColor()
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path, this.paint)

        var title = content.title
        if (title != null) {
            initTitlePaint()

            // The title margin is a quarter of the title height, and the close box is a square of
            // half the title height. Example: titleHeight 40 gives titlePad 10, closeSize 20 and
            // maxWidth equal to the frame width minus 40.
            val titlePad = titleHeight / 4
            val closeSize = if (content.isCancelable()) titleHeight - titlePad * 2 else 0
            val maxWidth = contentRect.width() - closeSize - titlePad * 2

            // Shorten the title and add an ellipsis when it does not fit
            if (this.paint.measureText(title) > maxWidth) {
                // Drops characters until the prefix plus the ellipsis fits, never below one
                // character; a trailing space before the ellipsis is removed.
                val w = (maxWidth - this.paint.measureText("…")).toInt()
                var len = title.length - 1
                while (len > 1 && this.paint.measureText(title, 0, len) > w)
                    --len

                if (title[len - 1] == ' ')
                    --len

                title = title.substring(0, len) + "…"
            }

            val isRTL = activity.isRTL
            // In right-to-left layouts the title is right-aligned and the close cross moves to the
            // left corner.
            val x = if (isRTL) contentRect.right - titlePad - this.paint.measureText(title).toInt() else contentRect.left + titlePad

            canvas.drawText(title, x.toFloat(), (contentRect.top + titleBaseline).toFloat(), this.paint)

            if (content.isCancelable()) {
                // The cross is two diagonals across the close box.
                this.paint.strokeWidth = 2.0f * scale

                val crossLeft = if (isRTL) contentRect.left + titlePad else contentRect.right - closeSize - titlePad
                val crossTop = contentRect.top + titlePad
                val x1 = crossLeft.toFloat()
                val y1 = crossTop.toFloat()
                val y2 = (closeSize + crossTop).toFloat()
                val x2 = (closeSize + crossLeft).toFloat()
                canvas.drawLine(x1, y1, x2, y2, this.paint)
                canvas.drawLine(x2, y1, x1, y2, this.paint)
            }

            // Draws a separator along the bottom of the title row, offset by half a pixel.
            this.paint.strokeWidth = 1.0f
            canvas.drawLine(
                    (contentRect.left + titlePad).toFloat(),
                    contentRect.top + titleHeight + 0.5f,
                    (contentRect.right - titlePad).toFloat(),
                    contentRect.top + titleHeight + 0.5f,
                    this.paint
            )
        }

        // The content is drawn inside the padding and below the title row.
        content.draw(canvas, contentRect.left + padding, contentRect.top + verticalPadding + titleHeight)

        activity.free(shadow)
    }

    /**
     * A down event inside the frame either hits the close area or is passed to the content in
     * content coordinates. Those coordinates are relative to contentRect.left and the bottom of
     * the title row. A down event outside the frame may be claimed by outsideTouchDown; otherwise
     * a cancelable popup is cancelled. Every down event is consumed while content is shown.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (previewMode) return false

        val content = content ?: return false
        val x = event.x.toInt()
        val y = event.y.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when {
                    contentRect.contains(x, y) -> {
                        // The close hit area is a full titleHeight square at the trailing top
                        // corner, larger than the drawn cross.
                        val closeLeft =
                            if (activity.isRTL) contentRect.left
                            else contentRect.right - titleHeight
                        if (titleHeight > 0 && content.isCancelable() && closeLeft <= x
                                && x < closeLeft + titleHeight && (contentRect.top <= y && y < contentRect.top + titleHeight)) {
                            if (!content.onCancel())
                                hide(content, true)
                            return true
                        }

                        capture = content.touchDown(x - contentRect.left, y - (contentRect.top + titleHeight))
                    }

                    content.outsideTouchDown(x, y) -> capture = false

                    content.isCancelable() -> if (!content.onCancel())
                        hide(content, true)
                }
                return true
            }

            else -> if (capture) {
                val dx = x - contentRect.left
                val dy = y - (contentRect.top + titleHeight)

                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        content.touchMove(dx, dy)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        content.touchUp(dx, dy)
                        capture = false
                        return true
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        content.touchCancel()
                        capture = false
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * If the view has no size yet, resize does nothing here and onSizeChanged lays the popup out
     * later.
     */
    fun show(content: PopupContent) {
        this.content = content
        resize(width, height)
        visibility = View.VISIBLE
        if (!previewMode) {
            animation = showAnimation
            showAnimation.start()
        }
    }

    fun hide(content: PopupContent, animated: Boolean) {
        // Ignored unless the given content is the one shown, so a hide for an older popup cannot
        // close a newer one.
        if (this.content === content)
            if (animated) {
                // Forced visible so the fade-out runs; the animation listener clears the content
                // and hides the layer.
                visibility = View.VISIBLE
                animation = hideAnimation
                hideAnimation.start()
            } else {
                visibility = View.INVISIBLE
                this.content = null
            }
    }

    /**
     * Shared by resize for font metrics and by onDraw for drawing, so measured and drawn title
     * widths agree.
     */
    private fun initTitlePaint() {
        val paint = this.paint
        paint.reset()
        paint.isAntiAlias = true
        paint.textSize = Theme.POPUP_TEXT_SIZE.getSize() * textScale
        paint.typeface = Typeface.DEFAULT
        paint.color = Theme.POPUP_TEXT_COLOR.getColor()
    }

    private fun resize(layerWidth: Int, layerHeight: Int): Boolean {
        if (layerWidth <= 0 || layerHeight <= 0) return false
        val content = content ?: return false

        // Doubled to cover both sides of the frame.
        val padding = contentPadding * 2
        val verticalPadding = if (content.hasVerticalPadding()) padding else (borderWidth * 2.0f).toInt()

        titleHeight = 0
        val title = content.title
        var minWidth = 0
        if (title != null) {
            initTitlePaint()
            val m = paint.fontMetrics
            // The ascent is negative, so the title row is the descent plus twice the ascent
            // height. Example: ascent -30 and descent 8 give titleHeight 68 and titleBaseline 17 +
            // 30 = 47.
            titleHeight = (m.descent - m.ascent * 2.0f).toInt()
            titleBaseline = titleHeight / 4 - m.ascent.toInt()
            // The minimum width is the title text plus two titlePad margins, plus titleHeight for
            // the close box when cancelable, capped at the layer width.
            minWidth = paint.measureText(title).toInt() + titleHeight / 2
            if (content.isCancelable())
                minWidth += titleHeight

            if (minWidth > layerWidth)
                minWidth = layerWidth
        }

        // The content is offered the space left after padding and the title row.
        content.resize(minWidth - padding, layerWidth - padding, layerHeight - verticalPadding - titleHeight)

        val width = Math.max(minWidth, content.width + padding)
        val height = content.height + titleHeight + verticalPadding
        val calloutSize = calloutSize
        val anchorX = content.anchorX
        val anchorY = content.anchorY
        val preferredCallout = content.preferredCallout

        // Place the popup beside the anchor, preferring the requested side; center it when there is no room
        var x: Int
        var y: Int
        var centered = false
        // No anchor, or NO_CALLOUT, centers the popup.
        if (anchorX < 0 || anchorY < 0 || preferredCallout == NO_CALLOUT) {
            centered = true
            x = (layerWidth - width) / 2
            y = (layerHeight - height) / 2
        } else if (anchorX - calloutSize < width && layerWidth - anchorX - calloutSize < width
                && anchorY - calloutSize < height && layerHeight - anchorY - calloutSize < height) {
            centered = true
            x = (layerWidth - width) / 2
            y = (layerHeight - height) / 2
        } else {
            // LEFT_CALLOUT places the popup right of the anchor, so the callout is on its left
            // side; RIGHT_CALLOUT places it to the left. Integer.MAX_VALUE marks an axis that is
            // not placed yet.
            x = if (preferredCallout == LEFT_CALLOUT && layerWidth - anchorX - calloutSize >= width)
                anchorX + calloutSize
            else if (preferredCallout == RIGHT_CALLOUT && anchorX - calloutSize >= width)
                anchorX - calloutSize - width
            else
                Integer.MAX_VALUE

            // The popup goes below the anchor for TOP or ANY, or for LEFT or RIGHT when the
            // horizontal placement failed; otherwise it goes above when there is room there.
            y = if ((preferredCallout == TOP_CALLOUT || preferredCallout == ANY_CALLOUT
                            || preferredCallout == LEFT_CALLOUT && x == Integer.MAX_VALUE
                            || preferredCallout == RIGHT_CALLOUT && x == Integer.MAX_VALUE)
                    && layerHeight - anchorY - calloutSize >= height)
                anchorY + calloutSize
            else if ((preferredCallout == BOTTOM_CALLOUT || preferredCallout == ANY_CALLOUT
                            || preferredCallout == LEFT_CALLOUT && x == Integer.MAX_VALUE
                            || preferredCallout == RIGHT_CALLOUT && x == Integer.MAX_VALUE)
                    && anchorY - calloutSize >= height)
                anchorY - calloutSize - height
            else
                Integer.MAX_VALUE

            // For TOP, BOTTOM or ANY with no vertical room, the code tries the right side of the
            // anchor and then the left.
            if (y == Integer.MAX_VALUE && (preferredCallout == TOP_CALLOUT || preferredCallout == BOTTOM_CALLOUT || preferredCallout == ANY_CALLOUT)) {
                if (layerWidth - anchorX - calloutSize >= width)
                    x = anchorX + calloutSize
                else if (anchorX - calloutSize >= width)
                    x = anchorX - calloutSize - width
            }

            // If neither axis was placed, the popup is centered. If only y was placed, the popup
            // is centered horizontally on the anchor and clamped inside the layer.
            if (x == Integer.MAX_VALUE) {
                if (y == Integer.MAX_VALUE) {
                    centered = true
                    x = (layerWidth - width) / 2
                    y = (layerHeight - height) / 2
                } else {
                    x = anchorX - width / 2
                    if (x < 0)
                        x = 0
                    else if (x + width > layerWidth)
                        x = layerWidth - width
                }
            }

            // If only x was placed, the popup is centered vertically on the anchor and clamped.
            // Example: anchorY 50 and height 200 give -50, which is clamped to 0.
            if (y == Integer.MAX_VALUE) {
                y = anchorY - height / 2
                if (y < 0)
                    y = 0
                else if (y + height > layerHeight)
                    y = layerHeight - height
            }
        }

        // Read by makePath to decide whether any callout is drawn.
        center = centered
        contentRect.set(x, y, x + width, y + height)

        makePath(anchorX, anchorY)

        return true
    }

    /**
     * Includes the border width so the content clears the stroke.
     */
    private val contentPadding: Int
        get() = (scale * (Theme.POPUP_PADDING.getSize() + Theme.POPUP_BORDER.getSize())).toInt()

    val calloutSize: Int
        get() = (scale * Theme.POPUP_CALLOUT.getSize()).toInt()

    val round: Float
        get() = scale * Theme.POPUP_RADIUS.getSize()

    val borderWidth: Float
        get() = scale * Theme.POPUP_BORDER.getSize()

    /**
     * While content is shown outside preview mode, the back key is always consumed, even when the
     * popup is not cancelable.
     */
    fun onBackKey(): Boolean {
        val content = content ?: return false
        if (!previewMode) {
            if (content.isCancelable() && !content.onCancel())
                hide(content, true)
            return true
        }
        return false
    }

    /**
     * Call after the content changes its size or title, so the frame and offsets are recomputed
     * before redrawing.
     */
    fun updateContent() {
        resize(width, height)
        invalidate()
    }

    /**
     * Once set, preview mode is never cleared.
     */
    fun setPreviewMode() {
        previewMode = true
    }

    companion object {
        private const val ANIMATION_DURATION = 100
    }
}
