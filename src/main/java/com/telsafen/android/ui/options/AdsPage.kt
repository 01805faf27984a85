/*
 * Options page for three ad-related flags; changing the ad-sound flag updates the mute state of
 * the activity's ad manager, if there is one.
 */
package com.telsafen.android.ui.options

import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity

class AdsPage(activity: GameActivity) : OptionsListPage(activity, R.string.game_ads_group, R.drawable.icon_ads) {

    override fun createOptionsList() {
        addItem(Flag.LOAD_ADS_IN_BACKGROUND)
        addItem(Flag.NON_PERSONALIZED_ADS)
        addItem(Flag.ENABLE_ADS_SOUND)
    }

    override fun onOptionKeyChanged(key: String, value: Any) {
        if (key == Flag.ENABLE_ADS_SOUND.key) {
            // The ads are muted when the stored sound flag is false.
            activity.adManager?.setMuted(!activity.settings[Flag.ENABLE_ADS_SOUND])
        }
    }
}
