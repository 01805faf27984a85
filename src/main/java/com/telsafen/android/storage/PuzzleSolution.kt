package com.telsafen.android.storage

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * The best recorded solution of one puzzle: its game id, its puzzle number and the demo, which is
 * the start layout, ";" and the move codes. The file ("<gameID>-<number>.250demo") is text with
 * one "key:value" line each, like the state files, and names its game and puzzle, so a shared
 * file can be opened and replayed on another device.
 */
class PuzzleSolution(val gameID: Int, val number: Int, val demo: String) {

    /**
     * Replaces the file. A failed write is only logged.
     */
    fun store(file: File) {
        try {
            file.writeText("$GAME_KEY:$gameID\n$NUMBER_KEY:$number\n$DEMO_KEY:$demo\n")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val GAME_KEY = "game"
        private const val NUMBER_KEY = "puzzle"
        private const val DEMO_KEY = "demo"

        /**
         * Null for a missing or unreadable file, or one that is not a solution.
         */
        fun load(file: File): PuzzleSolution? =
            try {
                file.inputStream().use { load(it) }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } catch (e: SecurityException) {
                e.printStackTrace()
                null
            }

        /**
         * Each line is split at its first ':', since the demo holds colons itself. The solution
         * needs all three keys, with numbers for the game and the puzzle and a non-empty demo.
         */
        fun load(stream: InputStream): PuzzleSolution? {
            val map = HashMap<String, String>()
            try {
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).forEachLine { line ->
                    val pos = line.indexOf(':')
                    if (pos > 0)
                        map[line.substring(0, pos).trim()] = line.substring(pos + 1).trim()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

            val gameID = map[GAME_KEY]?.toIntOrNull() ?: return null
            val number = map[NUMBER_KEY]?.toIntOrNull() ?: return null
            val demo = map[DEMO_KEY] ?: return null
            return if (demo.isEmpty()) null else PuzzleSolution(gameID, number, demo)
        }
    }
}
