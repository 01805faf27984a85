/*
 * Fetches the online game catalog into gameManager.catalogCache and hands new catalog games to
 * gameManager. run first loads a blacklist of game ids and then takes one of two paths. With no
 * cached catalog.xml, it downloads games.zip, unpacks it into the cache and loads every listed
 * game that is not blacklisted. Otherwise it refreshes catalog.xml and, game by game, downloads
 * changed files and then replaces or adds entries. Both paths collect new games in one Vector and
 * pass it to gameManager.add only when it is non-empty, and every download tries the servers in
 * BaseActivity.SERVERS in order.
 */
package com.telsafen.android.custom

import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.XmlFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Vector
import java.util.zip.ZipInputStream

/**
 * Loads the online game catalog into gameManager.catalogCache and registers new or updated catalog
 * games with gameManager. Runs on the caller's thread or on a background task, and the body of run
 * is serialized on sync, which all loaders share.
 */
class OnlineCatalogLoader private constructor(private val gameManager: CustomGameManager): Runnable {
    companion object {
        /**
         * Because sync lives in the companion, loaders started through startAsync and startSync
         * never run their bodies at the same time.
         */
        private val sync = Any()
        const val CATALOG_ZIP = "catalog.zip"
        const val BLACKLIST_FILENAME = "blacklist.xml"
        const val CATALOG_FILENAME = "catalog.xml"
        private const val CATALOG_CODE = "CATALOG_CODE"

        fun startAsync(gameManager: CustomGameManager) =
            gameManager.activity.async("Online catalog loading", OnlineCatalogLoader(gameManager))

        /**
         * Runs the whole load on the caller's thread and returns only when it has finished.
         */
        fun startSync(gameManager: CustomGameManager) = OnlineCatalogLoader(gameManager).run()
    }

    override fun run() {
        synchronized(sync) {
            val blacklist = loadBlackList()

            val cacheFile = getCacheCatalogFile()

            val addedGames = Vector<CustomGameInfo>()

            // Without a cached catalog.xml the full game archive is fetched. If no server supplies
            // it, the per-game update path runs instead, and that path downloads the catalog
            // itself.
            if (!cacheFile.exists()) {
                val zipFile = downloadZipFile() ?: run {
                    updateCatalogCache(blacklist, addedGames)
                    return
                }

                // Games are read from catalog.xml only when the archive unpacked without an
                // IOException. Nodes with no filename or id, or with a blacklisted id, are
                // skipped.
                if (extractZip(zipFile)) {
                    val catalog = XmlFile.load(cacheFile)
                    if (catalog != null && catalog.tag == "Catalog") {
                        for (game in catalog.nodes) {
                            if (game.tag == "Game") {
                                val fileName = game.getAttribute("filename") ?: continue
                                val gameId = game.getIntAttr("id") ?: continue
                                if (blacklist.any { it == gameId })
                                    continue

                                CustomGameInfo.loadFromCatalog(gameManager.activity, fileName, gameId)?.let {
                                    addedGames.add(it)
                                }
                            }
                        }
                    }
                }
                // The archive is deleted whether or not extraction succeeded, so only its unpacked
                // files stay in the cache.
                zipFile.delete()

                if (addedGames.isNotEmpty())
                    gameManager.add(addedGames)

            } else {
                updateCatalogCache(blacklist, addedGames)
            }
        }
    }

    /**
     * parseGame can overwrite entries of gameManager.games in place, so only games that are really
     * new reach gameManager.add.
     */
    private fun updateCatalogCache(blacklist: IntArray, addedGames: Vector<CustomGameInfo>) {
        val catalog = loadCatalog() ?: return
        for (game in catalog.nodes) {
            if (game.tag == "Game")
                parseGame(game, blacklist, addedGames)
        }

        if (addedGames.isNotEmpty())
            gameManager.add(addedGames)
    }

    private fun downloadZipFile(): File? {
        val filename = "games.zip"
        val zipFile = File(gameManager.catalogCache, filename)
        // The first server whose download succeeds wins. null means every server failed.
        for (server in BaseActivity.SERVERS) {
            val url = "$server/games/$filename"
            if (Utils.downloadURL(url, zipFile))
                return zipFile
        }
        return null
    }

