/*
 * Holds one game's win, loss, time and series counters. It fills them from a Cursor and writes
 * them into ContentValues under the same column names, and it formats them as display text. Win
 * and loss shares are computed in hundredths of a percent, so the two shown percentages add up to
 * exactly 100%.
 */
package com.telsafen.android.storage

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import com.telsafen.android.solitaires.Utils
import java.text.NumberFormat
import java.util.Locale

open class Statistics  {
    var wins: Int = 0
    var losses: Int = 0
    var bestTime: Int = 0
    var currentSeries: Int = 0
    var bestSeries: Int = 0
    var averageTime: Int = 0
    var averageCount: Int = 0

    constructor ()

    constructor (cursor: Cursor) {
        wins = cursor.getInt(cursor.getColumnIndexOrThrow("wins"))
        losses = cursor.getInt(cursor.getColumnIndexOrThrow("losses"))
        bestTime = cursor.getInt(cursor.getColumnIndexOrThrow("best_time"))
        currentSeries = cursor.getInt(cursor.getColumnIndexOrThrow("series"))
        bestSeries = cursor.getInt(cursor.getColumnIndexOrThrow("best_series"))
        averageTime = cursor.getInt(cursor.getColumnIndexOrThrow("average_time"))
        averageCount = cursor.getInt(cursor.getColumnIndexOrThrow("average_count"))
    }

    open fun getContentValues(values: ContentValues) {
        values.put("wins", wins)
        values.put("losses", losses)
        values.put("best_time", bestTime)
        values.put("series", currentSeries)
        values.put("best_series", bestSeries)
        values.put("average_time", averageTime)
        values.put("average_count", averageCount)
    }

    // Percentage of wins in hundredths of a percent, rounded
    private val winsPercent: Int
        get() {
            // With 2 wins and 1 loss: 200000/3 = 66666; the last digit 6 rounds up, giving 6667,
            // shown as 66.67%. The callers rule out a zero total before this runs.
            val value = wins * 100000L / (wins + losses)
            val last = (value % 10).toInt()
            return ((value / 10) + if (last >= 5) 1 else 0).toInt()
        }

    val total: Int
        get() = wins + losses

    @SuppressLint("DefaultLocale")
    private fun getResult(value: Int, percent: Double): String {
        val format = NumberFormat.getPercentInstance()
        format.minimumFractionDigits = 2
        format.maximumFractionDigits = 2
        return String.format(Locale.getDefault(), "%d (%s)", value, format.format(percent))
    }

    val winsText: String get() {
        if (wins == 0 && losses == 0)
            return Utils.intToString(0)
        // Shares of 0 and 100% skip the division. The hundredths value is divided by 10000 because
        // the percent format multiplies by 100.
        val percent = if (wins == 0) 0 else if (losses == 0) 10000 else winsPercent
        return getResult(wins, percent / 10000.0)
    }

    val lossesText: String get() {
        if (losses == 0 && wins == 0)
            return Utils.intToString(0)
        // Losses take the remainder of the wins share, so a wins value of 6667 gives 3333, shown
        // as 33.33%.
        val percent = if (losses == 0) 0 else if (wins == 0) 10000 else 10000 - winsPercent
        return getResult(losses, percent / 10000.0)
    }

    val totalText: String get() =
        Utils.intToString(wins + losses)

    val bestTimeText: String get() =
        if (bestTime == 0) "-" else Utils.secondsToString(bestTime)

    val currentSeriesText: String get() =
        Utils.intToString(currentSeries)

    val bestSeriesText: String get() =
        Utils.intToString(bestSeries)

    /**
     * averageTime is divided by averageCount, so it acts as a total: 600 over 4 games shows 150
     * seconds. With no count, the best time stands in as a one-game average, and with neither the
     * text is "-".
     */
    val averageTimeText: String get() {
        var time: Int
        var count = averageCount
        if (count == 0) {
            time = bestTime
            count = if (bestTime > 0) 1 else 0
        } else
            time = averageTime
        return if (count == 0) "-" else Utils.secondsToString(time / count)
    }
}
