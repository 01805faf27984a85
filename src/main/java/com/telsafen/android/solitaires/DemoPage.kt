/*
 * Page showing a Demo: titled with the demo's title, it starts the demo each time it becomes
 * visible and terminates it when hidden.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

class DemoPage(activity: GameActivity, val demo : Demo) : GamePage(activity, demo) {

    override fun init() {
        super.init()

        titleView.text = activity.getString(R.string.demo) + ": " + demo.title
        toolbar.requestLayout()
    }

    override fun onVisible() {
        demo.start()
        super.onVisible()
    }

    override fun onInvisible() {
        demo.terminate()
        super.onInvisible()
    }
}
