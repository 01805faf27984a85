/*
 * Keeps, for each game ID, a file of starting packs from lost games, each stored with a series
 * value, newest first. Each record is one size byte holding the pack length plus 8, then eight
 * series bytes low byte first, then the pack bytes. The first store prepends one record to the
 * existing file, the second rewrites the file from a list, and loadAll parses the records back
 * into LostGame objects. Packs made only of zero bytes are not written by the first store and not
 * returned by loadAll. Both store methods hand their file work to activity.async.
 */
package com.telsafen.android.storage

import android.annotation.SuppressLint
import android.content.Context
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.GameActivity
import java.io.IOException
import java.util.Locale
import java.util.Vector

/**
 * Holds one record: the series value stored with it and the raw pack bytes.
 */
class LostGame private constructor (val prevSeries: Int, val startPack: ByteArray)  {

    companion object {
        @Suppress("PrivatePropertyName")
        private const val MAX_COUNT = 100

        /**
         * For example, gameID 3 gives lost3.data.
         */
        @SuppressLint("DefaultLocale")
        fun getFilename(gameID: Int): String = String.format(Locale.getDefault(), "lost%d.data", gameID)

        /**
         * Reads the whole file into one array sized by available(). A missing or unreadable file,
         * a short read or running out of memory all give null.
         */
        private fun loadData(context: BaseActivity, gameID: Int): ByteArray? {
            try {
                context.openFileInput(getFilename(gameID)).use {
                    val size = it.available()
                    val data = ByteArray(size)
                    if (it.read(data) == size)
                        return data
                }
            } catch (e: IOException) {
                e.printStackTrace()

            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
            return null
        }

        // Record header: 1 size byte, then 8 series bytes (low byte first)
        private fun copySizeAndSeriesToArray(size: Int, series: Int, array: ByteArray) {
            array[0] = size.toByte()
            var value = series
            // Fills bytes 1 to 8 by shifting 8 bits on each pass; series 300 gives 0x2C, 0x01,
            // then zeros.
            for (i in 1..8) {
                array[i] = (value and 0xff).toByte()
                value = value shr 8
            }
        }

        fun store(activity: BaseActivity, gameID: Int, startPack: ByteArray, series: Int) {
            // A pack of only zero bytes is not stored at all.
            var wasChanged = false
            for (b in startPack)
                if (b != 0.toByte()) {
                    wasChanged = true
                    break
                }
            if (wasChanged) {
                activity.async {
                    val oldData = loadData(activity, gameID)
                    val buffer = ByteArray(9)
                    // The size byte keeps only the low 8 bits of pack size + 8, so a pack longer
                    // than 247 bytes does not read back with its true length.
                    copySizeAndSeriesToArray(startPack.size + 8, series, buffer)
                    val filename = getFilename(gameID)
                    // The old contents were loaded above, so the file can be deleted and rewritten
                    // as the new record followed by the old data.
                    activity.deleteFile(filename)
                    try {
                        activity.openFileOutput(filename, Context.MODE_PRIVATE).use {
                            it.write(buffer)
                            it.write(startPack)
                            if (oldData != null) {
                                // Caps the old data at MAX_COUNT records of this pack's size. With
                                // a 52-byte pack each record is 61 bytes, so at most 6100 old
                                // bytes are kept. The file then holds up to 101 records, of which
                                // loadAll reads 100. The cut assumes the old records have the same
                                // length.
                                val maxSize = (startPack.size + 9) * MAX_COUNT
                                if (oldData.size < maxSize)
                                    it.write(oldData)
                                else
                                    it.write(oldData, 0, maxSize)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun store(activity: GameActivity, gameId: Int, games: Vector<LostGame>) {
            activity.async {
                val buffer = ByteArray(9)
                val filename = getFilename(gameId)
                // Replaces the file with exactly the given games in list order; an empty list
                // leaves an empty file.
                activity.deleteFile(filename)
                try {
                    activity.openFileOutput(filename, Context.MODE_PRIVATE).use {
                        for (game in games) {
                            copySizeAndSeriesToArray(game.startPack.size + 8, game.prevSeries, buffer)
                            it.write(buffer)
                            it.write(game.startPack)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        fun loadAll(activity: GameActivity, gameId: Int): Vector<LostGame> {
            val result = Vector<LostGame>()

            val data = loadData(activity, gameId)
            if (data != null) {
                var index = 0
                // Stops after MAX_COUNT records, at a record that runs past the end of data, or at
                // a record whose size byte is 8 or less.
                while(index < data.size && result.size < MAX_COUNT) {
                    var size = (data[index].toInt() and 0xFF)
                    if (index + size + 1 > data.size)
                        break

                    var value: Int = 0
                    // Reads bytes 8 down to 1, so byte 1 ends up lowest. Only the last four shifts
                    // survive in an Int, which matches the four meaningful bytes an Int was
                    // written with.
                    for (i in 8 downTo 1)
                        value = (value shl 8) or (data[index + i].toInt() and 0xFF)

                    size -= 8
                    if (size > 0) {
                        val array = ByteArray(size)
                        System.arraycopy(data, index + 9, array, 0, size)

                        // index advances even for an all-zero pack, so such a record is skipped
                        // rather than ending the scan.
                        index += size + 9
                        for (b in array)
                            if (b != 0.toByte()) {
                                result.add(LostGame(value, array))
                                break
                            }
                    } else
                        break
                }
            }
            return result
        }
    }
}
