/*
 * Builds the background options list from a type popup and two groups of items, one for gradients
 * and one for images. Each group is kept in its own vector so that only the group matching the
 * background type is shown. The page sets visibility from the stored type when it builds the list,
 * and again when the popup changes. Leaving the page reloads the activity background.
 */
package com.telsafen.android.ui.options

import android.os.Build
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.GameActivity
import java.util.Vector

class BackgroundPage(activity: GameActivity) :
    OptionsListPage(activity, R.string.background, R.drawable.icon_background) {
    private val gradientItems = Vector<OptionsItem>()
    private val imageItems = Vector<OptionsItem>()

    override fun createOptionsList() {
        // The groups are cleared first so that rebuilding the list does not keep items from an
        // earlier build.
        gradientItems.clear()
        imageItems.clear()

        addPopupItem(
            Flag.BACKGROUND_TYPE, intArrayOf(
                R.string.gallery_item,
                R.string.gradient_item
            )
        )

        // addColorItem returns the item it added, so each item can join the gradient group and the
        // list at the same time.
        gradientItems.add(addColorItem(ColorKey.BACKGROUND_COLOR1))
        gradientItems.add(addColorItem(ColorKey.BACKGROUND_COLOR2))
        gradientItems.add(OptionsItemGradient(adapter, R.string.fill_pattern).also { addItem(it) })

        OptionsItemImage(adapter, TextKey.BACKGROUND_IMAGE, "background", R.string.background_image, true).also {
            addItem(it)
            imageItems.add(it)
        }
        imageItems.add(addItem(Flag.TILED_IMAGE))
        // This item is added only on API 35 and above and belongs to neither group, so it stays
        // visible for either background type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            addItem(Flag.FULLSCREEN_BACKGROUND)
        }
        // A true value means gradient, matching popup index 1 (gradient_item). For example, index
        // 0 (gallery) is false, so the gradient items are hidden.
        if (activity.settings[Flag.BACKGROUND_TYPE]) {
            imageItems.forEach { it.isVisible = false }
        } else {
            gradientItems.forEach { it.isVisible = false }
        }
        updateVisibleList(false)
    }

    override fun onOptionKeyChanged(key: String, value: Any) {
        if (Flag.BACKGROUND_TYPE.key == key) {
            // The value may arrive as the popup index or as a Boolean, and a non-zero index means
            // gradient. Any other type returns without changing visibility.
            val isGradient = when(value) {
                is Int ->  value != 0
                is Boolean -> value
                else -> return
            }
            gradientItems.forEach { it.isVisible = isGradient }
            imageItems.forEach { it.isVisible = !isGradient }
            updateVisibleList(true)
        }
    }

    /**
     * Leaving the page rebuilds the activity's background from the settings, so the play page
     * shows the new one.
     */
    override fun onBackKey(): Boolean {
        activity.background.reload()
        return super.onBackKey()
    }
}
