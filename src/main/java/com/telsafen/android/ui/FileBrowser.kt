/*
 * Shows a browsable list of directories with their total sizes, acting as its own list adapter and
 * click listener. It starts with the app's internal files directory and, when available, the
 * external files directory. Tapping any directory replaces the list with a parent entry and that
 * directory's children, sorted by FsElement order. Sizes are summed recursively as each entry is
 * built.
 */
package com.telsafen.android.ui

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import java.io.File
import java.util.Locale
import java.util.Vector

class FileBrowser(activity: GameActivity) : GameActivityPage(activity, R.layout.list_page, "Files"), ListAdapter,
    AdapterView.OnItemClickListener {

    private val listView: ListView? = pageView.findViewById(R.id.ListPage_List)
    /**
     * Backing list for the adapter methods below; setDir clears and refills it in place.
     */
    private val files = Vector<FsElement>()

    init {
        val dir = activity.filesDir
        files.add(FsElement(dir, "filesDir", getFileSizeText(dir)))
        // The external directory is added only when getExternalFilesDir returns a non-null path.
        activity.getExternalFilesDir(null)?.let {
            files.add(FsElement(it, "externalFilesDir", getFileSizeText(it)))
        }

        listView?.run {
            adapter = this@FileBrowser
            onItemClickListener = this@FileBrowser
        }
    }

    private fun getDirSize(dir: File): Long {
        var result = 0L

        // An unlistable directory yields null from listFiles and counts as zero bytes;
        // subdirectories are summed recursively.
        for (fsElement in dir.listFiles() ?: return 0) {
            if (fsElement.name != ".")
                result += if (fsElement.isDirectory) getDirSize(fsElement) else fsElement.length()
        }
        return result
    }

    private fun getFileSizeText(file: File): String {
        val len = if (file.isDirectory) getDirSize(file) else file.length()
        return with(Locale.getDefault()) {
            when {
                // Example: 500 gives 500B and 1536 gives 1.50KB, with the decimal separator taken
                // from the default locale.
                len < 1024 -> "${len}B"
                len < 1024 * 1024 -> String.format(this, "%.2fKB", len.toDouble() / 1024)
                else -> String.format(this, "%.2fMB", len.toDouble() / (1024 * 1024))
            }
        }
    }

    private fun setDir(dir: File) {
        files.removeAllElements()
        // The parent entry has an empty size string, so no size is shown for it.
        dir.parentFile?.let {
            try {
                files.add(FsElement(it, "\u21E7 ..", ""))
            } catch (e: SecurityException) {
            }
        }
        // Security errors are swallowed per entry or for the whole listing, so unreadable entries
        // are skipped; an unlistable directory returns before sorting.
        try {
            for (fsElement in dir.listFiles() ?: return) {
                if (fsElement.name != ".") {
                    try {
                        val label = if (!fsElement.isDirectory)
                            "\uD83D\uDCD3 ${fsElement.name}"
                        else
                            "\uD83D\uDCC1 ${fsElement.name}"

                        files.add(FsElement(fsElement, label, getFileSizeText(fsElement)))
                    } catch (e: SecurityException) {
                    }
                }
            }
        } catch (e: SecurityException) {
        }
        files.sort()
    }

    override fun getCount() = files.size

    override fun isEmpty() = files.isEmpty()

    override fun getItem(position: Int) = files[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int) = 0

    /**
     * Reuses the recycled row when given; the second name field is hidden since only name and size
     * are shown.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.inflateView(R.layout.options_item_number, parent)

        val info = files[position]

        val textColor = activity.uiTheme.textColor

        view.findViewById<TextView?>(R.id.OptionsItem_Name)?.run {
            text = info.name
            setTextColor(textColor)
        }

        view.findViewById<TextView?>(R.id.OptionsItem_Number)?.run {
            text = info.size
            setTextColor(textColor)
        }

        view.findViewById<View?>(R.id.OptionsItem_SecondName)?.apply {
            visibility = View.GONE
        }

        return view
    }

    override fun getViewTypeCount() = 1

    override fun hasStableIds() = false

    /**
     * Observers are not kept, so a new listing from setDir is shown by setting this adapter on the
     * list again instead.
     */
    override fun registerDataSetObserver(observer: DataSetObserver?) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {}

    override fun areAllItemsEnabled() = true

    override fun isEnabled(position: Int) = true

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val dir = files[position].file
        // Taps on plain files do nothing.
        if (dir.isDirectory) {
            setDir(dir)
            listView?.adapter = this
        }
    }

    data class FsElement(val file: File, val name: String, val size: String) : Comparable<FsElement> {
        /**
         * Directories sort before files, where only the sign of the extreme values matters;
         * otherwise names compare case-insensitively, so names differing only in case compare
         * equal.
         */
        override operator fun compareTo(other: FsElement) = when {
            file.isDirectory && !other.file.isDirectory -> Int.MIN_VALUE
            !file.isDirectory && other.file.isDirectory -> Int.MAX_VALUE
            else -> name.lowercase().compareTo(other.name.lowercase())
        }
    }
}
