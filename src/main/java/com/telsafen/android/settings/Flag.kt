/*
 * Enumerates the on/off settings, each with an identifier string, a DefaultGetter for its fallback
 * value, a title resource and an optional info resource. The secondary constructors let most
 * entries pass a plain Boolean, which is wrapped in a constant Getter, and they leave infoId at 0.
 * HIDE_TITLE_IN_LANDSCAPE instead supplies a getter that computes its default from the display on
 * each call. A nameId of 0, as on CARDS_SETTINGS_SHOWN, PERMISSION_REQUEST, PREMIUM and
 * RATE_APP_SHOWN, means the entry has no title resource.
 */
package com.telsafen.android.settings

import android.content.Context

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils

enum class Flag(val key: String, val defaultValue: DefaultGetter, val nameId: Int, val infoId: Int) {
    MIRROR_LAYOUT("MirrorLayout", false,R.string.mirror_layout),
    ANIMATION("Animation", true, R.string.enable_animation),
    DEAL_ANIMATION("DealAnimation", true, R.string.deal_animation),
    NOT_TERMINATE_ANIMATION_BY_TAP("NOT_TERMINATE_ANIMATION_BY_TAP", false, R.string.not_stop_animation_by_tap),
    /**
     * The only entry that passes an info resource, so it resolves to the four-argument Boolean
     * constructor.
     */
    EQUAL_SUIT_AUTOPLAY("EQUAL_SUIT_AUTOPLAY", true, R.string.equal_suit_autoplay, R.string.equal_suit_autoplay_info),
    FIXED_FOUNDATION_SUIT("FIXED_FOUNDATION_SUIT", false, R.string.foundations_fixed_suits),
    HIDE_PACK_SIZE("HIDE_PACK_SIZE", false, R.string.hide_pack_size),
    HIDE_PACK_REDEAL("HIDE_PACK_REDEAL", false, R.string.hide_pack_redeal),
    HIDE_TIMER("HIDE_TIMER", false, R.string.hide_timer),
    START_TIMER_BY_TAP("START_TIMER_BY_TAP", false, R.string.start_timer_by_touch),
    RESET_TIMER_ON_RESTART("RESET_TIMER_ON_RESTART", false, R.string.reset_timer_on_restart),
    /**
     * Matches the (String, Int, DefaultGetter) constructor, whose order puts nameId before the
     * default. The getter returns true when Utils.getDisplayDiagonal is below 7, so a reading of
     * 5.5 gives true and 10 gives false.
     */
    HIDE_TITLE_IN_LANDSCAPE("HIDE_TITLE", R.string.hide_title_in_landscape, object: DefaultGetter {
        override fun get(context: Context) = Utils.getDisplayDiagonal(context) < 7f
    }),
    MOVE_BY_TAPPING("MOVE_BY_TAPPING", true, R.string.move_by_tapping),
    MOVE_TO_NEAREST_PILE("MOVE_TO_NEAREST_PILE", false, R.string.move_to_nearest_pile),
    SORT_AVAILABLE_MOVES("SORT_AVAILABLE_MOVES", true, R.string.available_weight),
    PORTRAIT_HEIGHT_2_3("PORTRAIT_HEIGHT_2_3", false, R.string.use_two_thirds_height),
    PORTRAIT_HEIGHT_IN_MENU("PORTRAIT_HEIGHT_IN_MENU", false, R.string.screen_height_in_menu),
    KEEP_SCREEN_ON("KEEP_SCREEN_ON", false, R.string.keep_screen_on),
    BACKGROUND_TYPE("BACKGROUND_TYPE", true, R.string.background),
    FULLSCREEN_BACKGROUND("FULLSCREEN_BACKGROUND", true, R.string.fullscreen_background),
    TILED_IMAGE("BACKGROUND_TILED", false, R.string.background_tiled),
    DOUBLE_BACK_TO_EXIT("DOUBLE_BACK_TO_EXIT", true, R.string.double_back_to_exit),
    COMBINE_GAME_AND_MOVES("COMBINE_GAME_AND_MOVES", false, R.string.combine_game_and_moves),
    SHOW_GAME_LIST_PREVIEW("SHOW_GAME_LIST_PREVIEW", true, R.string.show_game_preview),
    PUZZLE_BY_DEFAULT("PUZZLE_BY_DEFAULT", true, R.string.puzzle_by_default),
    ALWAYS_START_ITEM("ALWAYS_START_ITEM", false, R.string.start_game),
    HIDE_RANDOM_SOLITAIRE("HIDE_RANDOM_SOLITAIRE", false, R.string.hide_random_solitaire),
    VICTORY_SOUND("VICTORY_SOUND", false, R.string.victory_sound),
    USE_AJQK("USE_AJQK", false, R.string.use_ajqk),
    CUSTOM_CARD_COLORS("CUSTOM_CARD_COLORS2", false, R.string.custom_card_colors),
    CARDS_SETTINGS_SHOWN("CARDS_SETTINGS", false, 0),
    CARDBACK_FRAME("CARDBACK_FRAME", false, R.string.image_frame),
    BACKUP_STATISTICS("BACKUP_STATISTICS", false, R.string.backup_statistics),
    PERMISSION_REQUEST("PERMISSION_REQUEST", false, 0),
    VICTORY_FULLSCREEN("VICTORY_FULLSCREEN", false, R.string.fullscreen),
    /**
     * The three DONT_ASK_ entries share one title resource and differ only by their identifier
     * strings.
     */
    DONT_ASK_START("DONT_ASK_START", false, R.string.do_not_ask_confirmation),
    DONT_ASK_RESTART("DONT_ASK_RESTART", false, R.string.do_not_ask_confirmation),
    DONT_ASK_REDEAL("DONT_ASK_REDEAL", false, R.string.do_not_ask_confirmation),
    HIDE_DONT_ASK_CHECKBOX("HIDE_DONT_ASK_CHECKBOX", false, R.string.hide_do_not_ask_again),
    DEADEND_START_CONFIRMATION("DEADEND_START_CONFIRMATION", true, R.string.deadend_start_confirmation),
    NON_PERSONALIZED_ADS("NON_PERSONALIZED_ADS", false, R.string.non_personalized_ads),
    ENABLE_ADS_SOUND("ENABLE_ADS_SOUND", false, R.string.enable_sound),
    LOAD_ADS_IN_BACKGROUND("LOAD_ADS_IN_BACKGROUND", true, R.string.ads_in_background),
    PREMIUM("PREMIUM", false, 0),
    RATE_APP_SHOWN("RATE_APP_SHOWN", false, 0);

    /**
     * The two Boolean overloads differ by arity and the DefaultGetter overload by its third
     * parameter type, so every entry resolves to exactly one constructor.
     */
    constructor(key: String, defaultValue: Boolean, nameId: Int) : this (key, Getter(defaultValue), nameId, 0)
    constructor(key: String, nameId: Int, defaultValue: DefaultGetter) : this (key, defaultValue, nameId, 0)
    constructor(key: String, defaultValue: Boolean, nameId: Int, infoId: Int) : this (key, Getter(defaultValue), nameId, infoId)

    /**
     * Takes a plain Context, unlike ColorKey's version, because the one computed default only
     * passes it on to Utils.getDisplayDiagonal.
     */
    interface DefaultGetter {
        fun get(context : Context) : Boolean
    }

    private data class Getter(val value: Boolean) : DefaultGetter {
        override fun get(context: Context) = value
    }
}
