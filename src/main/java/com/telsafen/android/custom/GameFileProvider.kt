/*
 * Exposes the app's saved game files through Android's Storage Access Framework as a single root
 * whose top document is games. queryRoots describes that root, queryChildDocuments lists files
 * ending in .250sol from the internal files directory, and queryDocument and openDocument turn a
 * document id back into a file through documentFile, which keeps it inside that directory. Files
 * are only ever opened read-only.
 */
package com.telsafen.android.custom

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import android.util.Log
import com.telsafen.android.solitairelib.R
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class GameFileProvider : DocumentsProvider() {
    override fun onCreate(): Boolean {
        Log.d("GameFileProvider", "onCreate")
        return true
    }

    @Throws(FileNotFoundException::class)
    override fun queryRoots(projection: Array<out String>?): Cursor {
        Log.d("GameFileProvider", "queryRoots")
        // context stays null until the provider is attached, and the missing-document exception is
        // the only failure these overrides declare.
        val context = context ?: throw FileNotFoundException()

        return MatrixCursor(DEFAULT_ROOT_PROJECTION).apply {
            val row = newRow()
            row.add("root_id", ROOT_ID)
            row.add("flags", 0)
            row.add("icon", R.drawable.icon_game)
            row.add("title", context.getString(R.string.my_games))
            row.add("document_id", "games")
            row.add("mime_types", childMimeTypes)
            // Free space of the volume holding the internal files directory.
            row.add("available_bytes", context.filesDir.freeSpace)
        }
    }

    @Throws(FileNotFoundException::class)
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        Log.d("GameFileProvider", "queryDocument")
        val context = context ?: throw FileNotFoundException()

        return MatrixCursor(DEFAULT_DOCUMENT_PROJECTION).apply {
            val file = documentFile(context, documentId)
            val row = newRow()

            row.add("document_id", documentId)
            // Only the id games is reported as a directory; any other id is described as a game
            // file, with size and time taken from documentFile's path.
            row.add("mime_type", if (documentId == "games") Document.MIME_TYPE_DIR else "text/250sol")
            row.add("_display_name", documentId)
            row.add("flags", 0)
            row.add("_size", file.length())
            row.add("last_modified", file.lastModified())
        }
    }

    @Throws(FileNotFoundException::class)
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor {
        Log.d("GameFileProvider", "queryDocuments")
        val context = context ?: throw FileNotFoundException()

        return MatrixCursor(DEFAULT_DOCUMENT_PROJECTION).apply {
            // fileList gives bare names in filesDir; each row id is that name, which queryDocument
            // and openDocument resolve again through documentFile.
            context.fileList()?.forEach { name ->
                if(name.endsWith(".250sol"))  {
                    try {
                        val file = File(context.filesDir, name)
                        val row = newRow()

                        row.add("document_id", name)
                        row.add("mime_type", "text/250sol")
                        row.add("_display_name", name)
                        row.add("flags", 0)
                        row.add("_size", file.length())
                        row.add("last_modified", file.lastModified())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        Log.d("GameFileProvider", "openDocument")
        val context = context ?: throw FileNotFoundException()

        // The requested mode is not consulted; the descriptor is always read-only.
        return ParcelFileDescriptor.open(documentFile(context, documentId), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    @Throws(FileNotFoundException::class)
    private fun documentFile(context: Context, documentId: String): File {
        try {
            // Both paths are canonicalised, so ids such as a/../b.250sol collapse to
            // filesDir/b.250sol, and any id resolving outside filesDir, or to filesDir itself, is
            // refused.
            val base = context.filesDir.canonicalFile
            val file = File(base, documentId).canonicalFile
            if (!file.path.startsWith(base.path + File.separator))
                throw FileNotFoundException(documentId)
            return file
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: IOException) {
            throw FileNotFoundException(documentId)
        }
    }

    companion object {
        private const val ROOT_ID = "MyGames"

        /**
         * Column names for the root row; queryRoots fills every column by name and ignores the
         * requested projection.
         */
        private val DEFAULT_ROOT_PROJECTION = arrayOf("root_id", "flags", "icon", "title",
                "document_id", "mime_types", "available_bytes")

        /**
         * Column names for document rows; queries always return the full set whatever projection
         * is requested.
         */
        private val DEFAULT_DOCUMENT_PROJECTION = arrayOf("document_id", "mime_type", "_display_name",
                "last_modified", "flags", "_size")

        /**
         * The root advertises both MIME types, while game rows report only text/250sol.
         */
        private const val childMimeTypes = "application/250sol\ntext/250sol"
    }
}
