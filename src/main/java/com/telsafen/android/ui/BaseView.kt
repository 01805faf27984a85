/*
 * Base view whose activity, scale and textScale properties read through to the context on every
 * access, so the context must be a BaseActivity or these getters throw a ClassCastException.
 */
package com.telsafen.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class BaseView : View {
    val activity: BaseActivity
        get() = getContext() as BaseActivity

    val scale: Float
        get() = activity.scale

    val textScale: Float
        get() = activity.textScale

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
