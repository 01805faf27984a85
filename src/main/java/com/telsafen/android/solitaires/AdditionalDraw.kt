/*
 * Declares one hook that draws extra content onto a supplied Canvas.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas

interface AdditionalDraw {
    fun additionalDraw(g: Canvas)
}
