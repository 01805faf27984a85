/*
 * Vertical counterpart of CoordinateX: turns a Coordinate into the top or bottom pixel edge of a
 * card slot, measured from the top border, the screen bottom, or a center line passed in as
 * screenCenter.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.cards.CardData

class CoordinateY : Coordinate {

    constructor(stack: BitStack) : super(stack)

    constructor(type: Int, pos: Int, offset: Boolean) : super(type, pos, offset)

    /**
     * Top and bottom anchors step by data.height, while the centered types step by halfCardHeight
     * * 2 around screenCenter; an unknown type returns topBorder.
     */
    fun getTop(topBorder: Int, screenHeight: Int, data: CardData, addOffset: Int,
               screenCenter: Int, halfCardHeight: Int): Int {
        when (type) {
            Coordinate.FROM_TOP -> {
                var delta = topBorder + pos * data.height
                if (isOffset) {
                    delta += addOffset
                }
                return delta
            }
            // From the bottom, pos 0 with screenHeight 1000 and height 150 gives topBorder + 850,
            // so the card ends at the bottom edge, and the offset moves it up.
            Coordinate.FROM_BOTTOM -> {
                var delta = topBorder + (screenHeight - (pos + 1) * data.height)
                if (isOffset) {
                    delta -= addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER -> {
                var delta = topBorder + (screenCenter + pos * halfCardHeight * 2)
                if (isOffset) {
                    delta += if (0 <= pos ) addOffset else -addOffset
                }
                return delta
            }
            // Starts half a card above screenCenter so pos 0 is centered on it; with
            // halfCardHeight 75 and pos 1, the top is screenCenter + 75.
            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> {
                var delta = topBorder + (screenCenter - halfCardHeight + pos * halfCardHeight * 2)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
        }
        return topBorder
    }

    /**
     * Bottom edge, mirroring getTop: from the top, pos 0 gives topBorder + data.height, and for
     * the half-card centered type the edge lies halfCardHeight below screenCenter plus the pos
     * steps.
     */
    fun getBottom(topBorder: Int, screenHeight: Int, data: CardData, addOffset: Int,
                  screenCenter: Int, halfCardHeight: Int): Int {
        when (type) {
            Coordinate.FROM_TOP -> {
                var delta = topBorder + (pos + 1) * data.height
                if (isOffset) {
                    delta += addOffset
                }
                return delta
            }
            Coordinate.FROM_BOTTOM -> {
                var delta = topBorder + (screenHeight - pos * data.height)
                if (isOffset) {
                    delta -= addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER -> {
                var delta = topBorder + (screenCenter + pos * halfCardHeight * 2)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
            Coordinate.FROM_CENTER_PLUS_HALF_CARD -> {
                var delta = topBorder + (screenCenter + halfCardHeight + pos * halfCardHeight * 2)
                if (isOffset) {
                    delta += if (0 <= pos) addOffset else -addOffset
                }
                return delta
            }
        }
        return topBorder
    }
}
