/*
 * Turns a horizontal Coordinate into pixel edges of a card slot, measured from the left border,
 * from the right edge of the screen width, or from its center, in steps of the card width from
 * CardData. When isOffset is set, addOffset moves the edge away from the anchor.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.cards.CardData

class CoordinateX : Coordinate {

    constructor(stack: BitStack) : super(stack)

    constructor(type: Int, pos: Int, offset: Boolean) : super(type, pos, offset)

    /**
     * With leftBorder 10, screenWidth 800, card width 100 and pos 0 from the right, the result is
     * 10 + 800 - 100 = 710, so the card touches the right edge. An unknown type returns
     * leftBorder.
     */
    fun getLeft(leftBorder: Int, screenWidth: Int, data: CardData, addOffset: Int): Int {
        when (type) {
            Coordinate.FROM_LEFT -> {
                var delta = leftBorder + pos * data.width
                if (isOffset) {
                    delta += addOffset
                }
                return delta
            }
            Coordinate.FROM_RIGHT -> {
                var delta = leftBorder + (screenWidth - (pos + 1) * data.width)
                if (isOffset) {
                    delta -= addOffset
                }
                return delta
            }
            // pos 0 puts the card's left edge on the center line, while the half-card type below
            // shifts back half a card so pos 0 is centered. The offset follows the sign of pos,
            // with 0 counted as positive.
            Coordinate.FROM_CENTER -> {
                var delta = leftBorder + (screenWidth / 2 + pos * data.width)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> {
                var delta = leftBorder + (screenWidth / 2 - data.width / 2 + pos * data.width)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
        }
        return leftBorder
    }

    /**
     * Right edge in pixels, mirroring getLeft; from the left, pos 2 with width 100 gives
     * leftBorder + 300.
     */
    fun getRight(leftBorder: Int, screenWidth: Int, data: CardData, addOffset: Int): Int {
        when (type) {
            Coordinate.FROM_LEFT -> {
                var delta = leftBorder + (pos + 1) * data.width
                if (isOffset) {
                    delta += addOffset
                }
                return delta
            }
            Coordinate.FROM_RIGHT -> {
                var delta = leftBorder + (screenWidth - pos * data.width)
                if (isOffset) {
                    delta -= addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER -> {
                var delta = leftBorder + (screenWidth / 2 + pos * data.width)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> {
                var delta = leftBorder + (screenWidth / 2 + data.width / 2 + pos * data.width)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
        }
        return leftBorder
    }
}
