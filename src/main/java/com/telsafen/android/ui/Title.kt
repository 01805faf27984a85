/*
 * A toolbar title view that paints a flat or two-band gradient background, then draws a title, an
 * optional timer and an extra info string on it. Callers set the title through text or setTitle,
 * and setTimer stores the seconds and trimmed info and asks for a redraw. onSizeChanged caches the
 * gradient shaders, and onDraw rebuilds them lazily if they are missing. One shared Paint is reset
 * by initTextPaint before each measurement, so the measuring methods also change its state.
 * Compact mode stacks the timer and info and shrinks them to fit, while normal mode truncates the
 * title with an ellipsis so it leaves room for them at the opposite edge.
 */
package com.telsafen.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme

class Title : BaseView {

    var text = ""
    /**
     * Seconds to show; NO_TIMER (-1) hides the timer because onDraw only draws it when timer >= 0.
     */
    private var timer = NO_TIMER
    private var addInfo = ""
    private var isCompact = false

    private val paint = Paint()
    private val stringBuilder = StringBuilder()

    /**
     * Shaders for the upper and lower halves; when both are null the background is one flat color.
     */
    private val gradient = arrayOfNulls<Shader>(2)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setTitle(titleId: Int) {
        text = context.getString(titleId)
    }

    /**
     * Trims leading and trailing characters with codes up to space, so "  5/10 " becomes "5/10". A
     * null or all-blank argument ends as an empty string because firstIndex walks past lastIndex.
     */
    fun setTimer(timer: Int, addInfo: String?) {
        val s = addInfo ?: ""
        var firstIndex = 0
        var lastIndex = s.length - 1
        var startFound = false
        // The first phase advances firstIndex to the first visible character, then startFound flips
        // and the loop moves lastIndex back instead.
        while (firstIndex <= lastIndex) {

            if (startFound) {
                val scanChar = s[lastIndex]
                if (scanChar.code <= ' '.code) {
                    lastIndex--
                } else {
                    break
                }
            } else {
                val scanChar = s[firstIndex]
                if (scanChar.code > ' '.code) {
                    startFound = true
                } else {
                    firstIndex++
                }
            }
        }

        this.addInfo = s.subSequence(firstIndex, lastIndex + 1).toString()
        this.timer = timer
        postInvalidate()
    }

    fun setCompact(compact: Boolean) {
        isCompact = compact
    }

    /**
     * Returns the size so drawCompactInfoText can shrink it step by step.
     */
    private fun initTextPaint(): Float {
        paint.reset()
        paint.isAntiAlias = true
        paint.typeface = Typeface.DEFAULT
        paint.color = Theme.TOOLBAR_TEXT_COLOR.color
        val textSize = textSize
        paint.textSize = textSize
        return textSize
    }

    private val textSize: Float
        get() = Theme.POPUP_TEXT_SIZE.size * textScale

    /**
     * Uses the full font box from top to bottom, which is larger than ascent to descent.
     */
    val minHeight: Int get() {
        initTextPaint()
        with(paint.fontMetricsInt) {
            return bottom - top
        }
    }

    val minWidth: Int get() {
        initTextPaint()
        return paint.measureText("0:00:00").toInt()
    }

    /**
     * Clears both shaders first, so switching to the flat theme or to equal colors leaves no stale
     * gradient. The upper band blends colors[0] to colors[1] and the lower band blends colors[2]
     * to colors[3].
     */
    override fun onSizeChanged(width: Int, height: Int, oldW: Int, oldH: Int) {
        gradient[0] = null
        gradient[1] = null
        if (Theme.OLD_THEME.boolean) {
            val firstColor = Theme.TOOLBAR_FIRST_COLOR.color
            val secondColor = Theme.TOOLBAR_SECOND_COLOR.color
            if (firstColor != secondColor) {
                val colors = Utils.getGradientColors(firstColor, secondColor)
                val half = (height / 2).toFloat()
                gradient[0] = LinearGradient(
                    0f, 0f, 0f, half, colors[0], colors[1], Shader.TileMode.MIRROR
                )
                gradient[1] = LinearGradient(
                    0f, half, 0f, height.toFloat(), colors[2], colors[3], Shader.TileMode.MIRROR
                )
            }
        }
    }

    private fun drawCompactInfoText(
        canvas: Canvas, p: Paint, rect: Rect, text: String, y: Int, height: Int
    ) {

        // Lowers the size one unit at a time until the text fits within the view width minus 2,
        // stopping at size 1 even if it still overflows.
        var size = initTextPaint()
        var textWidth = p.measureText(text).toInt()
        val maxWidth = width - 2
        while (size > 1 && textWidth > maxWidth) {
            size--
            p.textSize = size
            textWidth = p.measureText(text).toInt()
        }

        val fontMetrics = p.fontMetricsInt
        p.getTextBounds(text, 0, text.length, rect)
        // Raising top to the font ascent keeps the baseline the same for text without tall glyphs.
        if (rect.top > fontMetrics.ascent) rect.top = fontMetrics.ascent

        // Centers the text box inside the band from y to y + height; subtracting the negative top
        // turns the box top into a baseline.
        val textY = y + (height - rect.height()) / 2 - rect.top
        canvas.drawText(text, ((width - textWidth) / 2).toFloat(), textY.toFloat(), p)
    }

