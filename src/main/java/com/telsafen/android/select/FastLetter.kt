/*
 * Draws a narrow vertical index of letters beside a RecyclerView and scrolls that list when the
 * index is touched or dragged. Setting items or a size change runs resize, which measures glyph
 * widths, decides how many rows fit and spaces them evenly. onDraw and onTouchEvent both read the
 * visibleCount, yStep and yOff it leaves. The list must be assigned and use a LinearLayoutManager,
 * or touches are ignored.
 */
package com.telsafen.android.select

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.BaseView
import kotlin.math.max
import kotlin.math.min

class FastLetter : BaseView {
    /**
     * Pairs a letter shown in the index with the list position to scroll to when that letter is
     * chosen.
     */
    data class Item(val letter: Char, val index: Int)

    /**
     * Replacing the items recomputes rows for the current height before a redraw is posted, so
     * drawing never uses rows sized for the old array.
     */
    var items = arrayOf<Item>()
        set(value) {
            field = value
            resize(height)
            postInvalidate()
        }

    var list: RecyclerView? = null
    private val dot = "\u2219"

    private val paint = Paint()

    /**
     * Widest glyph among the letters and the dot, in pixels; each row is centred in a column this
     * wide.
     */
    private var maxWidth = 0

    private var visibleCount = 0
    private var yOff = 0
    private var yStep = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private fun getTextSize(activity: BaseActivity) = 12f * activity.textScale

    private fun initPaint() {
        val activity = activity
        paint.run {
            reset()
            isAntiAlias = true
            color = activity.uiTheme.textColor
            textSize = getTextSize(activity)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (32f * scale).toInt()
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resize(h)
    }

    private fun resize(height: Int) {
        if (items.isEmpty()) return

        // Zero height keeps the previous layout, and yStep and yOff are only recomputed when at
        // least one row fits.
        if (height > 0) {
            initPaint()
            maxWidth = paint.measureText(dot).toInt()
            items.forEach {
                maxWidth = max(maxWidth, paint.measureText(it.letter.toString()).toInt())
            }
            visibleCount =
                min(height / (paint.fontMetrics.descent - paint.fontMetrics.ascent).toInt(), items.size)
            // When not all letters fit, keep an odd count so the last row holds a letter
            if (visibleCount < items.size && visibleCount % 2 != 1) visibleCount--
            if (visibleCount > 0) {
                // Example: height 600, line height 20 and 40 items give 30 rows, made odd as 29;
                // yStep is 600 / 29 = 20, and yOff centres the leftover 20 pixels as 10.
                yStep = height / visibleCount
                yOff = (height - (yStep * visibleCount)) / 2
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return

        initPaint()

        val fm = paint.fontMetrics
        val lineHeight = (fm.descent - fm.ascent).toInt()

        val x = width - maxWidth * 3 / 2

        var y = yOff

        if (items.size <= visibleCount) {
            y += (yStep - lineHeight) / 2

            items.forEach {
                val text = it.letter.toString()
                val textWidth = paint.measureText(text).toInt()
                canvas.drawText(text, (x + (maxWidth - textWidth) / 2).toFloat(), y - fm.ascent, paint)
                y += yStep
            }
        } else {
            // Letters alternate with dots; the last row always shows the last letter
            for (i in 0 until visibleCount) {
                val text = when {
                    i == visibleCount - 1 -> items[items.size - 1].letter.toString()
                    // Even rows sample items evenly: with 40 items and 29 rows, row 2 shows
                    // items[80 / 29] = items[2].
                    i % 2 == 0 -> items[items.size * i / visibleCount].letter.toString()
                    else -> dot
                }
                val textWidth = paint.measureText(text).toInt()

                canvas.drawText(text, (x + (maxWidth - textWidth) / 2).toFloat(), y - fm.ascent, paint)
                y += yStep
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty()) return false

        val manager = list?.layoutManager as? LinearLayoutManager ?: return false

        val firstVisible = manager.findFirstCompletelyVisibleItemPosition()

        // Pixels per item across the drawn rows: with 29 rows of 20 and 40 items this is 14.5, so
        // a touch at y = 300 maps to (300 - 10) / 14.5 = item 20.
        val scale = visibleCount * yStep / items.size.toFloat()
        var pos = ((event.y - yOff) / scale).toInt()

        if (pos < 0)
            pos = 0
        else if (pos >= items.size)
            pos = items.size - 1

        if (items[pos].index != firstVisible)
            // Only down and move scroll the list; every other action is still consumed, so the
            // gesture stays with this view.
            when (event.action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE ->
                    manager.apply {
                        scrollToPositionWithOffset(items[pos].index, 0)
                    }
            }

        return true
    }
}
