/*
 * Enumerates the colour settings, pairing each entry's identifier string and display-name resource
 * with a DefaultGetter that yields its fallback colour as a packed Int. Most entries return one
 * constant, while the three VICTORY_ entries pick a dark or light colour from the activity's
 * uiTheme on every get call.
 */
package com.telsafen.android.settings

import com.telsafen.android.solitairelib.R
import com.telsafen.android.ui.BaseActivity

enum class ColorKey(val key:  String, val nameId: Int, val defaultColor: DefaultGetter) {
    /**
     * A hex literal above Int.MAX_VALUE is a Long in Kotlin, so toInt() is required; it keeps the
     * low 32 bits, which gives a negative Int whenever the top byte is 0xFF.
     */
    BACKGROUND_COLOR1("BACKGROUND_COLOR1", R.string.first_color, Getter(0xFF007f00.toInt())),
    BACKGROUND_COLOR2("BACKGROUND_COLOR2", R.string.second_color, Getter(0xff000000.toInt())),
    SUIT0("SUIT0_COLOR", R.string.spades_color, Getter(0xff000000.toInt())),
    SUIT1("SUIT1_COLOR", R.string.clubs_color, Getter(0xff000000.toInt())),
    SUIT2("SUIT2_COLOR", R.string.diamonds_color, Getter(0xffe70000.toInt())),
    SUIT3("SUIT3_COLOR", R.string.hearts_color, Getter(0xffe70000.toInt())),
    CARD_BACKGROUND("CARD_BACKGROUND_COLOR", R.string.theme_color, Getter(0xffffffff.toInt())),
    CARD_HIGHLIGHT("CARD_HIGHLIGHT_COLOR", R.string.theme_highlight_color, Getter(0xfffff47f.toInt())), // Pale yellow
    CARDBACK_BORDER("CARDBACK_BORDER", R.string.border_color, Getter(0xff000000.toInt())),
    CARDBACK_FRAME("CARDBACK_FRAME_COLOR", R.string.frame_color, Getter(0xffffffff.toInt())),
    VICTORY_BACKGROUND("VICTORY_BACKGROUND", R.string.theme_color, ThemeColorGetter(0xff404040.toInt(), 0xfff0f0f0.toInt())),
    VICTORY_TEXT("VICTORY_TEXT_COLOR", R.string.theme_text_color, ThemeColorGetter(0xffe0e0e0.toInt(), 0xff000000.toInt())),
    VICTORY_BUTTON("VICTORY_BUTTON_COLOR", R.string.theme_button_text_color, ThemeColorGetter(0xFF00FF00.toInt(), 0xff008800.toInt()));

    interface DefaultGetter {
        fun get(context : BaseActivity) : Int
    }

    private data class Getter(val color: Int) : DefaultGetter {
        override fun get(context: BaseActivity) = color
    }

    private data class ThemeColorGetter(val darkColor: Int, val lightColor: Int) : DefaultGetter {
        /**
         * The theme is read at call time, so this default follows a theme change without any
         * change to the enum.
         */
        override fun get(context: BaseActivity) = if (context.uiTheme.isDarkTheme) darkColor else lightColor
    }
}
