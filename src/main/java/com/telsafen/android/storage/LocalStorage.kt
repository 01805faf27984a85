/*
 * Keeps game statistics, puzzle results and saved game state on the device. Per-game statistics
 * live in one SQLite database, games.db. Puzzle statistics, the current puzzle and solved-puzzle
 * ranges live in a second one, puzzles.db. Each database method opens a new helper, does its work
 * and closes the helper in a finally block. Saved states are text files in a "state" folder, and
 * puzzle demo files are kept in a "puzzleData" folder, both under the app's files directory. Most
 * failures are caught and printed, so callers get defaults such as empty statistics, -1, null or
 * false instead of exceptions.
 */
package com.telsafen.android.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.telsafen.android.solitaires.Puzzles
import com.telsafen.android.ui.BaseActivity
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Vector

class LocalStorage(activity: BaseActivity) : Storage(activity) {

	/**
	 * Lock shared by storeSync, the puzzle-statistics export and import, storePuzzleResult,
	 * clearPuzzleResults and getSolvedPuzzles, so these never run at the same time on one
	 * instance.
	 */
	private val sync = Any()
	/**
	 * Header line of the export format. restorePuzzleStatistics rejects any data whose first line
	 * differs from it.
	 */
	private val puzzleSaveVersion = "v1"
	/**
	 * Column order of the export format; save and restore must use the same order for the fields
	 * to line up.
	 */
	private val puzzleSaveColumns = arrayOf<String>(
			GAME_ID, NUMBER, BEST_TIME, BEST_MOVES, AVERAGE_COUNT, AVERAGE_TIME, AVERAGE_MOVES)

