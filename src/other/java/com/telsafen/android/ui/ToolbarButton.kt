/*
 * Keeps the display data for one toolbar command: a caption trimmed and split into one or two
 * lines at construction, an icon built from the theme and the enabled state, and two line widths
 * that are only stored here.
 */
package com.telsafen.android.ui

import android.content.Context
import android.graphics.drawable.Drawable

import com.telsafen.android.solitaires.Command
import com.telsafen.android.theme.Theme

import kotlin.math.abs

class ToolbarButton(
    private val context: Context,
    private val command: Command
) {
    private var icon: Drawable? = null
    private val line0: String?
    private val line1: String?
    private var isEnabled = true
    private var line0Width = 0
    private var line1Width = 0

    init {
        updateIcon()

        // Trimming drops outer whitespace, so a caption without an inner space stays whole in
        // line0 and line1 is null.
        val text = context.getString(command.getTextId()).trim { it <= ' ' }
        var spacePos = text.indexOf(' ')
        if (spacePos < 0) {
            line0 = text
            line1 = null
        } else {
            // split the caption into two lines at the space closest to the middle
            val center = text.length / 2
            var nextSpacePos = text.indexOf(' ', spacePos + 1)
            while (nextSpacePos >= 0) {
                // Strict less-than keeps the earlier space on a tie; for "New game now" (center 6)
                // the space at 8 beats the one at 3, giving "New game" and "now".
                if (abs(center - nextSpacePos) < abs(center - spacePos))
                    spacePos = nextSpacePos
                nextSpacePos = text.indexOf(' ', nextSpacePos + 1)
            }
            line0 = text.substring(0, spacePos)
            line1 = text.substring(spacePos + 1)
        }
    }

    fun getCommand(): Command = command

    fun getContext(): Context = context

    fun getIcon(): Drawable? = icon

    fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    fun getLine0(): String? = line0

    fun getLine1(): String? = line1

    fun isEnabled(): Boolean = isEnabled

    fun getLine0Width(): Int = line0Width

    fun setLine0Width(width: Int) {
        line0Width = width
    }

    fun getLine1Width(): Int = line1Width

    fun setLine1Width(width: Int) {
        line1Width = width
    }

    /**
     * Returns true only when the state actually changed, after the icon has been rebuilt for it.
     */
    fun setEnabled(state: Boolean): Boolean {
        if (isEnabled != state) {
            isEnabled = state
            updateIcon()
            return true
        }
        return false
    }

    /**
     * The old theme uses a prebuilt enabled or disabled icon; otherwise the icon is tinted with
     * the toolbar icon colour or the disabled text colour.
     */
    fun updateIcon() {
        icon = if (Theme.OLD_THEME.getBoolean())
            command.getOldIcon(context, isEnabled)
        else {
            val color = if (isEnabled) Theme.TOOLBAR_ICON_COLOR else Theme.TOOLBAR_DISABLED_TEXT_COLOR
            command.getIcon(context, color.getColor())
        }
    }
}
