/*
 * Options page with two action items, identified by fixed keys. Create-and-transfer makes a backup
 * now and, only if that succeeds, offers the backup file to other apps through a share chooser.
 * Select-and-restore asks the activity to open a file with the OPEN_BACKUP_REQUEST code.
 */
package com.telsafen.android.ui.options

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import com.telsafen.android.solitairelib.R
import com.telsafen.android.storage.Backup
import com.telsafen.android.ui.GameActivity

class BackupPage(activity: GameActivity) :
    OptionsListPage(activity, R.string.backup_options_group, R.drawable.icon_backup) {

    /**
     * A single Backup helper is created per page and used by the create action.
     */
    private val backup: Backup = Backup(activity)

    override fun createOptionsList() {
        var item = OptionsItemCustom(
            adapter, CREATE_AND_TRANSFER_KEY, R.string.backup_transfer,
            activity.loadIcon(R.drawable.icon_share, Color.WHITE)
        )
        item.secondName = activity.getString(R.string.backup_info)
        addItem(item)

        item = OptionsItemCustom(
            adapter, SELECT_AND_RESTORE_KEY, R.string.restore_backup,
            activity.loadIcon(R.drawable.icon_restore, Color.WHITE)
        )
        item.secondName = activity.getString(R.string.backup_restore_info)
        addItem(item)
    }

    override fun onOptionKeyChanged(key: String, value: Any) {
        if (key == CREATE_AND_TRANSFER_KEY) {
            // The share step runs only when createNow reports success. The return skips the
            // restore check.
            if (backup.createNow()) backupTransfer()
            return
        }

        if (key == SELECT_AND_RESTORE_KEY) {
            activity.openFile(GameActivity.OPEN_BACKUP_REQUEST)
        }
    }

    private fun backupTransfer() {
        // If there is no backup file, nothing is shared and the user gets no message.
        val backupFile = backup.getBackupFile() ?: return
        // FileProvider requires the authority to match a provider declared for this package under
        // the name packageName + ".provider". The content URI lets the receiving app read the file
        // without getting a file path.
        val contentURI: Uri = FileProvider.getUriForFile(
            activity, activity.applicationContext.packageName + ".provider",
            backupFile
        )

        val intent = Intent(Intent.ACTION_SEND)
        // A wildcard type lets any app that accepts ACTION_SEND appear in the chooser.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.backup_options_group))
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.transfer_instruction))
        intent.putExtra(Intent.EXTRA_STREAM, contentURI)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.backup_transfer)))
    }

    companion object {
        /**
         * These keys are matched in onOptionKeyChanged to tell the two action items apart.
         */
        private const val CREATE_AND_TRANSFER_KEY = "CREATE_AND_TRANSFER"
        private const val SELECT_AND_RESTORE_KEY = "SELECT_AND_RESTORE"
    }
}
