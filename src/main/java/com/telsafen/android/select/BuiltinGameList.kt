/*
 * Builds the list of built-in games from the games_list raw resource and keeps each game's saved
 * customization in the settings. The resource starts with a group count byte, and each group then
 * reads its name and its games from the same stream in turn. Each game is also given a catalogue
 * built from the catalog.txt asset. Group ids come from file order before sorting, and game ids
 * add the game's position to its group id; getGameById relies on this to search only one group.
 * Customizations are stored as one string of "id,value;" entries that is parsed at load and
 * rebuilt whenever a value changes.
 */
package com.telsafen.android.select

import android.content.res.Resources
import android.util.Log
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.BaseActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Scanner
import java.util.Vector

internal open class BuiltinGameList(val activity: BaseActivity) : GameManager() {
    private val groups: Array<Group>
    val allGames: Array<GameInfo>

    override fun getGroups(): Array<Group> = groups

    private class GamesGroup(res: Resources, stream: InputStream, groupIndex: Int, puzzleCatalog: HashMap<Int, Int>) : Group() {
        override val id: Int = groupIndex shl 8

        override val name: String

        override val games: Array<GameInfo>

        init {
            val lowByte = stream.read()
            val highByte = stream.read()
            // The name is a 16-bit little-endian offset from rules000: bytes 0x05 and 0x01 give
            // rules000 + 261.
            val nameID = R.string.rules000 + (lowByte and 0xFF) + ((highByte and 0xFF) shl 8)
            name = res.getString(nameID)

            val count = stream.read()
            // Ids are set before sorting, so they follow file order: game 3 of group 2 gets
            // 0x0203, which is 515.
            games = Array<GameInfo>(count) { BuiltinGameInfo(res, stream, id or it, puzzleCatalog) }
            games.sort()
        }
    }

    private fun loadPuzzleCatalog(): HashMap<Int, Int> {
        val catalog = HashMap<Int, Int>()
        try {
            activity.assets.open("catalog.txt").use { input ->
                BufferedReader(InputStreamReader(input)).use { reader ->
                    var index = 0
                    reader.forEachLine { line ->
                        val data = line.split(":")
                        if (data.size == 2) {
                            try {
                                // Values above 10 are rounded down to a multiple of 5, so 23
                                // becomes 20 while 10 stays 10; lines without exactly one colon
                                // are skipped without a log entry.
                                var maxIndex = data[1].toInt()
                                if (maxIndex > 10)
                                    maxIndex = maxIndex / 5 * 5
                                catalog[data[0].toInt()] = maxIndex
                            } catch (e: NumberFormatException) {
                                // The logged line number counts from zero.
                                Log.e("catalog.txt", "Invalid line #$index : \"$line\"")
                            }
                        }
                        index++
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return catalog
    }

    init {
        val res = activity.resources
        val puzzleCatalog = loadPuzzleCatalog()
        // The first byte of the resource is the number of groups that follow.
        groups = res.openRawResource(R.raw.games_list).use { input ->
            Array<Group>(input.read()) {
                GamesGroup(res, input, it, puzzleCatalog)
            }
        }

        groups.sort()

        val games = Vector<GameInfo>()
        for (group in groups)
            games.addAll(group.games)
        games.sort()
        allGames = games.toTypedArray()
    }

    fun loadCustomization() {
        var data = activity.settings.customizationData
        // Null saved data is handled like an empty string.
        if (data == null)
            data = ""

        // Games that are not in the saved data must end up at 0, so every value is reset first.
        for (info in allGames)
            info.customization = 0

        if (data.isNotEmpty()) {
            val scanner = Scanner(data)
            scanner.useDelimiter(";")
            while (scanner.hasNext()) {
                val entry = scanner.next()
                val pos = entry.indexOf(',')
                // An entry needs at least one character before the comma; entries with bad numbers
                // or unknown ids are skipped.
                if (pos > 0) {
                    try {
                        val id = entry.substring(0, pos).toInt()
                        val customization = entry.substring(pos + 1).toInt()
                        val info = getGameById(id)
                        info?.customization = customization
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    fun setCustomization(gameId: Int, customization: Int) {
        val info = getGameById(gameId)
        // Nothing is written back when the game is unknown or the value is unchanged.
        if (info == null || info.customization == customization)
            return

        info.customization = customization
        val data = StringBuilder()
        for (game in allGames) {
            // Only nonzero values are saved, since 0 is what loadCustomization restores by
            // default; game 515 with value 2 is written as "515,2;".
            if (game.customization != 0) {
                data.append(game.id).append(',').append(game.customization).append(';')
            }
        }
        activity.settings.customizationData = data.toString()
    }

    fun getGameById(id: Int): GameInfo? {
        // The high byte of a game id is its group id, so only that group is searched, and the
        // search stops there even if the game is not found.
        val groupId = id and 0xFF00
        for (group in groups) {
            if (group.id == groupId) {
                for (game in group.games)
                    if (game.id == id)
                        return game
                break
            }
        }
        return null
    }

    fun getRandomGame(): GameInfo {
        val index = (Math.random() * allGames.size).toInt()
        // If the index ever comes out equal to the size, it is clamped to the last game.
        return allGames[if (index >= allGames.size) allGames.size - 1 else index]
    }
}
