/*
 * Keeps per-game win and loss statistics and hands their storage, plus saved game states, puzzle
 * solutions and puzzle results, to a subclass. win, lose, clear and restartLastLostGame each read
 * a Statistics through getStatistics, change its counters and write it back through storeSync. win
 * writes on the calling thread, while lose, clear and restartLastLostGame pass the write to
 * activity.async. win and lose do nothing for a game that has not started.
 */
package com.telsafen.android.storage

import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.solitaires.Puzzles
import com.telsafen.android.ui.BaseActivity
import java.io.File
import java.io.InputStream
import java.io.OutputStream

abstract class Storage(val activity: BaseActivity) {
    /**
     * Inclusive range, so count of 3:7 is 7 - 3 + 1 = 5.
     */
    class Range(var first: Int, var second: Int) {
        val count: Int
            get() = second - first + 1

        override fun toString(): String {
            return "$first:$second"
        }
    }

    abstract val allStateFiles: Array<File>
    abstract val allStatistics: Array<StatisticsAndState>
    abstract val allPuzzleSolutions: Array<File>

    abstract fun storeSync(gameId: Int, statistics: Statistics)
    abstract fun hasStoreStateV2(gameId: Int, puzzleNumber: Int): Boolean

    /**
     * Counts a win, extends the current series and raises bestSeries when it is passed. bestTime
     * changes only for a positive time below the stored one, or when none is stored (<= 0). For
     * example, a stored 120 and a time of 95 give 95.
     */
    fun win(game: GamePlay, time: Int) {
        if (!game.isStarted) {
            return
        }
        val gameId = game.gameID
        val statistics = getStatistics(gameId)
        statistics.wins += 1
        statistics.currentSeries += 1
        if (statistics.currentSeries > statistics.bestSeries) {
            statistics.bestSeries = statistics.currentSeries
        }

        // Captured before bestTime changes, so the seeding below uses the old best rather than
        // this win's time.
        val previousBestTime = statistics.bestTime
        if (time > 0 && (statistics.bestTime <= 0 || time < statistics.bestTime)) {
            statistics.bestTime = time
        }

        // With no earlier average, a bestTime from before this win seeds the sum. On a first win
        // in 90 the sum becomes 90 with count 1.
        if (statistics.averageCount == 0 && previousBestTime > 0) {
            statistics.averageTime = previousBestTime
            statistics.averageCount += 1
        }
        statistics.averageTime += time
        statistics.averageCount += 1
        // Written on the calling thread, unlike the asynchronous writes in lose and
        // restartLastLostGame.
        storeSync(gameId, statistics)
    }


    fun lose(game: GamePlay) {
        if (!game.isStarted) {
            return
        }
        val gameId = game.gameID

        val statistics = getStatistics(gameId)
        // Records the start pack and the series as it stands before the series is zeroed below.
        LostGame.store(activity, gameId, game.pack.startPack, statistics.currentSeries)
        statistics.losses += 1
        statistics.currentSeries = 0

        activity.async { storeSync(gameId, statistics) }
    }


    fun clear(gameID: Int, finish: Runnable) {
        activity.async {
            // A fresh Statistics replaces the stored one, and finish is posted back through
            // activity.post only after the write has run.
            storeSync(gameID, Statistics())
            activity.post { finish.run() }
        }
    }

    /**
     * Takes back one loss. When no losses remain, the series becomes the win count: wins 5 and
     * losses 1 give losses 0 and series 5. Otherwise prevSeries is added: losses 3, series 0 and
     * prevSeries 4 give losses 2 and series 4.
     */
    fun restartLastLostGame(gameID: Int, prevSeries: Int) {
        val statistics = getStatistics(gameID)
        statistics.losses -= 1
        if (statistics.losses <= 0) {
            statistics.currentSeries = statistics.wins
        } else {
            statistics.currentSeries += prevSeries
        }
        activity.async { storeSync(gameID, statistics) }
    }


    abstract fun restoreStateFile(filename: String, stream: InputStream)
    abstract fun restorePuzzleSolution(filename: String, stream: InputStream)
    abstract fun getPuzzleSolution(gameID: Int, number: Int): File

    abstract fun storeStateV2(gameID: Int, puzzleNumber: Int, storedData: String)
    abstract fun loadStateV2(gameID: Int, puzzleNumber: Int): Map<String, String>?
    abstract fun getStatistics(gameID: Int): Statistics
    /**
     * One past the games played, so 3 wins and 2 losses give game number 6.
     */
    fun getNextGameNumber(gameID: Int): Int {
        val statistics = getStatistics(gameID)
        return statistics.wins + statistics.losses + 1
    }

    abstract fun deleteGameData(gameID: Int)
    abstract fun deleteStateV2(gameID: Int, puzzleNumber: Int)
    abstract fun setCurrentPuzzle(gameID: Int, number: Int)
    abstract fun getCurrentPuzzle(gameID: Int): Int

    abstract fun getPuzzleStatistics(gameID: Int, number: Int): Puzzles.Statistics

    abstract fun getSolvedPuzzles(gameID: Int): Array<Range>

    abstract fun savePuzzleStatistics(stream: OutputStream)

    abstract fun restorePuzzleStatistics(data: ByteArray): Boolean
    abstract fun storePuzzleResult(gameID: Int, number: Int, time: Int, moves: Int, demo: String)
    abstract fun clearPuzzleResults(gameID: Int)
}
