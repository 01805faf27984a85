package com.telsafen.android.ui.options

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import com.telsafen.android.settings.IntKey
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.BaseView

/**
 * A view that shows and edits the sound level setting as a number from 0 to 10 beside ten bars of
 * rising height. It reads the level from settings once during construction. It draws the number in
 * a left text area and the bars across the remaining width. On touch down or move it turns the x
 * position into a level, stores it in settings and redraws. All sizes scale with the activity's
 * scale and text scale.
 */
class SoundLevel : BaseView {
    private val paint = Paint()

    private var level = 0
    private var padding= 0
    private var preferredHeight = 0
    private var textAreaWidth = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        val activity = activity
        val scale = activity.scale
        preferredHeight = (48f * scale).toInt()
        padding = (4f * scale).toInt()

        paint.isAntiAlias = true
        paint.textSize = getTextSize(activity)
        // The text area is twice the width of "10", the widest label.
        textAreaWidth = 2 * paint.measureText("10").toInt()

        level = activity.settings[IntKey.SOUND_LEVEL]
    }

    private fun getTextSize(activity: BaseActivity): Float {
        return 18f * activity.textScale
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.makeMeasureSpec(preferredHeight, MeasureSpec.UNSPECIFIED)
        setMeasuredDimension(widthMeasureSpec, height)
    }

    private val borderColor: Int get() = if (activity.uiTheme.isDarkTheme) Color.LTGRAY else Color.DKGRAY

    private val fillColor: Int get() = if (activity.uiTheme.isDarkTheme) Color.LTGRAY else Color.DKGRAY

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val activity = activity
        // The paint is reset on each draw because each bar switches its style between fill and
        // stroke.
        paint.reset()
        paint.isAntiAlias = true
        paint.textSize = getTextSize(activity)
        paint.color = borderColor
        val height = height
        val levelText = level.toString()
        val width = paint.measureText(levelText).toInt()
        // The number is centered in the text area, with its baseline padding pixels above the
        // view's bottom.
        canvas.drawText(levelText,((textAreaWidth - width) / 2).toFloat(), (height - padding).toFloat(), paint)

        val barWidth = barWidth
        // A full-height bar (i = 10) spans the view minus padding at the top and at the bottom.
        val barHeight = height - 2 * padding
        // Only the rect's bottom is fixed here, padding above the view's bottom. The rect is
        // handed back through free after drawing.
        val rect = activity.getRect(0, 0, 0, height - padding)
        paint.color = fillColor
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE

        // A flat line in the first slot marks level zero; the bars start one slot to the right.
        canvas.drawLine(
            textAreaWidth.toFloat(),
            rect.bottom.toFloat(),
            (textAreaWidth + barWidth - padding).toFloat(),
            rect.bottom.toFloat(),
            paint
        )

        paint.color = borderColor
        // Bar i is barHeight * i / 10 tall and filled when i is at most the level. Example: with
        // barHeight 40 and level 3, bar 3 is 12 tall and filled, and bar 4 is 16 tall and
        // outlined.
        for (i in 1..10) {
            rect.left = textAreaWidth + i * barWidth
            rect.right = rect.left + barWidth - padding
            rect.top = rect.bottom - barHeight * i / 10
            paint.style = if (i <= level)
                Paint.Style.FILL_AND_STROKE
            else
                Paint.Style.STROKE
            canvas.drawRect(rect, paint)
        }
        activity.free(rect)
    }

    /**
     * The width right of the text area is split into 11 slots: slot 0 for zero and slots 1 to 10
     * for the bars. Example: width 350 and text area 20 give slots 30 wide.
     */
    private val barWidth: Int get() = (width - textAreaWidth) / 11

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        // Every action returns true so the view keeps getting the gesture; only down and move
        // change the level.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)
            return true

        val barWidth = barWidth
        // The slot under the finger becomes the level. Example: x 110, text area 20 and slots 30
        // wide give (110 - 20) / 30 = 3.
        var sel = (event.x.toInt() - textAreaWidth) / barWidth

        if (sel < 0)
            sel = 0
        else
            if (sel > 10)
                sel = 10

        // Settings are written and the view is redrawn only when the level actually changes, so a
        // move within one slot does nothing.
        if (level != sel) {
            level = sel
            activity.settings[IntKey.SOUND_LEVEL] = sel
            invalidate()
        }
        return true
    }
}
