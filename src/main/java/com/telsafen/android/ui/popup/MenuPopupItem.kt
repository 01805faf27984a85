/*
 * One menu entry wrapping a Command with an optional swipe gesture and a fixed enabled flag. The
 * text, icon and gesture icon are built on first request from the given Context and reused
 * afterwards. Because isEnabled is a val, the colours baked into cached icons stay correct.
 */
package com.telsafen.android.ui.popup

import android.content.Context
import android.graphics.drawable.Drawable

import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.SwipeGesture

class MenuPopupItem(val command: Command, private val gesture: SwipeGesture?, val isEnabled: Boolean) {
    private var icon: Drawable? = null
    private var text: String? = null
    private var gestureIcon: Drawable? = null
    val textColor: Int
        get() = (if (isEnabled) Theme.POPUP_TEXT_COLOR else Theme.POPUP_DISABLED_TEXT_COLOR).color
    private val iconColor: Int
        private get() = (if (isEnabled) Theme.POPUP_ICON_COLOR else Theme.POPUP_DISABLED_TEXT_COLOR).color

    fun getText(context: Context): String {
        // The string is loaded from command.textId once; later calls ignore the context.
        return text ?: context.getString(command.textId).also { text = it }
    }

    fun getIcon(context: Context): Drawable? {
        if (icon == null) {
            // The old theme asks the command for an icon chosen by the enabled flag, while the
            // current theme tints it with iconColor; a null result is not cached, so it is fetched
            // again next call.
            if (Theme.OLD_THEME.boolean) {
                icon = command.getOldIcon(context, isEnabled)
                return icon
            }
            icon = command.getIcon(context, iconColor)
        }
        return icon
    }

    fun getGestureIcon(context: Context): Drawable? {
        if (gesture == null) return null
        if (gestureIcon == null) {
            gestureIcon = Utils.loadIcon(context, gesture.iconId, textColor)
        }
        return gestureIcon
    }

}
