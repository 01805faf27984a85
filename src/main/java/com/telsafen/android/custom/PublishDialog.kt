/*
 * Shows a dialog for publishing a custom game online and sends the game when the user confirms.
 * The OK button starts disabled and follows the checkbox's checked state, while Cancel only
 * dismisses the dialog. OK posts the game's writer output as PUBLISH, or as UPDATE when the game
 * already has a publishId, on a background task, and closes the dialog at once. The first reply
 * line chooses the outcome. On success the id and code are stored in the game, the game is saved,
 * the catalog is reloaded and the menu is refreshed.
 */
package com.telsafen.android.custom

import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.telsafen.android.select.SelectMenuPage
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.Dialog

class PublishDialog private constructor(private val game: CustomGame, private val menu: SelectMenuPage) :
    CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private val rootView = game.activity.inflateView(R.layout.publish)
    /**
     * show assigns this straight after construction, so the button listeners that use it find it
     * set.
     */
    private lateinit var dialog: Dialog

    init {
        val uiTheme = game.activity.uiTheme
        val textColor = uiTheme.textColor

        rootView.findViewById<CheckBox>(R.id.Publish_Checkbox)?.let {
            it.setTextColor(textColor)
            it.setOnCheckedChangeListener(this)
        }

        rootView.findViewById<TextView>(R.id.Publish_Cancel)?.let {
            it.setTextColor(textColor)
            it.setOnClickListener { dialog.dismiss() }
        }

        rootView.findViewById<TextView>(R.id.Publish_OK)?.let {
            it.isEnabled = false
            it.setTextColor(uiTheme.disabledTextColor)
            it.setOnClickListener(this)
        }
    }

    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        rootView.findViewById<TextView>(R.id.Publish_OK)?.let {
            it.isEnabled = checked
            val uiTheme = game.activity.uiTheme
            it.setTextColor(if (checked)
                uiTheme.textColor else uiTheme.disabledTextColor)
        }
    }

    /**
     * Expects "id" or "id:code". For example, "42:123456" stores publishId 42 and publishCode
     * 123456, and "42" alone stores code 0. A non-numeric or non-positive id returns here without
     * any toast.
     */
    private fun success(answerData: String) {
        val ret = answerData.split(":")
        if (ret.isEmpty())
            return

        val id = try { ret[0].toInt() } catch (e: NumberFormatException) { e.printStackTrace(); return }
        if (id <= 0) return

        val code = if (ret.size > 1) {
            try { ret[1].toLong() } catch (e: NumberFormatException) { e.printStackTrace(); 0L }
        }
        else 0L

        val activity = game.activity

        activity.showToast(R.string.publish_success)

        game.info.publishId = id
        game.info.publishCode = code
        // publishRevision records which revision of the game was sent.
        game.info.publishRevision = game.info.revision
        game.save()

        // This runs on the background task, so the catalog reload blocks that task and not the UI.
        // The menu refresh is then posted back to the UI thread.
        OnlineCatalogLoader.startSync(activity.customGames)
        activity.post {
            menu.updateItems()
        }
    }

    override fun onClick(view: View) {
        val activity = game.activity

        Log.d("PublishDialog", game.prepareWriter().string)

        // The reply is split into lines. Line one holds the status, and line two holds either the
        // success data or an error message to show as it stands.
        activity.async {
            val ret = activity.postDataSync((if (game.info.publishId >= 0)
                "UPDATE" else "PUBLISH"),
                game.prepareWriter().string).split("\n")
            if (ret.isNotEmpty()) {
                when (ret[0]) {
                    "SUCCESS" -> {
                        if (ret.size >= 2 && ret[1].isNotEmpty())
                            success(ret[1])
                        else
                            activity.showToast(R.string.publish_success)
                    }

                    "ERROR" ->
                        if (ret.size >= 2 && ret[1].isNotEmpty())
                            activity.showToast(ret[1])
                        else
                            activity.showToast(R.string.publish_error)

                    "EXISTS" -> activity.showToast(R.string.publish_exists)

                    else -> activity.showToast(R.string.publish_error)
                }
            }
        }
        // The dialog closes without waiting for the reply, so every outcome is reported by toast.
        dialog.dismiss()
    }

    companion object {
        fun show(game: CustomGame, menu: SelectMenuPage) {
            val dialog = PublishDialog(game, menu)
            // The dialog is titled with the game's name and shows the inflated publish layout.
            dialog.dialog = Dialog.showView(game.activity, game.name, dialog.rootView)
        }
    }
}
