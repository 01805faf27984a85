/*
 * Draws a small sample of the background gradient so a settings screen can preview it. Its type
 * and two colors start from the activity's saved settings when the view is built inside a
 * BaseActivity. setGradient replaces them and requests a redraw, so the preview follows edits
 * before they are saved.
 */
package com.telsafen.android.ui.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.IntKey
import com.telsafen.android.theme.Background
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.BaseView

class GradientPreview : BaseView {
    private var gradientType = 0
    private var color1 = 0xff007f00.toInt()
    private var color2 = Color.BLACK
    private val paint = Paint()

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Settings are read only when the context is a BaseActivity whose settings are present.
     * Otherwise the field defaults stay in place.
     */
    private fun init(context: Context) {
        if (context is BaseActivity) {
            val settings = context.getSettings()
            if (settings != null) {
                gradientType = settings.get(IntKey.GRADIENT_TYPE)
                color1 = settings.get(ColorKey.BACKGROUND_COLOR1)
                color2 = settings.get(ColorKey.BACKGROUND_COLOR2)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val activity = activity
        // Both rects come from the activity and are handed back through free after drawing. rect
        // spans the whole view, and temp is passed along for the gradient code's own use.
        val rect : Rect = activity.getRect(0, 0, width, height)
        val temp : Rect = activity.getRect()
        Background.drawGradientSample(canvas, rect, color1, color2, gradientType, paint, temp)
        activity.free(temp)
        activity.free(rect)
    }

    fun setGradient(gradientType: Int, color1: Int, color2: Int) {
        this.gradientType = gradientType
        this.color1 = color1
        this.color2 = color2
        invalidate()
    }

}
