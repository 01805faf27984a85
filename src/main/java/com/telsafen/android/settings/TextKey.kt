package com.telsafen.android.settings

/**
 * Keys of the string-valued settings. The key is the stored preference name and must stay the same
 * to keep saved values, so some entries keep the names older versions wrote: CARDBACK_IMAGE is
 * stored as "CARDBACK_IMAGE_FILE" and RANK_FONT_PATH as "VALUE_FONT_PATH". Backup saves and restores
 * every entry.
 */
enum class TextKey(val key: String) {
    LANGUAGE("LANGUAGE"),
    THEME_FILE("THEME_FILE"),
    /**
     * Per-game autoplay overrides as "gameID:code" pairs joined by ','. The global autoplay choice
     * is EnumKey.AUTOPLAY.
     */
    AUTOPLAY("AUTOPLAY"),
    CUSTOMIZATION("CUSTOMIZATION"),
    GESTURES("GESTURES"),
    LAST_GAME_MODE("LAST_GAME_MODE"),
    BACKGROUND_IMAGE("BACKGROUND_IMAGE"),
    /**
     * Background stored by version 1. It is read once, converted and removed.
     */
    BACKGROUND_V1("BACKGROUND"),
    CARDBACK_IMAGE("CARDBACK_IMAGE_FILE"),
    RANK_FONT_PATH("VALUE_FONT_PATH"),
    SELECT_VICTORY_SOUND("SELECT_VICTORY_SOUND"),
    VICTORY_TEXT_FONT("VICTORY_TEXT_FONT"),
    VICTORY_BUTTON_FONT("VICTORY_BUTTON_FONT"),
    USER_COLORS("USER_COLORS"),
    CUSTOM_IDS("CUSTOM_IDS"),
    LAST_AUTHOR("LAST_AUTHOR");
}
