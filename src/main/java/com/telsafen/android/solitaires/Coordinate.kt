/*
 * Holds one axis of a layout position: an anchor type, a position counted in card sizes, and a
 * flag for adding an extra offset, either read from a BitStack or given directly.
 */
package com.telsafen.android.solitaires

abstract class Coordinate {
    val type: Int
    val pos: Int
    val isOffset: Boolean

	constructor(stack: BitStack) {
		type = stack.readInt(2)
        var pos = stack.readInt(1, 5)
        // centered coordinates store signed positions without zero
        if (type > Coordinate.FROM_RIGHT && 0 != pos) {
            // For example, a read of 3 becomes -6 and 9 becomes 1.
            pos = when {
                pos < 9 -> pos - 9
                else -> pos - 8
            }
        }
        this.pos = pos
        isOffset = stack.readFlag()
	}

	constructor(type: Int, pos: Int, offset: Boolean) {
        this.type = type
        this.pos = pos
        this.isOffset = offset
	}

	companion object {
		const val FROM_LEFT = 0
		const val FROM_RIGHT = 1
		const val FROM_CENTER = 2
		const val FROM_CENTER_PLUS_HALF_CARD = 3
		/**
		 * Vertical anchors reuse the values of FROM_LEFT and FROM_RIGHT.
		 */
		const val FROM_TOP = 0
		const val FROM_BOTTOM = 1
	}
}
