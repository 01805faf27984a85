/*
 * Packs the app's saved data into one zip file in the external files directory, and unpacks such a
 * zip back into settings, statistics and private files. createNow writes each kind of data as its
 * own entry: statistics, settings, puzzle statistics, the player's own games, lost-game and theme
 * files, state files and puzzle solutions. start runs the same work through the activity's async
 * runner. Restoring starts at restore(uri) or the companion restore, asks the user to confirm,
 * then restoreNow sends each entry, by its lowercased name, to a parser or to storage. The
 * activity restarts only if a statistics or settings entry was read.
 */
package com.telsafen.android.storage

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.Settings
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.XmlFile
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Runnable so that start can hand the whole object to activity.async, and run then performs a
 * backup off the caller's path.
 */
class Backup(val activity: GameActivity): Runnable {
    private val settings = activity.settings

    fun start() {
        activity.async(this)
    }

    override fun run() {
        createNow()
    }

    /**
     * Null when the external files directory is unavailable. In that case createNow returns false
     * without writing anything.
     */
    fun getBackupFile(): File? {
        return activity.getExternalFilesDir(null)?.let { File(it, BACKUP_FILE) }
    }

    /**
     * Returns true only after the zip has been written and closed without an exception. Any
     * exception is printed and gives false, and the last backup time is left unchanged.
     */
    fun createNow(): Boolean {
        val backupFile = getBackupFile() ?: return false

        try {
            // FileOutputStream with append false replaces any earlier backup file each time.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(backupFile, false))).use { outStream ->

                saveStatistics(outStream)

                // Each putNextEntry closes the previous entry, so the bytes written next go only
                // into the named entry.
                outStream.putNextEntry(ZipEntry(SETTINGS_BACKUP_FILE))
                createSettingsBackup(outStream)

                outStream.putNextEntry(ZipEntry(PUZZLES_BACKUP_FILE))
                activity.storage.savePuzzleStatistics(outStream)

                // Only games marked myGame are written, each by its own createBackupFile into the
                // open zip stream.
                for (gameInfo in activity.customGames.games) {
                    if (gameInfo.myGame)
                        gameInfo.createBackupFile(outStream)
                }

                // Picks private files named lost*.data or *.theme, such as "lost3.data" or
                // "Mine.theme", and stores each under its own name.
                activity.fileList()
                            .filter { f -> (f.startsWith("lost") && f.endsWith(".data")) || f.endsWith(".theme") }
                            .forEach { name ->
                                try {
                                    activity.openFileInput(name).use { inStream ->
                                        val size = inStream.available()
                                        val buffer = ByteArray(size)
                                        if (inStream.read(buffer) == size) {
                                            outStream.putNextEntry(ZipEntry(name))
                                            outStream.write(buffer)
                                        }
                                    }
                                } catch (e: IOException) {
                                    // One unreadable file is skipped and the rest of the backup
                                    // continues.
                                    e.printStackTrace()
                                }
                            }
                saveFiles(outStream, activity.storage.allStateFiles)
                saveFiles(outStream, activity.storage.allPuzzleSolutions)
                outStream.close()
            }
            // Reached only after every entry has been written without an exception escaping.
            settings.setLastBackupTime(System.currentTimeMillis())
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Copies each file whole into an entry named after the file's own name, without its directory.
     * A file that can't be read, or whose single read falls short, is skipped, and the next file
     * is tried.
     */
    private fun saveFiles(zip: ZipOutputStream, files: Array<File>) {
        for (file in files) {
            try {
                FileInputStream(file).use { inStream ->
                    val size = inStream.available()
                    val buffer = ByteArray(size)
                    if (inStream.read(buffer) == size) {
                        zip.putNextEntry(ZipEntry(file.name))
                        zip.write(buffer)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes nothing when there are no statistics, so a backup may have no statistics entry at
     * all.
     */
    private fun saveStatistics(stream: ZipOutputStream) {
        val statistics = activity.storage.allStatistics
        if (statistics.isNotEmpty()) {
            val text = StringBuilder("""<?xml version="1.0" encoding="utf-8"?>
<$STATISTICS_TAG>
""")
            for (stat in statistics) {
                // Each game becomes one Game element with an upper-case hex id and eight hex
                // fields joined by ';'. For example, gameID 255, bestTime 90 and wins 12 give
                // id="FF" and a list starting "5A;" with "C" as the sixth field. restoreStatistics
                // reads the fields back in this order.
                text.append("""	<$GAME_TAG""")
                    .append(String.format(" id=\"%X\"", stat.gameID))
                    .append(""" statistics="""")
                    .append(String.format("%X;", stat.bestTime))
                    .append(String.format("%X;", stat.currentSeries))
                    .append(String.format("%X;", stat.bestSeries))
                    .append(String.format("%X;", stat.averageTime))
                    .append(String.format("%X;", stat.averageCount))
                    .append(String.format("%X;", stat.wins))
                    .append(String.format("%X;", stat.losses))
                    .append(String.format("%X", stat.storedVersion))
                val state = stat.state
                // The state attribute is written only when a state string exists and is not empty.
                // It is appended as is, without XML escaping.
                if (!state.isNullOrEmpty()) {
                    text.append("\" state=\"").append(state)
                }
                text.append("\" />\n")
            }
            // Closes the root with "Settings", which is the value of STATISTICS_TAG. Because the
            // file starts with "<?xml", restoreStatistics chooses its XML branch.
            text.append("</Settings>")

            with(stream) {
                putNextEntry(ZipEntry(STATISTICS_BACKUP_FILE))
                write(text.toString().toByteArray())
            }
        }
    }

    /**
     * Writes a key only if the preferences hold it. A key stored with another type throws
     * ClassCastException, which is logged, and the key is left out. A stored value of 5 gives a
     * line such as: tab, key, ="5".
     */
    private fun appendIntKey(preferences: SharedPreferences, text: StringBuilder, key: String) {
        if (!preferences.contains(key))
            return

        try {
            val value = preferences.getInt(key, 0)
            text.append('\t').append(key).append("=\"").append(value).append("\"\n")
        } catch (e: ClassCastException) {
            Log.d("Backup.createSettings", "ClassCastException: getInt(\"$key\")")
        }
    }

    /**
     * Builds one root element whose attributes are the settings, one per line, and closes it with
     * "/>". Enum, int and color keys are written as decimal ints, flags as "1" or "0", and text
     * keys as escaped strings. restoreSettings reads the same attribute names.
     */
    private fun createSettingsBackup(stream: OutputStream) {
        val preferences = settings.preferences
        val text = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<$SETTINGS_TAG\n")
        for (key in EnumKey.entries) {
            appendIntKey(preferences, text, key.key)
        }

        for (key in IntKey.entries) {
            appendIntKey(preferences, text, key.key)
        }

        for (key in ColorKey.entries) {
            appendIntKey(preferences, text, key.key)
        }

        for (flag in Flag.entries) {
            // Flags with nameId 0 are left out here and are skipped the same way in
            // restoreSettings.
            if (flag.nameId == 0 || !preferences.contains(flag.key))
                continue

            try {
                // The default value is only a formality, because the contains check above has
                // already passed.
                val value = preferences.getBoolean(flag.key, flag.defaultValue.get(activity))
                text.append('\t').append(flag.key).append(if (value) "=\"1\"\n" else "=\"0\"\n")
            } catch (e: ClassCastException) {
                Log.d("Backup.createSettings", "ClassCastException: getBoolean(\"${flag.key}\")")
            }
        }

        for (key in TextKey.entries) {
            if (!preferences.contains(key.key))
                continue

            try {
                preferences.getString(key.key, null)?.let { oldValue ->
                    var value = oldValue
                    // "&" must be replaced first, or the "&" inside the other entities would be
                    // escaped again. For example, "a<b" becomes "a&lt;b".
                    for (i in XML_CHARS.indices) {
                        if (value.contains(XML_CHARS[i]))
                            value = XML_CHARS[i].toRegex().replace(value, XML_REPLACE[i])
                    }
                    text.append('	').append(key.key).append("=\"").append(value).append("\"\n")
                }
            } catch (e: ClassCastException) {
                Log.d("Backup.createSettings", "ClassCastException: getString(\"$key\")")
            }
        }
        text.append("\t/>")
        // Written as bytes in the platform's default charset, into the entry that createNow opened
        // just before this call.
        stream.write(text.toString().toByteArray())
    }

    /**
     * Reads entries until nextEntry returns null. Known names go to their parsers; any other file
     * is copied into private storage. An exception thrown here reaches the caller in restore,
     * which shows the invalid-file message.
     */
    private fun restoreNow(stream: InputStream?) {
        var settingsFound = false
        ZipInputStream(stream).use { inStream ->
            var entry: ZipEntry?
            while (inStream.nextEntry.also { entry = it } != null) {
                if (entry != null && !entry!!.isDirectory) {
                    // Entry names are lowercased before matching, and the entry-name constants are
                    // all lowercase. Other files keep the entry's own name, e.g. "Mine.theme".
                    val name = entry!!.name.lowercase()
                    if (name == STATISTICS_BACKUP_FILE) {
                        // Statistics count as valid backup content as well, so a zip holding only
                        // statistics still leads to a restart.
                        restoreStatistics(inStream)
                        settingsFound = true
                    }
                    else if (name == PUZZLES_BACKUP_FILE)
                        activity.storage.restorePuzzleStatistics(readZip(inStream))
                    else if (name == SETTINGS_BACKUP_FILE) {
                        restoreSettings(inStream)
                        settingsFound = true
                    }
                    else if (name.startsWith("state"))
                        // Passed the lowercased name, so a state file comes back with the
                        // lowercase form of its entry name.
                        activity.storage.restoreStateFile(name, inStream)
                    else if (name.endsWith(".250demo"))
                        activity.storage.restorePuzzleSolution(name, inStream)
                    else {
                        // The old file is deleted first, so the copy replaces it instead of adding
                        // to it.
                        activity.deleteFile(entry!!.name)
                        activity.openFileOutput(entry!!.name, Context.MODE_PRIVATE)
                            .use { outStream ->
                                val buf = ByteArray(4096)
                                var l = inStream.read(buf)
                                // Copies in 4 KiB chunks until read returns -1 at the end of the
                                // entry.
                                while (l > 0) {
                                    outStream.write(buf, 0, l)
                                    l = inStream.read(buf)
                                }
                            }
                    }
                }
                // Leaves the current entry before nextEntry is called, whether or not its data was
                // read.
                inStream.closeEntry()
            }
        }

        if (settingsFound)
            activity.restart()
        else {
            // Posted so that the dialog is shown through the activity's post instead of on the
            // thread that ran the restore.
            activity.post { Dialog.showMessage(activity, "Invalid backup file") }
        }
    }

    /**
     * A "file" URI with a path is read directly as a File. Any other URI, or a file URI without a
     * path, is opened through the content resolver once the user confirms.
     */
    fun restore(uri: Uri) {
        if ("file" == uri.scheme) { // NONNLS
            val path = uri.path
            if (path != null) {
                restore(File(path))
                return
            }
        }
        activity.post {
            Dialog.showQuestion(
                activity,
                R.string.restore_question
            ) {
                try {
                    // The stream is opened only after the user confirms in the question dialog. A
                    // failure, including a null stream, ends in the invalid-backup message.
                    restoreNow(activity.contentResolver.openInputStream(uri))
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.post { Dialog.showMessage(activity, "Invalid backup file") }
                }
            }
        }
    }

    /**
     * Same flow as the URI path, but the backup is read straight from a local file.
     */
    private fun restore(zipFile: File) {
        activity.post {
            Dialog.showQuestion(
                activity,
                R.string.restore_question
            ) {
                try {
                    restoreNow(FileInputStream(zipFile))
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity.post { Dialog.showMessage(activity, "Invalid backup file") }
                }
            }
        }
    }

    /**
     * Reads four bytes as a big-endian int. For example, bytes 00 00 01 02 give 258. EOFException
     * is thrown when fewer than four bytes remain, which ends the binary statistics parsing.
     */
    private fun readInt(data: ByteArray, offset: Int): Int {
        if ((offset + 4) > data.size)
            throw EOFException()

        var res = 0
        for (i in offset..<offset + 4)
            res = (res shl 8) or (data[i].toInt() and 0xFF)

        return res
    }

    /**
     * Stores each game's restored counters through storeSync. In either form, only the counters
     * are restored: the XML state attribute isn't read, and binary state bytes are stepped over.
     */
    private fun restoreStatistics(stream: ZipInputStream) {
        val storage = activity.storage

        val data = readZip(stream)
        // Data starting with the bytes "<?xml" is parsed as the XML form written by
        // saveStatistics; anything else, including data shorter than five bytes, is treated as
        // the binary form.
        if (data.size >= 5 && data[0] == '<'.code.toByte() && data[1] == '?'.code.toByte() && data[2] == 'x'.code.toByte() &&
            data[3] == 'm'.code.toByte() && data[4] == 'l'.code.toByte()) {
            val xml = XmlFile.load(data)
            if (xml?.tag == STATISTICS_TAG) {
                val statistics = StatisticsAndState()
                // One StatisticsAndState object is refilled and passed to storeSync for each Game
                // element that has both an id and at least eight fields.
                for (node in xml.nodes.filter { n -> n.tag == GAME_TAG }) {
                    try {
                        node.getAttribute("statistics")?.also { stat ->
                            val data = stat.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (data.size >= 8) {
                                node.getAttribute("id")?.also { id ->
                                    val gameID = id.toInt(16)
                                    statistics.bestTime = data[0].toInt(16)
                                    statistics.currentSeries = data[1].toInt(16)
                                    statistics.bestSeries = data[2].toInt(16)
                                    statistics.averageTime = data[3].toInt(16)
                                    statistics.averageCount = data[4].toInt(16)
                                    statistics.wins = data[5].toInt(16)
                                    statistics.losses = data[6].toInt(16)
                                    statistics.storedVersion = data[7].toInt(16)
                                    storage.storeSync(gameID, statistics)
                                }
                            }
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        else {
            // binary format: header with version byte, then fixed-size records per game
            try {
                // pos starts as the index of the version byte, which is the last header byte. The
                // loop compares only the bytes before it, so any version value passes the prefix
                // check.
                var pos = BACKUP_HEADER.size -1
                if (data.size < BACKUP_HEADER.size)
                    throw EOFException()

                for (i in 0..<pos) {
                    if (data[i] != BACKUP_HEADER[i])
                        return
                }

                // The version byte controls the record layout. For versions 1 and 2, a record has
                // eight ints (32 bytes) before the state bytes. From version 3 on, it has ten ints
                // (40 bytes), with averageTime and averageCount after bestSeries.
                val version = data[pos].toInt()
                if (version < 1 || version > VERSION)
                    return

                val newStat = StatisticsAndState()
                pos = BACKUP_HEADER.size
                // Records are read until the data ends. If a record is cut short, readInt throws
                // EOFException, the loop stops, and records already stored are kept.
                while (pos < data.size) {
                    val id = readInt(data, pos)
                    pos += 4
                    newStat.wins = readInt(data, pos)
                    pos += 4
                    newStat.losses = readInt(data, pos)
                    pos += 4
                    newStat.bestTime = readInt(data, pos)
                    pos += 4
                    newStat.currentSeries = readInt(data, pos)
                    pos += 4
                    newStat.bestSeries = readInt(data, pos)
                    pos += 4
                    if (version >= 3) {
                        newStat.averageTime = readInt(data, pos)
                        pos += 4
                        newStat.averageCount = readInt(data, pos)
                        pos += 4
                    }
                    newStat.storedVersion = readInt(data, pos)
                    pos += 4
                    val statSize = readInt(data, pos)
                    pos += 4
                    if (statSize > 0) {
                        // Skips the game's state bytes. For example, statSize 10 moves pos 10
                        // bytes ahead. An overrun past the end stops parsing.
                        pos += statSize
                        if (pos > data.size)
                            throw EOFException()

                    }
                    storage.storeSync(id, newStat)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads from the current entry until read returns -1. Each chunk grows the result by copying,
     * so 65536 and 4464 byte chunks give a 70000-byte array.
     */
    private fun readZip(zip: ZipInputStream): ByteArray {
        val buffer = ByteArray(0x10000)
        var zipBytes = ByteArray(0)
        var len = zip.read(buffer)
        while (len > 0) {
            val old = zipBytes
            zipBytes = ByteArray(old.size + len)
            if (old.isNotEmpty())
                System.arraycopy(old, 0, zipBytes, 0, old.size)
            System.arraycopy(buffer, 0, zipBytes, old.size, len)
            len = zip.read(buffer)
        }
        return zipBytes
    }

    /**
     * Returns quietly when the entry doesn't parse as XML or its root isn't the settings tag. Only
     * attributes that are present are applied; all other settings keep their current values.
     */
    private fun restoreSettings(zip: ZipInputStream) {
        val data = readZip(zip)
        val xml = XmlFile.load(data) ?: return
        if (xml.tag != SETTINGS_TAG)
            return

        for (key in EnumKey.entries) {
            xml.getIntAttr(key.key)?.also { value ->
                settings.set(key, value)
            }
        }

        for (key in IntKey.entries) {
            xml.getIntAttr(key.key)?.also { value ->
                settings.set(key, value)
            }
        }

        for (key in ColorKey.entries) {
            xml.getIntAttr(key.key)?.also { value ->
                settings.set(key, value)
            }
        }

        for (flag in Flag.entries) {
            if (flag.nameId == 0)
                continue

            // Only "0" and "1" change a flag, matching what createSettingsBackup writes. Any other
            // value leaves the flag unchanged.
            xml.getAttribute(flag.key)?.also { value ->
                if (value == "0")
                    settings.set(flag, false)
                else if (value == "1")
                    settings.set(flag, true)
            }
        }

        for (key in TextKey.entries) {
            xml.getAttribute(key.key)?.also { value ->
                // Gestures set to none are stored as "", as saveGestures does; set removes an empty value.
                if (key == TextKey.GESTURES)
                    settings.preferences.edit().putString(key.key, value).apply()
                else
                    settings.set(key, value)
            }
        }
    }

    companion object {
        /**
         * Creates a fresh Backup for the activity and starts the confirm-then-restore flow for the
         * URI.
         */
        fun restore(activity: GameActivity, uri: Uri) {
            Backup(activity).restore(uri)
        }

        private const val GAME_TAG = "Game"
        /**
         * Name of the zip inside the external files directory that createNow writes.
         */
        private const val BACKUP_FILE = "backup.250bak"
        private const val SETTINGS_BACKUP_FILE = "settings.backup"
        private const val PUZZLES_BACKUP_FILE = "puzzles.backup"
        /**
         * Has the same value as SETTINGS_TAG, so the statistics XML and the settings XML share the
         * root name "Settings".
         */
        private const val STATISTICS_TAG = "Settings"
        private const val SETTINGS_TAG = "Settings"
        private const val STATISTICS_BACKUP_FILE = "statistics.backup"

        /**
         * The bytes "stats" followed by the version byte. Only the first five bytes are compared
         * when the binary form is read.
         */
        private val BACKUP_HEADER = byteArrayOf(
            's'.code.toByte(), 't'.code.toByte(),
            'a'.code.toByte(), 't'.code.toByte(),
            's'.code.toByte(), VERSION
        )
        private const val VERSION: Byte = 3

        /**
         * Index i of XML_CHARS is replaced by index i of XML_REPLACE, so the two arrays must stay
         * the same length and in the same order.
         */
        private val XML_CHARS = arrayOf("&", "<", ">", "'", "\"")
        private val XML_REPLACE = arrayOf("&amp;", "&lt;", "&gt;", "&apos;", "&quot;")
    }
}
