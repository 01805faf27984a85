/*
 * Holds an immutable card-placement description: a direction code, an alignment code, a line size,
 * a column flag and four edge coordinates. It is built either by decoding a BitStack or from
 * explicit values.
 */
package com.telsafen.android.solitaires

class CardsLayout {
    /**
     * Fields are decoded in a fixed sequence, so these reads must stay in the order the data was
     * encoded; edges come top, left, bottom, right.
     */
    constructor(stack: BitStack) {
        layout = stack.readInt(2)
        align = stack.readInt(1, 2)
        isColumnLayout = stack.readFlag()
        lineSize = stack.readInt(4)
        top = CoordinateY(stack)
        left = CoordinateX(stack)
        bottom = CoordinateY(stack)
        right = CoordinateX(stack)
        isOptimalLineSize = stack.readFlag()
    }

    /**
     * The parameters take the edges as left, top, right, bottom, unlike the decoding order.
     * isOptimalLineSize is always false here, so only decoded layouts can set it.
     */
    constructor(layout: Int, align: Int, lineSize: Int, isColumnLayout: Boolean,
                left: CoordinateX, top: CoordinateY, right: CoordinateX, bottom: CoordinateY) {
        this.layout = layout
        this.align = align
        this.isColumnLayout = isColumnLayout
        this.lineSize = lineSize
        this.top = top
        this.left = left
        this.bottom = bottom
        this.right = right
        this.isOptimalLineSize = false
    }

    val layout: Int
    val align: Int
    val isColumnLayout: Boolean
    val lineSize: Int
    val isOptimalLineSize: Boolean
    val top: CoordinateY
    val left: CoordinateX
    val bottom: CoordinateY
    val right: CoordinateX

    companion object {
        const val TOP_DOWN = 0 //placed from top to bottom
        const val BOTTOM_UP = 1 //placed from bottom to top
        const val LEFT_TO_RIGHT = 2 //placed from left to right
        const val RIGHT_TO_LEFT = 3 //placed from right to left
        const val ALIGN_LEFT = 0
        const val ALIGN_TOP = 0
        const val ALIGN_RIGHT = 1
        const val ALIGN_BOTTOM = 1
        const val ALIGN_CENTER = 2
    }
}