    override fun onDraw(canvas: Canvas) {
        val activity = activity
        val width = width
        var height = height
        // The rect is borrowed from the activity and handed back by free at the end, and it is
        // reused for the background and for the text bounds.
        val padding = (PADDING * activity.scale).toInt()
        val rect = activity.getRect(0, 0, width, height)
        val paint = paint

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        if (!Theme.OLD_THEME.boolean) paint.color = Theme.TOOLBAR_COLOR.color
        else {
            // The shaders can be missing if the view was sized while the old theme was off, so
            // they are rebuilt here.
            if (gradient[0] == null && gradient[1] == null && Theme.TOOLBAR_FIRST_COLOR.color != Theme.TOOLBAR_SECOND_COLOR.color)
                onSizeChanged(width, height, width, height)
            if (gradient[0] != null && gradient[1] != null) {
                paint.shader = gradient[0]
                val half = height / 2
                // Only the upper band is drawn here; the lower band is drawn by the shared
                // drawRect below, after rect moves to it.
                rect.set(0, 0, width, half)
                canvas.drawRect(rect, paint)
                rect.set(0, half, width, height)
                paint.shader = gradient[1]
            } else paint.color = Theme.TOOLBAR_FIRST_COLOR.color
        }

        canvas.drawRect(rect, paint)
        if (isCompact) {
            if (timer >= 0 && isShowTimer) {
                if (addInfo.isNotEmpty()) {
                    initTextPaint()
                    val fontMetrics = paint.fontMetricsInt
                    val textHeight = fontMetrics.descent - fontMetrics.ascent
                    // Info shares the view only if it fits in half the height; then info uses the
                    // lower half and the timer uses the upper half. Otherwise the info is dropped
                    // and the timer fills the whole height.
                    if (textHeight < height / 2) {
                        height /= 2
                        drawCompactInfoText(canvas, paint, rect, addInfo, height, height)
                    }
                }

                drawCompactInfoText(
                    canvas, paint, rect, Utils.secondsToString(timer), 0, height
                )
            } else {
                if (addInfo.isNotEmpty()) drawCompactInfoText(canvas, paint, rect, addInfo, 0, height)
            }
        } else {
            initTextPaint()
            val fontMetrics = paint.fontMetricsInt
            var text = text
            paint.getTextBounds(text, 0, text.length, rect)
            if (rect.top > fontMetrics.ascent) rect.top = fontMetrics.ascent

            val textY = (height - rect.height()) / 2 - rect.top
            val rtl = activity.isRTL

            var timerWidth = 0
            if (timer >= 0 && isShowTimer) {
                val timerText = Utils.secondsToString(timer)
                timerWidth = paint.measureText(timerText).toInt()
                canvas.drawText(
                    timerText, (if (rtl) padding else width - timerWidth - padding).toFloat(), textY.toFloat(), paint
                )

                // reserve the width of a sample time value so the extra info does not shift while the timer runs
                if (addInfo.isNotEmpty()) timerWidth = paint.measureText(Utils.secondsToString((if (timer >= 3600) 4 * 60 * 60 else 0) + 44 * 60 + 44)).toInt()
                // The reserved width is that of 44:44, or of 4:44:44 once the timer reaches an
                // hour, plus one padding gap.
                timerWidth += padding
            }

            // Ends as the total width reserved opposite the title: the timer share alone, or the
            // info width plus timer share plus padding.
            var leftTextWidth = timerWidth
            if (addInfo.isNotEmpty()) {
                leftTextWidth = paint.measureText(addInfo).toInt()
                canvas.drawText(
                    addInfo, (if (rtl) timerWidth + padding else width - timerWidth - padding - leftTextWidth).toFloat(),
                    textY.toFloat(), paint
                )
                leftTextWidth += timerWidth + padding
            }

            // For example, a width of 400, padding of 8 and 120 reserved leave 264 for the title.
            val maxWidth = width - padding * 2 - leftTextWidth
            if (rect.width() > maxWidth) {
                val maxWidthWithEllipsis = maxWidth - paint.measureText("\u2026").toInt()
                var maxLength = text.length - 1
                // The search starts one character short because the full text is already too wide,
                // and it keeps the longest prefix narrower than the room left after the ellipsis.
                while (maxLength > 0 && paint.measureText(text, 0, maxLength).toInt() >= maxWidthWithEllipsis) maxLength--

                if (maxLength > 0) {
                    stringBuilder.setLength(0)
                    stringBuilder.append(text.substring(0, maxLength)).append('\u2026')
                    text = stringBuilder.toString()
                } else text = "\u2026"
            }
            // In RTL the title is aligned to the right edge.
            canvas.drawText(
                text, (if (rtl) width - padding - paint.measureText(text).toInt() 
                else padding).toFloat(), textY.toFloat(), paint
            )
        }
        activity.free(rect)
    }

    /**
     * Reads the user's hide-timer setting on every draw.
     */
    private val isShowTimer: Boolean
        get() = !activity.settings.get(Flag.HIDE_TIMER)

    /**
     * Rebuilds the shaders from the new theme colors at the current size, then redraws.
     */
    fun onThemeChanged() {
        val width = width
        val height = height
        onSizeChanged(width, height, width, height)
        invalidate()
    }

    companion object {
        /**
         * In unscaled units; onDraw multiplies it by activity.scale.
         */
        const val PADDING = 8
        const val NO_TIMER = -1
    }
}