	/**
	 * Upsert keyed by game id: the query only checks whether a row exists, then update or insert
	 * picks the write. If Statistics fills no STORED_VERSION, CURRENT_DATA_VERSION is written.
	 */
	override fun storeSync(gameId: Int, statistics: Statistics) {
		synchronized(sync) {
			try {
				val db = StatisticsDB(activity)
				try {
					val database = db.writableDatabase
					val gameInfo = ContentValues()
					gameInfo.put(GAME_ID, gameId)
					statistics.getContentValues(gameInfo)
					if (!gameInfo.containsKey(STORED_VERSION)) {
						gameInfo.put(STORED_VERSION, CURRENT_DATA_VERSION)
					}
					val where = "$GAME_ID=$gameId"

					if (database.query(StatisticsDB.CURRENT_TABLE, null, where, null, null, null, null).use { cursor -> cursor.moveToFirst() }) {
						database.update(StatisticsDB.CURRENT_TABLE, gameInfo, where, null)
					} else {
						database.insert(StatisticsDB.CURRENT_TABLE, null, gameInfo)
					}
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Builds Statistics from the first row for the game. If there is no row, or on any failure, it
	 * returns a default Statistics().
	 */
	override fun getStatistics(gameID: Int): Statistics {
		try {
			val db = StatisticsDB(activity)
			try {
				val database = db.readableDatabase
				return database.query(StatisticsDB.CURRENT_TABLE, null, "$GAME_ID=$gameID", null, null, null, null).use { cursor ->
					if (cursor.moveToFirst()) Statistics(cursor) else Statistics()
				}
			} finally {
				db.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
			return Statistics()
		}

	}

	/**
	 * Averages cover every puzzle row of the game, not just the given number. For example, puzzle
	 * 3 with count 2 and time 100 and puzzle 4 with count 1 and time 50 give averageTime 150/3 =
	 * 50 (integer division). The last* values are the requested puzzle's raw running totals. The
	 * best* values stay 0 when that puzzle has no row.
	 */
	override fun getPuzzleStatistics(gameID: Int, number: Int): Puzzles.Statistics {
		val solvedPuzzles = activity.storage.getSolvedPuzzles(gameID)
		var solvedCount = 0
		// Adds up the count of each solved range that the activity's storage reports.
		for (r in solvedPuzzles) {
			solvedCount += r.count
		}

		var bestTime = 0
		var bestMoves = 0
		var lastTime = 0
		var lastMoves = 0
		var lastResultCount = 0
		var averageTime = 0
		var averageMoves = 0
		var averageCount = 0
		try {
			val db = PuzzlesDB(activity)
			try {
				val database = db.readableDatabase
				database.query(PuzzlesDB.STATISTICS_TABLE, null, "$GAME_ID=$gameID", null, null, null, null).use { cursor ->
					val averageCountPos = cursor.getColumnIndexOrThrow(AVERAGE_COUNT)
					val averageTimePos = cursor.getColumnIndexOrThrow(AVERAGE_TIME)
					val averageMovesPos = cursor.getColumnIndexOrThrow(AVERAGE_MOVES)
					val bestTimePos = cursor.getColumnIndexOrThrow(BEST_TIME)
					val bestMovesPos = cursor.getColumnIndexOrThrow(BEST_MOVES)
					val puzzleNumberPos = cursor.getColumnIndexOrThrow(NUMBER)
					if (cursor.moveToFirst()) {
						do {
							val rowNumber = cursor.getInt(puzzleNumberPos)
							if (number == rowNumber) {
								bestTime = cursor.getInt(bestTimePos)
								bestMoves = cursor.getInt(bestMovesPos)
								lastResultCount = cursor.getInt(averageCountPos)
								lastTime = cursor.getInt(averageTimePos)
								averageTime += lastTime
								lastMoves = cursor.getInt(averageMovesPos)
								averageMoves += lastMoves
								averageCount += lastResultCount
							} else {
								averageCount += cursor.getInt(averageCountPos)
								averageTime += cursor.getInt(averageTimePos)
								averageMoves += cursor.getInt(averageMovesPos)
							}
						} while (cursor.moveToNext())
					}
				}

			} finally {
				db.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		// Prevents a division by zero when the game has no puzzle rows or all of their counts are
		// zero.
		if (averageCount > 0) {
			averageTime /= averageCount
			averageMoves /= averageCount
		}

		return Puzzles.Statistics(solvedCount, bestTime, bestMoves, lastResultCount, lastTime, lastMoves, averageTime, averageMoves)
	}

	/**
	 * Writes "v1" and then, for each statistics row of every game, a newline followed by the seven
	 * columns joined by ":". For example, a row with game 5, puzzle 12, best time 30, best moves
	 * 40, count 2, time 70, moves 90 becomes "\n5:12:30:40:2:70:90". An empty table writes only
	 * the header.
	 */
	override fun savePuzzleStatistics(stream: OutputStream) {
		synchronized(sync) {
			try {
				stream.write(puzzleSaveVersion.toByteArray())
				val db = PuzzlesDB(activity)
				try {
					val database = db.readableDatabase
					database.query(PuzzlesDB.STATISTICS_TABLE, null, null, null, null, null, null).use { cursor ->
						if (cursor.moveToFirst()) {
							val positions = IntArray(puzzleSaveColumns.size)
							for (i in positions.indices)
								positions[i] = cursor.getColumnIndexOrThrow(puzzleSaveColumns[i])

							val values = IntArray(positions.size)
							val rowSep = "\n".toByteArray()
							val columnSep = ":".toByteArray()
							do {
								for (i in positions.indices)
									values[i] = cursor.getInt(positions[i])

								// The first value of each row is preceded by the newline and later
								// values by ":", so rows never end with a separator.
								var sep = rowSep
								for (i in values.indices) {
									stream.write(sep)
									stream.write(values[i].toString().toByteArray())
									sep = columnSep
								}
							} while (cursor.moveToNext())
						}
					}
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Returns false when the header line does not match or on any failure. Rows are inserted
	 * alongside what is already in the table, nothing is replaced. Lines with the wrong number of
	 * fields, or with a field that is not an integer, are skipped one by one.
	 */
	override fun restorePuzzleStatistics(data: ByteArray): Boolean {
		return synchronized(sync) {
			try {
				ByteArrayInputStream(data).use {input ->
					val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
					reader.use {
						if (it.readLine() != puzzleSaveVersion)
							// This return leaves restorePuzzleStatistics itself, since
							// synchronized and use are inline.
							return false

						val db = PuzzlesDB(activity)
						try {
							val database = db.writableDatabase
							while (true) {
								val line = reader.readLine() ?: break
								val list = line.split(":")
								if (list.size != puzzleSaveColumns.size)
									continue

								try {
									val values = ContentValues()
									for (i in puzzleSaveColumns.indices)
										values.put(puzzleSaveColumns[i], list[i].toInt())

									database.insert(PuzzlesDB.STATISTICS_TABLE, null, values)
								} catch (e: NumberFormatException) {
									continue
								}
							}
						} finally {
							db.close()
						}
					}
				}
				true
			} catch (e: Exception) {
				e.printStackTrace()
				false
			}
		}
	}

	/**
	 * Creates the folder when it is missing. A failed mkdir is only logged, and the File is
	 * returned anyway.
	 */
	private fun getStateDir(): File {
		val dir = File(activity.filesDir, "state")
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				Log.e("LocalStorage", "Error of creating directory " + dir.absolutePath)
			}
		}

		return dir
	}

	/**
	 * A negative puzzle number names the game's own file, "state<game>". Zero or more names a
	 * per-puzzle file, "state<game>-<number>". deleteGameData depends on this naming.
	 */
	private fun getStateFile(gameID: Int, puzzleNumber: Int): File {
		return if (puzzleNumber >= 0) File(getStateDir(), "state" + gameID + '-' + puzzleNumber) else File(getStateDir(), "state$gameID")
	}

	override val allStateFiles: Array<File>
		get() = try {
			val dir = getStateDir()
			// listFiles returns null when the folder cannot be read; this becomes an empty array.
			dir.listFiles { pathname -> pathname.name.startsWith("state") } ?: emptyArray()
		} catch (e: SecurityException) {
			e.printStackTrace()
			emptyArray()
		}

	/**
	 * Does nothing when the name does not resolve to a file inside the state folder.
	 */
	override fun restoreStateFile(filename: String, stream: InputStream) {
		val file = fileInFolder(getStateDir(), filename) ?: return
		restoreFile(file, stream)
	}

	/**
	 * Compares canonical paths, so a name such as "../x" or "a/../../x" resolves outside dir and
	 * gives null. The added separator also rejects dir itself and sibling folders whose names
	 * start with the same text.
	 */
	private fun fileInFolder(dir: File, filename: String): File? {
		return try {
			val file = File(dir, filename)
			if (file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) file else null
		} catch (e: IOException) {
			e.printStackTrace()
			null
		}
	}

	/**
	 * Truncates the target, then copies the stream in 4096-byte chunks until read returns 0 or -1.
	 * I/O and security errors are logged, which can leave the file partly written.
	 */
	private fun restoreFile(file: File, stream: InputStream) {
		try {
			FileOutputStream(file, false).use { output ->
				val buffer = ByteArray(4096)
				var size = stream.read(buffer)
				while (size > 0) {
					output.write(buffer, 0, size)
					size = stream.read(buffer)
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: SecurityException) {
			e.printStackTrace()
		}

	}

	/**
	 * Parses "key: value" lines, splitting at the first colon and trimming both parts, so "score:
	 * 12:30" gives key "score" and value "12:30". Lines with no colon, a leading colon, or an
	 * empty key or value are skipped. A repeated key keeps its last value. A missing file, read
	 * error or empty result gives null.
	 */
	override fun loadStateV2(gameID: Int, puzzleNumber: Int): Map<String, String>? {
		try {
			val file = getStateFile(gameID, puzzleNumber)
			FileInputStream(file).use { input ->
				BufferedReader(InputStreamReader(input)).use { reader ->
					val map = HashMap<String, String>()
					while (true) {
						val line = reader.readLine() ?: break
						val pos = line.indexOf(':')
						if (pos > 0) {
							val prop = line.substring(0, pos).trim()
							val value = line.substring(pos + 1).trim()
							if (prop.isNotEmpty() && value.isNotEmpty())
								map[prop] = value
						}
					}
					return if (map.isEmpty()) null else map
				}
			}
		} catch (e: IOException) {
			return null
		} catch (e: SecurityException) {
			e.printStackTrace()
			return null
		} catch (e: OutOfMemoryError) {
			e.printStackTrace()
			return null
		}

	}

	/**
	 * The boolean result of delete is ignored; a missing file is not an error.
	 */
	override fun deleteStateV2(gameID: Int, puzzleNumber: Int) {
		try {
			getStateFile(gameID, puzzleNumber).delete()
		} catch (e: SecurityException) {
			e.printStackTrace()
		}

	}

	/**
	 * Overwrites any earlier state with the string's UTF-8 bytes. Errors, including running out of
	 * memory, are only logged.
	 */
	override fun storeStateV2(gameID: Int, puzzleNumber: Int, storedData: String) {
		try {
			val file = getStateFile(gameID, puzzleNumber)
			file.writeBytes(storedData.toByteArray())
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: SecurityException) {
			e.printStackTrace()
		} catch (e: OutOfMemoryError) {
			e.printStackTrace()
		}

	}

	override fun hasStoreStateV2(gameID: Int, puzzleNumber: Int): Boolean {
		return try {
			getStateFile(gameID, puzzleNumber).exists()
		} catch (e: SecurityException) {
			e.printStackTrace()
			false
		}

	}

	/**
	 * For game 7 the name is "state7", so "state7" and "state7-3" match but "state71" does not.
	 * Statistics rows are removed too, while puzzle tables are left alone.
	 */
	override fun deleteGameData(gameID: Int) {
		try {
			// The game's own state file and those of its puzzles ("<name>-<number>").
			val name = getStateFile(gameID, -1).name
			allStateFiles.filter { it.name.substringBefore('-') == name }.forEach { it.delete() }
			activity.deleteFile(LostGame.getFilename(gameID))
			val db = StatisticsDB(activity)
			try {
				db.writableDatabase.delete(StatisticsDB.CURRENT_TABLE, "$GAME_ID=$gameID", null)
			} finally {
				db.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Returns one entry per statistics row. The stored text is passed as null when IS_STORED is 0.
	 * If a failure happens partway, the rows read before it are still returned.
	 */
	override val allStatistics: Array<StatisticsAndState>
		get() {
			val result = Vector<StatisticsAndState>()
			try {
				val db = StatisticsDB(activity)
				try {
					val database = db.readableDatabase
					database.query(StatisticsDB.CURRENT_TABLE, null, null, null, null, null, null).use { cursor ->
						if (cursor.moveToFirst()) {
							val idPos = cursor.getColumnIndexOrThrow(GAME_ID)
							val isStoredPos = cursor.getColumnIndexOrThrow(IS_STORED)
							val storedPos = cursor.getColumnIndexOrThrow(STORED)
							val storedVersionPos = cursor.getColumnIndexOrThrow(STORED_VERSION)
							do {
								val stored = if ( cursor.getInt(isStoredPos) == 0 ) null else cursor.getString(storedPos)
								val statistics = StatisticsAndState(cursor.getInt(idPos), cursor, stored, cursor.getInt(storedVersionPos))
								result.add(statistics)
							} while (cursor.moveToNext())
						}
					}
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

			return result.toTypedArray()
		}

	/**
	 * Creates the folder on each access if it is missing; a failed mkdir is only logged.
	 */
	private val puzzleDataFolder: File
		get() {
			val dataDir = File(activity.filesDir, "puzzleData")
			if (!dataDir.exists() && !dataDir.mkdir())
				Log.e("Puzzles", "Error of creating directory " + dataDir.absolutePath)
			return dataDir
		}

	/**
	 * Returns -1 when no current puzzle is recorded, when the column cannot be read, or on any
	 * failure.
	 */
	override fun getCurrentPuzzle(gameID: Int): Int {
		try {
			val db = PuzzlesDB(activity)
			try {
				val database = db.readableDatabase
				database.query(PuzzlesDB.CURRENT_TABLE, null, "$GAME_ID=$gameID", null, null, null, null).use { cursor ->
					if (cursor.moveToFirst())
						return getCursorInt(cursor, NUMBER, -1)
				}

			} finally {
				db.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return -1
	}

	/**
	 * A negative number clears the game's current puzzle. Otherwise the number is updated in the
	 * existing row, or a new row is inserted with the game id.
	 */
	override fun setCurrentPuzzle(gameID: Int, number: Int) {
		try {
			val db = PuzzlesDB(activity)
			try {
				val database = db.writableDatabase
				if (number < 0)
					database.delete(PuzzlesDB.CURRENT_TABLE, "$GAME_ID=$gameID", null)
				else {
					val data = ContentValues()
					data.put(NUMBER, number)

					if (database.query(PuzzlesDB.CURRENT_TABLE, null, "$GAME_ID=$gameID", null, null, null, null).use { cursor -> cursor.moveToFirst() })
						database.update(PuzzlesDB.CURRENT_TABLE, data, "$GAME_ID=$gameID", null)
					else {
						data.put(GAME_ID, gameID)
						database.insert(PuzzlesDB.CURRENT_TABLE, null, data)
					}
				}
			} finally {
				db.close()
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

	}

	/**
	 * Returns defValue when the column is missing or cannot be read as an int.
	 */
	private fun getCursorInt(cursor: Cursor, column: String, defValue: Int = 0): Int {
		return try {
			cursor.getInt(cursor.getColumnIndexOrThrow(column))
		} catch (e: Exception) {
			defValue
		}

	}

	// Solved puzzles are kept as sorted "first:last" ranges separated by commas
	private fun addToSolvedPuzzles(db: SQLiteDatabase, gameID: Int, puzzle: Int) {
		// Ranges are walked in order, and the loop stops at the first range the puzzle touches or
		// precedes. With [1:3],[5:7] and puzzle 4, range 1:3 grows to 1:4 and then merges with 5:7
		// into 1:7. With [2:3] and puzzle 0, [0:0] is inserted before it. A puzzle already inside
		// a range returns without writing.
		val list = Vector<Storage.Range>()
		val data = ContentValues()
		data.put(GAME_ID, gameID)
		queryResolvedPuzzles(db, gameID, list)
		// No parsed ranges means the game has no row yet, so a single "p:p" row is inserted rather
		// than updated.
		if (list.isEmpty()) {
			data.put(NUMBER, puzzle.toString() + ":" + puzzle)
			db.insert(PuzzlesDB.SOLVED_TABLE, null, data)
		} else {
			var index = 0
			for (range in list) {
				val start = range.first
				val end = range.second
				if (puzzle <= end && start <= puzzle)
					return

				if (puzzle < start - 1) {
					list.insertElementAt(Storage.Range(puzzle, puzzle), index)
					break
				} else if (puzzle == start - 1) {
					range.first = range.first - 1
					break
				} else if (puzzle == range.second + 1) {
					range.second = range.second + 1
					if (index + 1 < list.size) {
						val next = list[index + 1]
						if (next.first == range.second + 1) {
							range.second = next.second
							list.removeAt(index + 1)
						}
					}
					break
				}

				index++
			}

			// The loop ran to the end without a break, so the puzzle lies after every range and is
			// appended.
			if (index == list.size)
				list.add(Storage.Range(puzzle, puzzle))

			var rangesText = ""
			for (range in list) {
				if (rangesText.isNotEmpty())
					rangesText += ','
				rangesText += range.first.toString() + ':'.toString() + range.second
			}
			data.put(NUMBER, rangesText)
			db.update(PuzzlesDB.SOLVED_TABLE, data, "$GAME_ID=$gameID", null)
		}
	}

	/**
	 * The solved ranges are updated first, then the statistics row. Best time and best moves are
	 * tracked separately, each replaced when it is 0 or worse. The demo is written only when it is
	 * non-empty and either the row is new or the moves strictly beat the stored best. For example,
	 * with a best of 40 moves, a result of 38 stores the demo but a result of 40 does not.
	 */
	override fun storePuzzleResult(gameID: Int, number: Int, time: Int, moves: Int, demo: String) {
		var updateDemo = demo.isNotEmpty()
		synchronized(sync) {
			try {
				val db = PuzzlesDB(activity)
				try {
					val database = db.writableDatabase
					addToSolvedPuzzles(database, gameID, number)
					val data = ContentValues()
					data.put(GAME_ID, gameID)
					data.put(NUMBER, number)
					val where = "$GAME_ID=$gameID AND $NUMBER=$number"
					val update = database.query(PuzzlesDB.STATISTICS_TABLE, null, where, null, null, null, null).use { cursor ->
						if (cursor.moveToFirst()) {
							var bestTime = getCursorInt(cursor, BEST_TIME)
							var bestMoves = getCursorInt(cursor, BEST_MOVES)
							if (bestTime == 0 || bestTime > time)
								bestTime = time
							if (bestMoves != 0 && bestMoves <= moves) {
								updateDemo = false
							} else {
								bestMoves = moves
							}

							data.put(BEST_TIME, bestTime)
							data.put(BEST_MOVES, bestMoves)
							// The AVERAGE_* columns hold running totals of count, time and moves, not averages.
							data.put(AVERAGE_COUNT, getCursorInt(cursor, AVERAGE_COUNT) + 1)
							data.put(AVERAGE_TIME, getCursorInt(cursor, AVERAGE_TIME) + time)
							data.put(AVERAGE_MOVES, getCursorInt(cursor, AVERAGE_MOVES) + moves)
							database.update(PuzzlesDB.STATISTICS_TABLE, data, where, null)
							return@use true
						}
						false
					}

					if (!update) {
						data.put(BEST_TIME, time)
						data.put(BEST_MOVES, moves)
						data.put(AVERAGE_COUNT, 1)
						data.put(AVERAGE_TIME, time)
						data.put(AVERAGE_MOVES, moves)
						database.insert(PuzzlesDB.STATISTICS_TABLE, null, data)
					}
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}

		// Runs after the lock is released and writes the demo to the file that getPuzzleSolution
		// names.
		if (updateDemo)
			PuzzleSolution(gameID, number, demo).store(getPuzzleSolution(gameID, number))
	}

	/**
	 * Removes the game's puzzle statistics and solved ranges. Its current puzzle and demo files
	 * stay.
	 */
	override fun clearPuzzleResults(gameID: Int) {
		synchronized(sync) {
			try {
				val db = PuzzlesDB(activity)
				try {
					val database = db.writableDatabase
					val where = "$GAME_ID=$gameID"
					database.delete(PuzzlesDB.STATISTICS_TABLE, where, null)
					database.delete(PuzzlesDB.SOLVED_TABLE, where, null)
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

		}
	}

	/**
	 * The name "<game>-<number>.250demo" must keep the suffix that allPuzzleSolutions filters on.
	 */
	override fun getPuzzleSolution(gameID: Int, number: Int): File {
		return File(puzzleDataFolder, "$gameID-$number.250demo")
	}

	override val allPuzzleSolutions: Array<File>
		get() = try {
			puzzleDataFolder.listFiles { pathname -> pathname.name.endsWith(".250demo") } ?: emptyArray()

		} catch (e: SecurityException) {
			e.printStackTrace()
			emptyArray()
		}

	/**
	 * Does nothing when the name does not resolve to a file inside the puzzleData folder.
	 */
	override fun restorePuzzleSolution(filename: String, stream: InputStream) {
		val file = fileInFolder(puzzleDataFolder, filename) ?: return
		restoreFile(file, stream)
	}

	/**
	 * Only the game's first row is parsed. Pieces that are not "a:b" integer pairs are dropped
	 * silently. Ranges added before a failure stay in result.
	 */
	private fun queryResolvedPuzzles(db: SQLiteDatabase, gameID: Int, result: Vector<Storage.Range>) {
		try {
			db.query(PuzzlesDB.SOLVED_TABLE, null, "$GAME_ID=$gameID", null, null, null, null)
					.use { cursor ->
						if (cursor.moveToFirst()) {
							val list = cursor.getString(cursor.getColumnIndexOrThrow(NUMBER)).split(",")
							for (range in list) {
								val r = range.split(":")
								if (r.size == 2)
									try {
										result.add(Storage.Range(r[0].toInt(), r[1].toInt()))
									} catch (e: NumberFormatException) {
									}
							}
						}
					}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Returns an empty array when nothing is stored or the database cannot be read.
	 */
	override fun getSolvedPuzzles(gameID: Int): Array<Storage.Range> {
		synchronized(sync) {
			val result = Vector<Storage.Range>()
			try {
				val db = PuzzlesDB(activity)
				try {
					queryResolvedPuzzles(db.readableDatabase, gameID, result)
				} finally {
					db.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}

			return result.toTypedArray()
		}
	}

	private class StatisticsDB(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

		override fun onCreate(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CURRENT_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, " + WINS + " INTEGER, " + LOSSES + " INTEGER, " + BEST_TIME + " INTEGER, " + CURRENT_SERIES + " INTEGER, " + BEST_SERIES + " INTEGER, " + AVERAGE_TIME + " INTEGER, " + AVERAGE_COUNT + " INTEGER, " + IS_STORED + " INTEGER, " + STORED_VERSION + " INTEGER, " + STORED + " TEXT" + ");")
		}

		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			// Creates the current table first, so the copies below have a target. The same create
			// call also makes upgrades from other versions leave the current table in place.
			onCreate(db)
			if (oldVersion == 2)
				try {
					db.query(TABLE_NAME_V2, null, null, null, null, null, null).use { cursor ->
						if (cursor.moveToFirst()) {
							// IS_STORED is last, so values[6] below is the stored flag.
							val columns = arrayOf(GAME_ID, WINS, LOSSES, BEST_TIME, CURRENT_SERIES, BEST_SERIES, IS_STORED)
							val ids = IntArray(columns.size)
							for (i in columns.indices) {
								ids[i] = cursor.getColumnIndexOrThrow(columns[i])
							}

							val values = IntArray(ids.size)
							val storedPos = cursor.getColumnIndexOrThrow(STORED)

							val data = ContentValues()
							do {
								data.clear()
								for (i in ids.indices) {
									values[i] = cursor.getInt(ids[i])
									data.put(columns[i], values[i])
								}
								data.put(AVERAGE_TIME, 0)
								data.put(AVERAGE_COUNT, 0)
								// Rows that were not stored get an empty string rather than the
								// old text.
								data.put(STORED, if (values[6] == 0) "" else cursor.getString(storedPos))
								data.put(STORED_VERSION, 1)
								db.insert(CURRENT_TABLE, null, data)
							} while (cursor.moveToNext())
						}
					}
				} catch (e: Exception) {
					e.printStackTrace()
				}
			else if ((oldVersion == 0) || (oldVersion == 1))
				try {
					db.query(TABLE_NAME_V1, null, null, null, null, null, null).use { cursor ->
						if (cursor.moveToFirst()) {
							// Index 2 is losses and index 4 is is_stored, as read below.
							val columns = arrayOf("game_id", "wins", "losses", "best_time", "is_stored")
							val ids = IntArray(columns.size)
							for (i in columns.indices) {
								ids[i] = cursor.getColumnIndexOrThrow(columns[i])
							}

							val values = IntArray(ids.size)
							val storedPos = cursor.getColumnIndexOrThrow(STORED)

							val data = ContentValues()
							do {
								data.clear()
								for (i in ids.indices) {
									values[i] = cursor.getInt(ids[i])
									data.put(columns[i], values[i])
								}
								data.put(AVERAGE_TIME, 0)
								data.put(AVERAGE_COUNT, 0)
								// Without losses, every win counts toward the series. For example,
								// 5 wins and 0 losses give a current and best series of 5; any
								// loss gives 0.
								if (values[2] == 0) {
									data.put(CURRENT_SERIES, values[1])
									data.put(BEST_SERIES, values[1])
								} else {
									data.put(CURRENT_SERIES, 0)
									data.put(BEST_SERIES, 0)
								}
								data.put(STORED_VERSION, 1)
								data.put(STORED, if (values[4] == 0) "" else cursor.getString(storedPos))
								db.insert(CURRENT_TABLE, null, data)
							} while (cursor.moveToNext())
						}
					}
				} catch (e: Exception) {
					e.printStackTrace()
				}
			else if (oldVersion == 3)
				try {
					// Copies every column that the version-3 table shares with the current table.
					val common = (db.query(TABLE_NAME_V3, null, null, null, null, null, null, "0").use { it.columnNames.toSet() }
							.intersect(db.query(CURRENT_TABLE, null, null, null, null, null, null, "0").use { it.columnNames.toSet() }) - ID)
							.joinToString(",")
					if (common.isNotEmpty())
						db.execSQL("INSERT INTO $CURRENT_TABLE ($common) SELECT $common FROM $TABLE_NAME_V3")
				} catch (e: Exception) {
					e.printStackTrace()
				}

			// Only versions 0 to 3 copy rows. Old tables are dropped in every case, including
			// after a copy that failed and was logged.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V1)
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V2)
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_V3)
		}

		companion object {

			private const val DATABASE_VERSION = 4
			private const val DATABASE_NAME = "games.db"
			private const val TABLE_NAME_V1 = "games"
			private const val TABLE_NAME_V2 = "games_v2"
			private const val TABLE_NAME_V3 = "games_v3"
			const val CURRENT_TABLE = "games_v4"
		}
	}

	private class PuzzlesDB(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

		override fun onCreate(db: SQLiteDatabase) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + STATISTICS_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, " + NUMBER + " INTEGER, " + BEST_TIME + " INTEGER, " + BEST_MOVES + " INTEGER, " + AVERAGE_TIME + " INTEGER, " + AVERAGE_MOVES + " INTEGER, " + AVERAGE_COUNT + " INTEGER" + ");")
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CURRENT_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, " + NUMBER + " INTEGER" + ");")
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SOLVED_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + GAME_ID + " INTEGER, " + NUMBER + " TEXT" + ");")
		}

		/**
		 * Only recreates tables that are missing; the data that exists is kept.
		 */
		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
			onCreate(db)
		}

		companion object {
			private const val DATABASE_VERSION = 1
			private const val DATABASE_NAME = "puzzles.db"
			const val STATISTICS_TABLE = "statistics"
			const val CURRENT_TABLE = "current"
			const val SOLVED_TABLE = "solved"
		}
	}

	companion object {

		private const val ID = "id"
		private const val GAME_ID = "game_id"
		private const val NUMBER = "number"
		private const val BEST_MOVES = "best_moves"
		private const val AVERAGE_MOVES = "average_moves"
		private const val STORED = "stored"
		const val WINS = "wins"
		const val LOSSES = "losses"
		const val CURRENT_SERIES = "series"
		const val BEST_SERIES = "best_series"
		const val BEST_TIME = "best_time"
		const val AVERAGE_COUNT = "average_count"
		const val AVERAGE_TIME = "average_time"
		const val IS_STORED = "is_stored"
		const val STORED_VERSION = "stored_version"
		/**
		 * Written as STORED_VERSION by storeSync when the statistics supply none.
		 */
		const val CURRENT_DATA_VERSION = 4
	}
}