    private fun extractZip(zipFile: File): Boolean {
        try {
            zipFile.inputStream().use {
                return extractZip(it)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Writes each regular entry into the cache directory and overwrites any existing file,
     * skipping empty names and names that start with '.'. Returns true once the stream is
     * exhausted and false on any IOException, in which case entries already written stay on disk.
     */
    private fun extractZip(zipStream: InputStream): Boolean {
        val cacheDir = gameManager.catalogCache
        try {
            ZipInputStream(zipStream).use { zin ->
                val buffer = ByteArray(8192)
                while (true) {
                    val entry = zin.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val fileName = entry.name
                    if (fileName.isEmpty() || fileName[0] == '.') continue
                    val outFile = File(cacheDir, fileName)
                    // skip entries that would be written outside the cache directory
                    if (!outFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) continue

                    FileOutputStream(outFile, false).use { out ->
                        while (true) {
                            val size = zin.read(buffer)
                            // A read result of -1 marks the end of the current entry and ends the
                            // copy for that entry only.
                            if (size <= 0) break
                            out.write(buffer, 0, size)
                        }
                        out.flush()
                    }
                }
                zin.closeEntry()
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    private fun getCacheCatalogFile() =
        File(gameManager.catalogCache, CATALOG_FILENAME)

    /**
     * Canonical paths resolve ".." and links, so a name such as "../x" yields false. The appended
     * separator stops a sibling directory whose name starts with the cache's name from matching.
     */
    private fun isInsideCache(file: File): Boolean =
        try {
            file.canonicalPath.startsWith(gameManager.catalogCache.canonicalPath + File.separator)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }

    /**
     * Returns the bytes from the first server that gives a non-empty reply and saves them under
     * the same name in the cache. Returns null for names that resolve outside the cache, or when
     * no server returns data.
     */
    private fun downloadFile(fileName: String): ByteArray? {
        if (!isInsideCache(File(gameManager.catalogCache, fileName)))
            return null

        for (server in BaseActivity.SERVERS) {
            Utils.readURL(URL("$server/games/$fileName"))?.let { data ->
                if (data.isEmpty())
                    return@let

                File(gameManager.catalogCache, fileName).also {
                    if (it.exists()) {
                        // A cached file of the same byte length counts as unchanged and is not
                        // rewritten.
                        if (it.length() == data.size.toLong())
                            return data
                    }
                    // A failed write is only logged, and the downloaded bytes are still returned.
                    try {
                        it.outputStream().use { stream ->
                            stream.write(data)
                            stream.flush()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                return data
            }
        }

        return null
    }

    private fun downloadCatalog() {
        val settings = gameManager.activity.settings
        val oldCode = settings.getLong(CATALOG_CODE, 0)
        // If the server code matches the stored one and the cache file exists, the download is
        // skipped. A non-numeric reply always forces a download. A new code is stored only once a
        // catalog has arrived.
        val newCode = gameManager.activity.postDataSync("CATALOG").toLongOrNull()
        if (newCode != null && oldCode == newCode && getCacheCatalogFile().exists())
            return

        // The zipped catalog is tried on every server first, and catalog.xml itself is fetched
        // only if none of those archives unpacks.
        for (server in BaseActivity.SERVERS) {
            Utils.readURL(URL("$server/games/$CATALOG_ZIP"))?.let { data ->
                ByteArrayInputStream(data).use {
                    if (extractZip(it)) {
                        newCode?.let { code -> settings.setLong(CATALOG_CODE, code) }
                        return
                    }
                }
            }
        }

        if (downloadFile(CATALOG_FILENAME) != null)
            newCode?.let { settings.setLong(CATALOG_CODE, it) }
    }

    private fun loadCatalog(): XmlFile.Node? {
        downloadCatalog()

        return XmlFile.load(getCacheCatalogFile())?.let {
            if (it.tag == "Catalog") it else null
        }
    }

    /**
     * A missing or unparsable blacklist yields an empty array, so no game is excluded.
     */
    private fun loadBlackList() : IntArray =
        downloadFile(BLACKLIST_FILENAME)?.let { data ->
            XmlFile.load(data)?.let { gameManager.parseBlacklist(it) }
        } ?: IntArray(0)

    /**
     * Example: a cached catalog game "a.xml" at revision 2 and a node with revision 3. a.xml is
     * renamed to a.xml.old and its index is kept. a.xml is then downloaded, a.xml.old is deleted,
     * and the loaded game overwrites that index in gameManager.games.
     */
    private fun parseGame(node: XmlFile.Node, blacklist: IntArray, addedGames: Vector<CustomGameInfo>) {
        val fileName = node.getAttribute("filename") ?: return
        // A node without a revision counts as revision 0.
        val revision = node.getIntAttr("revision", 0)
        val file = File(gameManager.catalogCache, fileName)
        if (!isInsideCache(file))
            return

        // A catalog game (not myGame) with the same file name and revision is already current.
        // With a different revision, its stale file is moved aside and its index is kept so it can
        // be replaced in place.
        val staleFile = File(file.path + ".old")
        var gameIndex = -1
        for ((i, info) in gameManager.games.withIndex()) {
            if (!info.myGame && info.fileName == fileName) {
                if (info.revision == revision) {
                    return
                }
                else {
                    if (file.exists())
                        file.renameTo(staleFile)
                    gameIndex = i
                    break
                }
            }
        }

        // The file is downloaded only when absent. A stale file moved aside above is therefore
        // always fetched again, and is put back if the download fails.
        if (!file.exists()) {
            downloadFile(fileName)
            if (!file.exists()) {
                staleFile.renameTo(file)
                return
            }
            staleFile.delete()
        }

        // The blacklist check runs after the download, so a blacklisted game's file can still land
        // in the cache but is never loaded.
        try {
            val gameId = node.getIntAttr("id") ?: return
            blacklist.forEach {
                if (gameId == it)
                    return
            }

            CustomGameInfo.loadFromCatalog(gameManager.activity, fileName, gameId)?.let {
                // The kept index is checked against the current list size. If it is out of range,
                // the game is appended as new instead.
                if (gameIndex >= 0 && gameIndex < gameManager.games.size)
                    gameManager.games[gameIndex] = it
                else {
                    addedGames.add(it)
                }
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }
}
