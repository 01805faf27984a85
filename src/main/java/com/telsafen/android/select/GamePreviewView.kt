/*
 * Shows a GameView as a preview that takes no touch input and gets its height spec from the width
 * it is given.
 */
package com.telsafen.android.select

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.telsafen.android.solitaires.GameView

internal class GamePreviewView : GameView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves every touch unconsumed, so the preview can never be played.
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height uses the available width as its size with UNSPECIFIED mode.
        val height = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.UNSPECIFIED)
        setMeasuredDimension(widthMeasureSpec, height)
    }
}
