/*
 * Shows a busy panel whose progress bar steps by one every 100 ms and wraps from 19 to 0; run
 * reschedules itself only while the panel is visible, so hiding the panel ends the loop.
 */
package com.telsafen.android.ui

import android.view.View
import android.widget.ProgressBar

import com.telsafen.android.solitairelib.R

class WaitPanel(activity: GameActivity) : Runnable {
    private val panel: View = activity.findViewById(R.id.WaitPanel)
    private val progress: ProgressBar = panel.findViewById(R.id.Wait_Progress)

    init {
        progress.max = PROGRESS_MAX
    }

    fun show() {
        progress.progress = 0
        panel.visibility = View.VISIBLE
        panel.removeCallbacks(this)
        panel.postDelayed(this, TIME_STEP.toLong())
    }

    fun postShow() {
        // Both postShow and hide are queued through the panel's post, so their work runs on the UI
        // thread.
        panel.post { this.show() }
    }

    fun hide() {
        panel.post { panel.visibility = View.INVISIBLE }
    }

    override fun run() {
        if (panel.visibility == View.VISIBLE) {
            progress.progress = (progress.progress + 1) % PROGRESS_MAX
            progress.invalidate()
            panel.postDelayed(this, TIME_STEP.toLong())
        }
    }

    companion object {
        private const val TIME_STEP = 100
        private const val PROGRESS_MAX = 20
    }
}
