/*
 * Reads a byte array as a stream of bits, most significant bit first. pos indexes the current byte
 * and mask the bit within it, from 0 to 7. Every read advances both and rolls into the next byte
 * after eight bits. Reads past the end yield zero bits instead of failing. toString and the String
 * constructor convert bytes to and from letter pairs, and resetPos rewinds to the start.
 */
package com.telsafen.android.solitaires

open class BitStack
{
    private var data: ByteArray
    private var pos = 0
    private var mask = 0

    constructor() { data = ByteArray(DATA_QUANTUM) }
    constructor(data: ByteArray) {
        this.data = ByteArray(data.size)
        System.arraycopy(data, 0, this.data, 0, data.size)
    }
    // Each byte is stored as two letters, one per nibble, starting at 'A'
    constructor(data: String) {
        // Example: "BC" gives (1 shl 4) or 2 = 0x12; an odd trailing letter is dropped.
        this.data = ByteArray(data.length / 2) { index ->
            val i = index * 2
            ((data[i].code - 'A'.code shl 4) or (data[i + 1].code - 'A'.code)).toByte()
        }
    }
    override fun toString(): String {
        // Encodes only the bytes up to the current read position, counting a partly read byte as
        // whole.
        val result = CharArray(getDataSize() * 2) { index ->
            val i = data[index / 2]
            when (index % 2) {
                0 -> (((i.toInt() shr 4) and 0x0f) + 'A'.code).toChar()
                else ->((i.toInt() and 0x0f) + 'A'.code).toChar()
            }
        }

        return String(result)
    }

    private fun getDataSize(): Int {
        return if (mask == 0) pos else pos + 1
    }

    fun resetPos() {
        pos = 0
        mask = 0
    }

    // True only while nothing has been read, whatever data holds.
    val isEmpty: Boolean
        get() = pos == 0 && mask == 0

    fun readFlag(): Boolean {
        var result = false
        if (pos < data.size) {
            result = data[pos].toInt() and (byteMask[mask]) != 0
            mask++
            pos += mask / 8
            mask %= 8
        }
        return result
    }

    // Reads bitCount bits as an unsigned value, most significant first: byte 0xA0 read with 3
    // gives binary 101 = 5. Bits past the end count as 0, and a read that starts past the end
    // returns 0.
    fun readInt(bitCount: Int): Int {
        if (pos < data.size) {
            var result = 0
            for (j in 0 until bitCount) {
                result = result shl 1
                if (pos < data.size) {
                    if (data[pos].toInt() and (byteMask[mask]) != 0) result = result or 1
                    mask++
                    pos += mask / 8
                    mask %= 8
                }
            }
            return result

        }
        return 0
    }

    // The first bit picks the width: 0 reads bitCount0 - 1 more bits as they are, while 1 reads
    // bitCount1 - 1 bits and adds 1 shl (bitCount0 - 1). With 3 and 5, bits 011 give 3 and bits
    // 10010 give 2 + 4 = 6.
    fun readInt(bitCount0: Int, bitCount1: Int): Int {
        if (pos < data.size) {
            val r: Int
            val bc: Int
            if (data[pos].toInt() and (byteMask[mask]) != 0) {
                bc = bitCount1 - 1
                r = if (bitCount0 > 1) 1 shl (bitCount0 - 1) else 1;
            } else {
                bc = bitCount0 - 1
                r = 0
            }
            mask++
            pos += mask / 8
            mask %= 8

            var result = 0
            for (j in 0 until  bc) {
                result = result shl 1
                if (pos < data.size) {
                    if (data[pos].toInt() and (byteMask[mask]) != 0) {
                        result = result or 1
                    }
                    mask++
                    pos += mask / 8
                    mask %= 8
                }
            }
            return result + r
        }
        return 0
    }

    fun readIntF(bitCount: Int, addBitCount: Int): Int {
        val value = readInt(bitCount)
        // An all-ones value acts as an escape: with 2 and 5, a first value of 3 reads three more
        // bits, so 3 followed by 010 gives 5.
        return if (value == (1 shl bitCount) - 1) value + readInt(addBitCount - bitCount) else value
    }

    companion object {
        private const val DATA_QUANTUM = 4096
        private val byteMask = intArrayOf(0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01)
    }
}
