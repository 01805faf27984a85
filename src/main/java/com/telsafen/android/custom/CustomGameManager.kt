/*
 * Manages custom solitaire games in one shared, sorted list. The list holds the player's own game
 * files from private storage and catalog games cached in a "catalog" folder. init must run first.
 * It loads the filename-to-id map from settings, or from an older SQLite database, and registers
 * ids for unknown files. It then adds catalog entries that are not blacklisted, sorts the list and
 * starts the online catalog loader. Ids for the player's games come from a counter saved in
 * settings with the map, so a file keeps its id across runs. Lookups, grouping, deletion, sharing,
 * publishing and opening received files all work on that list.
 */
package com.telsafen.android.custom

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.telsafen.android.select.GameInfo
import com.telsafen.android.select.GameManager
import com.telsafen.android.select.SelectMenuPage
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.XmlFile
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Arrays
import java.util.Vector
import kotlin.math.max

/**
 * Most access to games is wrapped in synchronized(games), and add() posts UI refreshes through the
 * activity, so the list can be filled from another thread.
 */
class CustomGameManager(val activity: BaseActivity) : GameManager() {
    val games = Vector<CustomGameInfo>()

    /**
     * Maps a player game's file name to its id; saveMyGameIds writes it to settings as "id,name;"
     * items.
     */
    private val myGameIds = HashMap<String, Int>()
    /**
     * Next id that registerMyGame hands out; it is raised past every loaded id so new ids never
     * repeat an existing one.
     */
    private var newId = MIN_MY_GAME_ID

    /**
     * Resolved on each access; a failed mkdir is only logged, so callers still get the File and
     * their later exists() checks fail.
     */
    val catalogCache: File
        get() {
            val dir = File(activity.filesDir, "catalog")
            if (!dir.exists() && !dir.mkdir())
                Log.e("CustomGameLoader", "Error of creating directory " + dir.absolutePath)
            return dir
        }

    /**
     * Ids must be loaded before files are scanned, so known files keep their ids and only unknown
     * ones reach registerMyGame. Returns true.
     */
    fun init(): Boolean {
        loadMyGameIds()

        activity.fileList()?.let { files ->
            synchronized(games) {
                // Only ".250sol" files in private storage count as player games; a file that fails
                // to load is skipped, but its id stays registered.
                files.filter { it.endsWith(".250sol") }
                        .forEach { filename ->
                            val id = myGameIds[filename] ?: registerMyGame(filename)
                            CustomGameInfo.loadMyGame(activity, filename, id)?.let { games.add(it) }
                        }
            }
        }

        // Catalog games are loaded only in the plus edition or when the activity is limited to one
        // custom game type.
        if (activity.is250Plus() || activity.customGameType != null) {
            val catalogCache = catalogCache

            val catalog = File(catalogCache, "catalog.xml")
            if (catalog.exists()) {
                var blacklist: IntArray? = null
                val blFile = File(catalogCache, "blacklist.xml")
                if (blFile.exists())
                    XmlFile.load(blFile)?.apply { blacklist = parseBlacklist(this) }
                // A missing or unreadable blacklist becomes an empty array, so add() can loop over
                // it without null checks.
                blacklist = blacklist ?: IntArray(0)
                XmlFile.load(catalog)?.let { xml ->
                    if (xml.tag == "Catalog")
                        for (node in xml.nodes2) add(node, blacklist!!)
                }
            }
        }

        // Sorted once here because the loops above add without sorting.
        synchronized(games) { games.sort() }

        if (activity.is250Plus() || activity.customGameType != null)
            OnlineCatalogLoader.startAsync(this)

        return true
    }

