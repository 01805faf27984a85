package com.telsafen.android.solitaires

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.select.GameInfo
import com.telsafen.android.solitairelib.R
import com.telsafen.android.storage.PuzzleSolution
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity

import java.io.File
import java.io.IOException
import java.net.URL

/**
 * The numbered puzzles of the built-in games. A game has getPuzzleCount() puzzles (assets/catalog.txt),
 * numbered from 0 and shown from 1; a number outside that range is refused. A puzzle is a fixed
 * start layout, a snapshot V2, fetched from the game's server as "<server>/puzzles/<gameID>-<number>"
 * the first time it is played and kept in files/puzzles. The results live in Storage; a puzzle's
 * best solution is a PuzzleSolution file that can be replayed, shared and opened again.
 */
class Puzzles(private val activity: GameActivity) {

    /**
     * One puzzle's results and those of all the game's puzzles. The per-puzzle averageTime and
     * averageMoves are stored totals, which the statistics view divides by playedTimes; totalTime
     * and totalMoves are already the averages over every play of every puzzle of the game.
     */
    class Statistics(
        val solvedCount: Int,
        val bestTime: Int,
        val bestMoves: Int,
        val playedTimes: Int,
        val averageTime: Int,
        val averageMoves: Int,
        val totalTime: Int,
        val totalMoves: Int
    )

    private val folder: File
        get() {
            val dir = File(activity.filesDir, FOLDER)
            if (!dir.exists() && !dir.mkdir())
                Log.e("Puzzles", "Error of creating directory " + dir.absolutePath)
            return dir
        }

    private fun isInCatalog(info: GameInfo, number: Int): Boolean =
        number >= 0 && number < info.getPuzzleCount()

    private fun getFile(info: GameInfo, number: Int) = File(folder, "${info.id}-$number")

    fun isPuzzleDownloaded(info: GameInfo, number: Int): Boolean =
        isInCatalog(info, number) && getFile(info, number).exists()

    /**
     * The puzzle's start layout. A puzzle not on the device yet is fetched from the servers, in
     * turn, on the calling thread, so callers run this in the background. Null for a number
     * outside the catalog, or when no server gives the layout.
     */
    fun getPuzzle(info: GameInfo, number: Int): String? {
        if (!isInCatalog(info, number))
            return null

        val file = getFile(info, number)
        synchronized(this) {
            try {
                if (file.exists())
                    file.readText().trim().let { if (it.isNotEmpty()) return it }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            for (server in BaseActivity.SERVERS) {
                val data = try {
                    Utils.readURL(URL("$server/$FOLDER/${info.id}-$number"))
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                } ?: continue

                // A layout lists its piles as "label:cards".
                val layout = String(data, Charsets.UTF_8).trim()
                if (!layout.contains(':'))
                    continue

                // A failed write is only logged; the layout is still played.
                try {
                    file.writeText(layout)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return layout
            }
        }
        return null
    }

    /**
     * The puzzle after number, back to the first after the last one; -1, a random game, for a game
     * without puzzles.
     */
    fun getNextNumber(info: GameInfo, number: Int): Int {
        val count = info.getPuzzleCount()
        return if (count > 0) (number + 1) % count else -1
    }

    /**
     * Lists the solved puzzles of the game by their shown numbers, runs joined: "1-5, 7".
     */
    fun showSolvedPuzzles(info: GameInfo) {
        val ranges = activity.storage.getSolvedPuzzles(info.id)
        val text = StringBuilder(activity.getString(R.string.solved_puzzles)).append(": ")
        if (ranges.isEmpty())
            text.append('0')
        else
            ranges.joinTo(text, ", ") { range ->
                if (range.first == range.second)
                    "${range.first + 1}"
                else
                    "${range.first + 1}-${range.second + 1}"
            }

        Dialog.showMessage(activity, text.toString())
    }

    /**
     * Replays the stored solution of the puzzle.
     */
    fun startDemo(info: GameInfo, number: Int) {
        showDemo(PuzzleSolution.load(activity.storage.getPuzzleSolution(info.id, number)))
    }

    /**
     * Offers the stored solution file to other apps.
     */
    fun sendDemo(info: GameInfo, number: Int) {
        val file = activity.storage.getPuzzleSolution(info.id, number)
        if (!file.exists())
            return

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, info.name + " #" + (number + 1))
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                activity.applicationContext.packageName + ".provider", file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_your_solution)))
    }

    /**
     * Replays a solution file picked by the user, such as one shared from another device.
     */
    fun openDemo(uri: Uri) {
        val solution = try {
            activity.contentResolver.openInputStream(uri)?.use { PuzzleSolution.load(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: SecurityException) {
            e.printStackTrace()
            null
        }
        showDemo(solution)
    }

    /**
     * A solution of a game that is not a built-in one, or of a puzzle outside its catalog, is
     * refused as an invalid file.
     */
    private fun showDemo(solution: PuzzleSolution?) {
        val info = solution?.let { activity.getGameById(it.gameID) } as? BuiltinGameInfo
        if (solution == null || info == null || !isInCatalog(info, solution.number)) {
            Dialog.showMessage(activity, R.string.invalid_file_content)
            return
        }

        activity.showPage(Demo.create(activity, info, solution.demo, solution.number).page, true)
    }

    companion object {
        private const val FOLDER = "puzzles"
    }
}
