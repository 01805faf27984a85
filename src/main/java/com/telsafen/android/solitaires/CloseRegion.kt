/*
 * Represents index ranges as a first index plus a length. They are made either by decoding a
 * count-prefixed list from a BitStack or by scanning a mask for runs of set bits, since the
 * constructor is private.
 */
package com.telsafen.android.solitaires

class CloseRegion private constructor(val first: Int, val length: Int) {

    companion object {
        @JvmName("load")
        fun load(stack: BitStack): Array<CloseRegion> {
            val count = stack.readIntF(3, 8)
            // A count of zero returns an empty array and reads nothing more from the stack.
            if (count == 0)
                return emptyArray<CloseRegion>()

            return Array(count) {
                val first = stack.readInt(4, 8)
                // Length is stored minus one, so a stored 0 means length 1 and a decoded region is
                // never empty.
                val length = stack.readInt(4, 8) + 1
                CloseRegion(first, length)
            }
        }

        // Groups runs of consecutive set bits (lowest 31 bits) of the mask into regions
        @JvmName("fromMask")
        fun fromMask(mask: Int): Array<CloseRegion> {
            val firsts = IntArray(31)
            val lengths = IntArray(31)
            var count = 0

            var b = 1
            for (i in 0 until 31) {
                if (mask and b != 0) {
                    if (count > 0) {
                        val last = count - 1
                        val first = firsts[last]
                        val length = lengths[last]
                        // The previous run grows only when bit i directly follows it; e.g. mask
                        // 0b1101 gives regions (0,1) and (2,2).
                        if (first + length == i)
                            lengths[last]++
                        else {
                            firsts[count] = i
                            lengths[count] = 1
                            count++
                        }
                    } else {
                        firsts[count] = i
                        lengths[count] = 1
                        count++
                    }
                }
                b = b shl 1
            }

            if (count <= 0)
                return emptyArray<CloseRegion>()

            return Array(count) {
                CloseRegion(firsts[it], lengths[it])
            }
        }
    }
}