    /**
     * Prefers the settings string; the database is read only when settings hold no ids yet, and
     * its result is then written to settings.
     */
    private fun loadMyGameIds() {
        newId = activity.settings[IntKey.NEW_CUSTOM_ID_KEY]

        val text = activity.settings[TextKey.CUSTOM_IDS]
        if (text != null) {
            // Example: "7,a.250sol;" splits into ["7,a.250sol", ""]; the first item maps a.250sol
            // to 7 and raises newId to at least 8, and the trailing empty item has one field and
            // is ignored.
            for (item in text.split(";")) {
                val pair = item.split(",")
                try {
                    when (pair.size) {
                        2 -> {
                            val id = pair[0].toInt()
                            myGameIds[pair[1]] = id
                            newId = max(newId, id + 1)
                        }
                        // Three-field items are accepted as well: the id comes from the first
                        // field, the file name from the third, and the middle field is ignored.
                        3 -> {
                            val id = pair[0].toInt()
                            myGameIds[pair[2]] = id
                            newId = max(newId, id + 1)
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            return
        }

        // No ids in the settings yet: take them from the database and store them in the settings
        try {
            // Opening through DatabaseHelper can first create the table or run the version 1
            // migration.
            DatabaseHelper(activity).use { database ->
                val db = database.readableDatabase
                db.query(CURRENT_TABLE_NAME, arrayOf(GAME_ID, FILENAME), "$TYPE=$TYPE_MY_GAME", null, null, null, null).use { query ->
                    val idIndex = query.getColumnIndexOrThrow(GAME_ID)
                    val fileIndex = query.getColumnIndexOrThrow(FILENAME)

                    if (query.moveToFirst()) {
                        do {
                            val filename = query.getString(fileIndex)
                            if (filename != null) {
                                myGameIds[filename] = query.getInt(idIndex)
                            }
                        } while (query.moveToNext())
                    }
                }

                // The TYPE_NEXT_ID row stores the counter; max keeps the settings value if that
                // one is higher.
                db.query(CURRENT_TABLE_NAME, arrayOf(GAME_ID), "$TYPE=$TYPE_NEXT_ID", null, null, null, null).use { query ->
                    if (query.moveToFirst()) {
                        val nextId = query.getInt(query.getColumnIndexOrThrow(GAME_ID))
                        newId = max(newId, nextId)
                    }
                }
                saveMyGameIds()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a new sorted array of the player's games only, so callers cannot change the shared
     * list.
     */
    fun getMyGames(): Array<GameInfo> {
        synchronized(games) {
            val result = Vector<CustomGameInfo>()

            for (game in games) {
                if (game.myGame) result.add(game)
            }
            result.sort()
            return result.toTypedArray<GameInfo>()
        }
    }

    /**
     * Buckets games by CustomGameType, wraps each bucket in a CustomGroup named from the type's
     * string resource, then sorts the groups. A type with no games gets no group.
     */
    override fun getGroups(): Array<Group> {
        synchronized(games) {
            val groups = HashMap<CustomGameType, Vector<CustomGameInfo>>()
            for (game in games) {
                val type = game.type
                val group = groups[type] ?: Vector<CustomGameInfo>().apply { groups[type] = this }
                group.add(game)
            }

            val resultGroups = Vector<Group>()
            for ((type, list) in groups) {
                resultGroups.add(CustomGroup(type.id,
                        activity.getString(type.nameId),
                        list.toTypedArray<GameInfo>()))
            }
            resultGroups.sort()

            return resultGroups.toTypedArray()
        }
    }

    /**
     * Saves right away, so the id is not handed out again after a restart. Example: newId 8
     * returns 8 and stores 9.
     */
    fun registerMyGame(filename: String): Int {
        val id = newId
        newId++
        myGameIds[filename] = id
        saveMyGameIds()
        return id
    }

    private fun saveMyGameIds(): Unit {
        activity.settings[IntKey.NEW_CUSTOM_ID_KEY] = newId

        val items = Vector<String>()
        for ((name, id) in myGameIds) {
            items.add("$id,$name")
        }
        // Sorted as strings, so "10,..." comes before "9,..."; loadMyGameIds does not depend on
        // the order.
        items.sort()

        val text = StringBuilder()
        for (item in items) {
            text.append(item)
            text.append(';')
        }
        activity.settings[TextKey.CUSTOM_IDS] = text.toString()
    }

    /**
     * A player game with id 0 gets one before it is inserted; the list is sorted again, and game
     * lists refresh on the UI thread when the activity is a GameActivity.
     */
    fun add(game: CustomGameInfo) {
        synchronized(games) {
            if (game.myGame && game.id == 0) game.register(this)
            games.add(game)
            games.sort()
        }
        (activity as? GameActivity)?.apply { post { updateGamesLists() } }
    }

    /**
     * When the activity is limited to one custom type, games of other types are dropped.
     */
    fun add(games: Vector<CustomGameInfo>) {
        synchronized(games) {
            val type = activity.customGameType
            if (type == null)
                this.games.addAll(games)
            else
                this.games.addAll(games.filter { it.type == type })
            this.games.sort()
        }

        (activity as? GameActivity)?.apply { post { updateGamesLists() } }
    }

    /**
     * Linear search by id; null when none matches.
     */
    fun getCustomGameById(id: Int): CustomGameInfo? {
        synchronized(games) {
            for (gameInfo in games) {
                if (gameInfo.id == id) {
                    return gameInfo
                }
            }
        }
        return null
    }

    /**
     * Reads the whole file and compares it by content; an empty, short-read or unreadable file
     * gives null.
     */
    fun getCustomGameByContent(file: File): CustomGameInfo? {
        try {
            FileInputStream(file).use { stream ->
                val len = stream.available()
                if (len > 0) {
                    val buffer = ByteArray(len)
                    if (stream.read(buffer) == len)
                        return getCustomGameByContent(buffer)
                }
            }
        } catch (e: IOException) {
        }

        return null
    }

    /**
     * Byte-for-byte comparison with each game's content; a game whose content cannot be read is
     * logged and skipped.
     */
    fun getCustomGameByContent(data: ByteArray): CustomGameInfo? {
        synchronized(games) {
            for (gameInfo in games) {
                try {
                    if (Arrays.equals(data, gameInfo.content)) {
                        return gameInfo
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    fun getByFileName(filename: String): CustomGameInfo? {
        synchronized(games) {
            for (game in games) {
                if (game.fileName == filename) return game
            }
        }
        return null
    }

    /**
     * Removes the game and forgets its id, so a later file with the same name gets a fresh id.
     */
    private fun fileWasDeleted(file: CustomGameInfo)
    {
        synchronized(games) {
            games.remove(file)
        }
        myGameIds.remove(file.fileName)
        saveMyGameIds()
    }

    /**
     * Loads one catalog "Game" node whose file exists in the cache. It skips nodes of another type
     * when the activity is limited to one type, nodes without an id and blacklisted ids. The list
     * is not sorted here; init sorts after its loop.
     */
    fun add(node: XmlFile.Node, blacklist: IntArray) {
        if (node.tag == "Game") {
            val filename = node.getAttribute("filename")
            if (filename != null && File(catalogCache, filename).exists()) {
                try {
                    activity.customGameType?.let { type ->
                        val gameType = node.getIntAttr("type", -1)
                        if (type.id != gameType)
                            // Non-local return: leaves add() itself, not only the let block.
                            return
                    }

                    val id = node.getIntAttr("id")
                    if (id != null) {
                        for (blackId in blacklist) {
                            if (blackId == id) return
                        }
                        val gameInfo: CustomGameInfo?
                        synchronized(games) {
                            gameInfo = CustomGameInfo.loadFromCatalog(activity, filename, id)
                            if (gameInfo != null) games.add(gameInfo)
                        }
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Everything after the question runs only when the user confirms. If deleteFile fails, nothing
     * else changes. Otherwise the game's list entry, stored data and favorite are removed, the
     * lists refresh, and the last game id is cleared if it was this game.
     */
    fun deleteGame(element: CustomGameInfo) {
        Dialog.showQuestion(activity,
                activity.getString(R.string.question_delete_game, element.name)) {
            if (element.deleteFile())
            {
                fileWasDeleted(element)
                activity.storage.deleteGameData(element.id)
                activity.favorites.remove(element)
                activity.favorites.store()
                activity.updateGamesLists()
                if (element.id == activity.settings.lastGameID)
                    activity.settings.deleteLastGameID()
            }
        }
    }

    /**
     * Shares the private file through the FileProvider authority "<package>.provider";
     * getUriForFile throws if that provider does not cover filesDir.
     */
    fun shareGame(element: CustomGameInfo) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, "\"" + element.name + "\" solitaire")
        intent.putExtra(Intent.EXTRA_TEXT, "Save the attached file to \"Downloads\" folder of your phone -> start a file manager (I recommend \"Total commander\") -> select the saved file -> select \"Open with ...\" item in the file menu -> select the \"250+ Solitaire Collection\" app")
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                activity.applicationContext.getPackageName() + ".provider",
                File(activity.filesDir, element.fileName)))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }

    fun publishGame(info: CustomGameInfo, menu: SelectMenuPage) {
        // Publishing needs at least one non-empty demo, which the message asks the player to get
        // by winning.
        if (info.demoV1.length == 0 && info.demoV2.length == 0) {
            Dialog.showMessage(activity, R.string.win_before_publish)
            return
        }

        val game = info.game
        // Opens the dialog when the game was never published (publishId below 0) or its revision
        // changed since publishing.
        if (game.info.publishId < 0 || game.info.revision != game.info.publishRevision) {
            PublishDialog.show(game, menu)
        } else
            Dialog.showMessage(activity, R.string.already_published)
    }

    fun unpublishGame(info: CustomGameInfo, menu: SelectMenuPage) {
        // Does nothing unless the game has a publish id and a positive code.
        if (info.publishId < 0 || info.publishCode <= 0)
            return

        Dialog.showQuestion(activity, R.string.unpublish_question) {
            activity.async {
                // Sends "id:code" off the UI thread; only the reply "SUCCESS" clears the publish
                // fields, and any other reply shows an error toast.
                if (activity.postDataSync("REMOVE", arrayOf(info.publishId.toString() + ":" + info.publishCode)) == "SUCCESS") {
                    info.publishId = -1
                    info.publishCode = 0
                    info.save()
                    // The menu refresh is posted because this block runs in activity.async.
                    activity.post { menu.updateItems() }
                } else
                    activity.showToast(R.string.publish_error)
            }
        }
    }

    /**
     * Opens a game file given to the app. A file with the same content as a listed game starts
     * that game; any other valid file is stored as received as a new game of the player and
     * started. An invalid file is refused with its message.
     */
    fun open(uri: Uri) {
        try {
            // A null stream ends quietly.
            val data = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // Known content reuses the existing game, so opening the same file twice does not add
            // a duplicate.
            val info = getCustomGameByContent(data)
                    ?: CustomGameInfo.load(activity, data).apply {
                        // If save fails, nothing is written or started; otherwise the raw bytes
                        // are written under the file name the loaded game carries.
                        if (!save()) return
                        activity.openFileOutput(fileName, Context.MODE_PRIVATE).use { it.write(data) }
                    }
            (activity as? GameActivity)?.let { play(it, info.fileName) }
        } catch (e: IOException) {
            e.printStackTrace()
            // The exception message is shown, or an empty text when it has none.
            Dialog.showMessage(activity, e.message ?: "")
        }
    }

    /**
     * No game with that file name means nothing starts.
     */
    fun play(activity: GameActivity, filename: String) {
        getByFileName(filename)?.let { activity.startGame(it, true, false) }
    }

    /**
     * Collects the id attributes of a "Blacklist" root. The array starts at 1024 and doubles when
     * full, then is trimmed and sorted. Example: 1500 ids grow it to 2048, then trim it to 1500.
     * A missing or other root, or no ids, gives an empty array.
     */
    fun parseBlacklist(root: XmlFile.Node?): IntArray {
        if (root?.tag == "Blacklist") {
            var blacklist = IntArray(1024)
            var index = 0;
            for (node in root.nodes) {
                val id = node.getIntAttr("id")
                if (id != null) {
                    if (index >= blacklist.size)
                        // copyOf pads with zeros; only the first index entries hold ids.
                        blacklist = blacklist.copyOf(index * 2)
                    blacklist[index] = id
                    index++
                }
            }

            if (index > 0) {
                blacklist = blacklist.copyOf(index)
                blacklist.sort()
                return blacklist;
            }
        }

        return IntArray(0)
    }

    /**
     * Plain holder for a group's id, name and games.
     */
    private class CustomGroup(override val id: Int, override val name: String, override val games: Array<GameInfo>) : Group()

    /**
     * Older store of player game ids, read only by loadMyGameIds. The version 2 table has one
     * TYPE_NEXT_ID row with the counter and one TYPE_MY_GAME row per file.
     */
    private class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // The next-id row starts at MIN_MY_GAME_ID, so the stored counter never starts lower.
            db.execSQL("CREATE TABLE $CURRENT_TABLE_NAME ($ID INTEGER PRIMARY KEY, $GAME_ID INTEGER, $FILENAME TEXT, $TYPE INTEGER);")
            ContentValues().apply {
                put(GAME_ID, MIN_MY_GAME_ID)
                put(TYPE, TYPE_NEXT_ID)
                put(FILENAME, NEXT_ID_PATH)
                db.insert(CURRENT_TABLE_NAME, null, this)
            }
        }

        /**
         * Creates the version 2 table, then copies rows from the version 1 table. The "/" path row
         * updates the counter. Other paths that exist as files are copied into private storage and
         * recorded by file name only. Errors are logged and rows already written stay.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
            if (newVersion == 2) {
                try {
                    db.query(TABLE_NAME_V1, null, null, null, null, null, null).use { query ->
                        if (query.moveToFirst()) {
                            val idIndex = query.getColumnIndexOrThrow(GAME_ID)
                            val pathIndex = query.getColumnIndexOrThrow(PATH_V1)
                            // One ContentValues is reused; each branch sets all three keys, so no
                            // value carries over from an earlier row.
                            with(ContentValues()) {
                                do {
                                    val id = query.getInt(idIndex)
                                    val path = query.getString(pathIndex)
                                    if (path != null) {
                                        if (path == NEXT_ID_PATH) {
                                            put(GAME_ID, id)
                                            put(TYPE, TYPE_NEXT_ID)
                                            put(FILENAME, NEXT_ID_PATH)
                                            db.update(CURRENT_TABLE_NAME, this, "$TYPE=$TYPE_NEXT_ID", null)
                                        } else {
                                            val file = File(path)
                                            if (file.exists() && !file.isDirectory && copyFile(file)) {
                                                put(TYPE, TYPE_MY_GAME)
                                                put(GAME_ID, id)
                                                put(FILENAME, file.name)
                                                db.insert(CURRENT_TABLE_NAME, null, this)
                                            }
                                        }
                                    }
                                } while (query.moveToNext())
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Copies into private storage under the same name and overwrites any file there; returns
         * false on a short read or any exception.
         */
        fun copyFile(file: File): Boolean {
            try {
                FileInputStream(file).use { input ->
                    context.openFileOutput(file.name, Context.MODE_PRIVATE).use { output ->
                        val len = input.available()
                        val buffer = ByteArray(len)
                        if (input.read(buffer) != len) return false
                        output.write(buffer)
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
    }

    companion object {
        private const val TABLE_NAME_V1 = "custom_ids"
        private const val CURRENT_TABLE_NAME = "custom_ids_v2"
        private const val DATABASE_NAME = "custom_ids.db"
        private const val DATABASE_VERSION = 2
        private const val ID = "id"
        private const val TYPE = "type"
        private const val GAME_ID = "game_id"
        private const val FILENAME = "filename"
        /**
         * This path marks the row holding the next id, not a game file.
         */
        private const val NEXT_ID_PATH = "/"
        private const val PATH_V1 = "path"
        private const val TYPE_NEXT_ID = 0
        private const val TYPE_MY_GAME = 1
        /**
         * Lowest id given to player games; new ids count up from here.
         */
        private const val MIN_MY_GAME_ID = 1073741824
    }
}
