/*
 * Lists settings whose value is one choice from a fixed set, each entry holding its identifier
 * string, the default choice, a title resource and a label resource for every choice. defaultValue
 * is a position in valueNameIds: AUTOPLAY's 1 selects on_item and AUTO_PAUSE_DELAY's 4 selects
 * five_minutes. This means defaultValue must stay below the array's size, and inserting or
 * reordering labels shifts which label a given index names.
 */
package com.telsafen.android.settings

import com.telsafen.android.solitairelib.R

enum class EnumKey(val  key: String, val defaultValue: Int, val nameId: Int, val valueNameIds: IntArray) {
    /**
     * The identifier string differs from the entry name here and for ORIENTATION, so renaming the
     * entry leaves its key unchanged, but editing the string does not.
     */
    AUTOPLAY("AUTOPLAY1_2",  1 , R.string.autoplay, intArrayOf(
        R.string.off_item,
        R.string.on_item,
        R.string.collect_all_item,
        R.string.collect_one_item
    )),
    ANIMATION_SPEED("ANIMATION_SPEED", 0, R.string.animation_speed, intArrayOf(
        R.string.fast_speed,
        R.string.normal_speed,
        R.string.slow_speed,
        R.string.very_slow_speed,
        R.string.very_very_slow_speed
    )),
    LANDSCAPE_TOOLBAR("LANDSCAPE_TOOLBAR", 0, R.string.landscape_mode, intArrayOf(
        R.string.on_the_left,
        R.string.on_the_right,
        R.string.at_the_top,
        R.string.at_the_bottom)),
    /**
     * Uses the same four labels in the same order as LANDSCAPE_TOOLBAR, so one index means the
     * same side in both; the default 3 picks at_the_bottom, while landscape's 0 picks on_the_left.
     */
    PORTRAIT_TOOLBAR("PORTRAIT_TOOLBAR", 3, R.string.portrait_mode, intArrayOf(
        R.string.on_the_left,
        R.string.on_the_right,
        R.string.at_the_top,
        R.string.at_the_bottom
    )),
    GAME_ITEM_CLICK("GAME_ITEM_CLICK", 0, R.string.game_item_click, intArrayOf(
        R.string.show_game_menu,
        R.string.start_game
    )),
    ORIENTATION("Orientation", 0, R.string.orientation, intArrayOf(
        R.string.default_item,
        R.string.portrait_item,
        R.string.landscape_item,
        R.string.sensor_item)
    ),
    CARDBACK_TYPE("CARD_BACK_TYPE", 0,  R.string.card_back, intArrayOf(
        R.string.build_in,
        R.string.custom)),
    CARDBACK_IMAGE_TYPE("CARDBACK_IMAGE_TYPE", 1,  R.string.drawing_style, intArrayOf(
        R.string.tile,
        R.string.stretch,
        R.string.stretch_and_cut)),
    VICTORY_LEFT_BUTTON("VICTORY_LEFT_BUTTON", 0, R.string.victory_left_button, intArrayOf(
        R.string.exit_button,
        R.string.another_solitaire,
        R.string.random_solitaire)),
    UI_THEME("UI_THEME", 0, R.string.theme_group_normal, intArrayOf(
        R.string.theme_default,
        R.string.theme_light,
        R.string.theme_dark)),
    AUTO_PAUSE_DELAY("AUTO_PAUSE_DELAY", 4, R.string.auto_pause_delay, intArrayOf(
        R.string.off_item,
        R.string.one_minute,
        R.string.two_minutes,
        R.string.three_minutes,
        R.string.five_minutes,
        R.string.ten_minutes
    ))
}
