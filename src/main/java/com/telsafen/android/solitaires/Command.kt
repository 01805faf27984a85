/*
 * Lists the commands the app can show as menu items or buttons. Each constant carries a numeric
 * id, a modern and an old-style drawable resource, and a string resource, all from the shared
 * solitaire library's R class. Callers read id and textId directly. The two icon ids stay private
 * and become drawables only through getIcon, which passes a caller-chosen color to Utils.loadIcon,
 * or through getOldIcon, which always loads with white and grays out disabled commands. getById
 * maps a numeric id back to its constant. Listener is the callback through which a chosen command
 * and its optional argument are handed on.
 */
package com.telsafen.android.solitaires

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * id is the key getById matches on, so it must stay unique across entries: a duplicate would make
 * the later constant unreachable by id. It is not the ordinal, because the values are neither
 * contiguous nor in declaration order. iconId and oldIconId are drawable resource ids for the two
 * icon styles, and textId is the string resource id for the label.
 */
enum class Command private constructor(
    val id: Int,
    private val iconId: Int,
    private val oldIconId: Int,
    val textId: Int
) {

    /**
     * Ids start at 101 and mostly rise by one per entry. No entry here carries 140, 144, 149 or
     * 150, so those values map to null in getById.
     */
    UNDO(101,
        com.telsafen.android.solitairelib.R.drawable.icon_undo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_undo,
        com.telsafen.android.solitairelib.R.string.undo_menu_item),

    REDO(102,
        com.telsafen.android.solitairelib.R.drawable.icon_redo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_redo,
        com.telsafen.android.solitairelib.R.string.redo_menu_item),

    QUICK_UNDO_REDO(103,
        com.telsafen.android.solitairelib.R.drawable.icon_undo_redo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_undo_redo,
        com.telsafen.android.solitairelib.R.string.quick_undo_redo_menu_item),

    /**
     * GAME_MENU, GAME_MOVE_MENU, GAME_MOVE_NO_A_MENU and GAME_MOVE_NO_AU_MENU have identical icons
     * and label, so only their ids tell them apart. Code handling them must branch on the constant
     * or its id, never on text or icon.
     */
    GAME_MENU(104, 
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.game_menu_item),

    MOVE_MENU(105,
        com.telsafen.android.solitairelib.R.drawable.icon_collect,
        com.telsafen.android.solitairelib.R.drawable.icon_old_collect,
        com.telsafen.android.solitairelib.R.string.move_menu_item),

    /**
     * Shares its label with MOVE_MENU and MOVE_NO_COLLECT_AVAILABLE_MENU but uses the
     * available-moves icons, so these entries read the same while drawing different icons.
     */
    MOVE_NO_COLLECT_MENU(106,
        com.telsafen.android.solitairelib.R.drawable.icon_available_moves,
        com.telsafen.android.solitairelib.R.drawable.icon_old_available_moves,
        com.telsafen.android.solitairelib.R.string.move_menu_item),

    MORE_MENU(107,
        com.telsafen.android.solitairelib.R.drawable.icon_more,
        com.telsafen.android.solitairelib.R.drawable.icon_old_more,
        com.telsafen.android.solitairelib.R.string.more_menu_item),

    /**
     * Uses the same collect icons as MOVE_MENU, AVAILABLE_MOVE and AUTOPLAY_SETTINGS, so each of
     * these is told apart by its label and id.
     */
    COLLECT(108,
        com.telsafen.android.solitairelib.R.drawable.icon_collect,
        com.telsafen.android.solitairelib.R.drawable.icon_old_collect,
        com.telsafen.android.solitairelib.R.string.collect_menu_item),

    BOOKMARKS_MENU(109,
        com.telsafen.android.solitairelib.R.drawable.icon_bookmark,
        com.telsafen.android.solitairelib.R.drawable.icon_old_bookmark,
        com.telsafen.android.solitairelib.R.string.bookmarks_menu_item),

    /**
     * Same icons as BOOKMARKS_MENU; only the label and id differ.
     */
    SET_BOOKMARK(110,
        com.telsafen.android.solitairelib.R.drawable.icon_bookmark,
        com.telsafen.android.solitairelib.R.drawable.icon_old_bookmark,
        com.telsafen.android.solitairelib.R.string.set_bookmark_menu_item),

    BACK_BOOKMARK(111,
        com.telsafen.android.solitairelib.R.drawable.icon_bookmark_back,
        com.telsafen.android.solitairelib.R.drawable.icon_old_bookmark_back,
        com.telsafen.android.solitairelib.R.string.back_bookmark_menu_item),

    AVAILABLE(112,
        com.telsafen.android.solitairelib.R.drawable.icon_available_moves,
        com.telsafen.android.solitairelib.R.drawable.icon_old_available_moves,
        com.telsafen.android.solitairelib.R.string.available_moves_menu_item),

    REDEAL(113,
        com.telsafen.android.solitairelib.R.drawable.icon_redeal,
        com.telsafen.android.solitairelib.R.drawable.icon_old_redeal,
        com.telsafen.android.solitairelib.R.string.redeal_menu_item),

    /**
     * Reuses REDEAL's icons and takes its label from customize_shuffle_title, so on screen it
     * differs from REDEAL only in text.
     */
    SHUFFLE(114,
        com.telsafen.android.solitairelib.R.drawable.icon_redeal,
        com.telsafen.android.solitairelib.R.drawable.icon_old_redeal, 
        com.telsafen.android.solitairelib.R.string.customize_shuffle_title),

    START(115,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.start_menu_item),

    /**
     * The start icons are shared by START, RESUME_GAME, SAVE_AND_TEST, START_RANDOM, START_NEW and
     * START_CLASSIC, and the labels differ between all except START and START_NEW.
     */
    RESUME_GAME(116,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.resume_game_menu_item),

    RESTART(117,
        com.telsafen.android.solitairelib.R.drawable.icon_restart,
        com.telsafen.android.solitairelib.R.drawable.icon_old_restart,
        com.telsafen.android.solitairelib.R.string.restart_menu_item),

    STATISTICS(118,
        com.telsafen.android.solitairelib.R.drawable.icon_statistics,
        com.telsafen.android.solitairelib.R.drawable.icon_old_statistics,
        com.telsafen.android.solitairelib.R.string.statistics),

    CUSTOMIZATION(119,
        com.telsafen.android.solitairelib.R.drawable.icon_customize,
        com.telsafen.android.solitairelib.R.drawable.icon_old_customize,
        com.telsafen.android.solitairelib.R.string.customize_game_item),

    SELECT_GAME(120,
        com.telsafen.android.solitairelib.R.drawable.tab_icon_tree,
        com.telsafen.android.solitairelib.R.drawable.icon_old_select,
        com.telsafen.android.solitairelib.R.string.another_solitaire),

    DEMO(121,
        com.telsafen.android.solitairelib.R.drawable.icon_demo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_demo,
        com.telsafen.android.solitairelib.R.string.demo_menu_item),

    RULES(122,
        com.telsafen.android.solitairelib.R.drawable.icon_rules,
        com.telsafen.android.solitairelib.R.drawable.icon_old_rules,
        com.telsafen.android.solitairelib.R.string.rules),

    ABOUT(123,
        com.telsafen.android.solitairelib.R.drawable.icon_about,
        com.telsafen.android.solitairelib.R.drawable.icon_old_about,
        com.telsafen.android.solitairelib.R.string.about),

    OPTIONS(124,
        com.telsafen.android.solitairelib.R.drawable.icon_settings,
        com.telsafen.android.solitairelib.R.drawable.icon_old_settings,
        com.telsafen.android.solitairelib.R.string.settings_menu_item),

    /**
     * DEMO_BACK and AVAILABLE_BACK use identical icons and label. The separate ids let a handler
     * tell which mode the back action came from.
     */
    DEMO_BACK(125,
        com.telsafen.android.solitairelib.R.drawable.icon_stop,
        com.telsafen.android.solitairelib.R.drawable.icon_old_stop,
        com.telsafen.android.solitairelib.R.string.back_button),

    DEMO_PAUSE(126,
        com.telsafen.android.solitairelib.R.drawable.icon_pause,
        com.telsafen.android.solitairelib.R.drawable.icon_old_pause,
        com.telsafen.android.solitairelib.R.string.pause_button),

    DEMO_RESUME(127,
        com.telsafen.android.solitairelib.R.drawable.icon_resume,
        com.telsafen.android.solitairelib.R.drawable.icon_old_resume,
        com.telsafen.android.solitairelib.R.string.resume_button),

    DEMO_SLOWLY(128,
        com.telsafen.android.solitairelib.R.drawable.icon_slow,
        com.telsafen.android.solitairelib.R.drawable.icon_old_slow,
        com.telsafen.android.solitairelib.R.string.slowly_button),

    DEMO_FAST(129,
        com.telsafen.android.solitairelib.R.drawable.icon_fast,
        com.telsafen.android.solitairelib.R.drawable.icon_old_fast,
        com.telsafen.android.solitairelib.R.string.fast_button),

    AVAILABLE_BACK(130,
        com.telsafen.android.solitairelib.R.drawable.icon_stop,
        com.telsafen.android.solitairelib.R.drawable.icon_old_stop,
        com.telsafen.android.solitairelib.R.string.back_button),

    AVAILABLE_MOVE(131,
        com.telsafen.android.solitairelib.R.drawable.icon_collect,
        com.telsafen.android.solitairelib.R.drawable.icon_old_collect,
        com.telsafen.android.solitairelib.R.string.move_button),

    AVAILABLE_PREV(132,
        com.telsafen.android.solitairelib.R.drawable.icon_prev,
        com.telsafen.android.solitairelib.R.drawable.icon_old_prev,
        com.telsafen.android.solitairelib.R.string.prev_button),

    AVAILABLE_NEXT(133,
        com.telsafen.android.solitairelib.R.drawable.icon_next,
        com.telsafen.android.solitairelib.R.drawable.icon_old_next,
        com.telsafen.android.solitairelib.R.string.next_button),

    ADD_TO_FAVORITES(134,
        com.telsafen.android.solitairelib.R.drawable.icon_favorite_add,
        com.telsafen.android.solitairelib.R.drawable.icon_old_favorite_add,
        com.telsafen.android.solitairelib.R.string.add_to_favorites_menu_item),

    REMOVE_FAVORITE(135,
        com.telsafen.android.solitairelib.R.drawable.icon_favorite_remove,
        com.telsafen.android.solitairelib.R.drawable.icon_old_favorite_remove,
        com.telsafen.android.solitairelib.R.string.remove_from_favorites_menu_item),

    EDIT_GAME(136,
        com.telsafen.android.solitairelib.R.drawable.icon_customize,
        com.telsafen.android.solitairelib.R.drawable.icon_old_customize,
        com.telsafen.android.solitairelib.R.string.edit),

    DELETE_GAME(137,
        com.telsafen.android.solitairelib.R.drawable.icon_game_delete,
        com.telsafen.android.solitairelib.R.drawable.icon_old_game_delete,
        com.telsafen.android.solitairelib.R.string.delete),

    /**
     * SHARE_GAME's id, 172, is the highest value here even though the entry sits between 137 and
     * 138. For example, getById(172) still returns it, because lookup compares ids rather than
     * positions.
     */
    SHARE_GAME(172,
        com.telsafen.android.solitairelib.R.drawable.icon_share,
        com.telsafen.android.solitairelib.R.drawable.icon_old_share,
        com.telsafen.android.solitairelib.R.string.share),

    PUBLISH_GAME(138,
        com.telsafen.android.solitairelib.R.drawable.icon_publish,
        com.telsafen.android.solitairelib.R.drawable.icon_old_publish,
        com.telsafen.android.solitairelib.R.string.publish),

    SAVE_AND_TEST(139,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.save_and_test),

    /**
     * The id jumps from 139 to 141 here.
     */
    REMOVE_ADS(141,
        com.telsafen.android.solitairelib.R.drawable.icon_remove_ads,
        com.telsafen.android.solitairelib.R.drawable.icon_old_remove_ads,
        com.telsafen.android.solitairelib.R.string.remove_ads),

    RENAME_THEME(142,
        com.telsafen.android.solitairelib.R.drawable.icon_rename,
        com.telsafen.android.solitairelib.R.drawable.icon_old_rename,
        com.telsafen.android.solitairelib.R.string.theme_rename),

    DELETE_THEME(143,
        com.telsafen.android.solitairelib.R.drawable.icon_game_delete,
        com.telsafen.android.solitairelib.R.drawable.icon_old_delete,
        com.telsafen.android.solitairelib.R.string.theme_delete),

    /**
     * The id jumps from 143 to 145 here.
     */
    START_RANDOM(145,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.random_solitaire),

    RATE_APP(146,
        com.telsafen.android.solitairelib.R.drawable.icon_rate,
        com.telsafen.android.solitairelib.R.drawable.icon_old_rate,
        com.telsafen.android.solitairelib.R.string.rate_app),

    EXIT(147,
        com.telsafen.android.solitairelib.R.drawable.icon_exit,
        com.telsafen.android.solitairelib.R.drawable.icon_old_exit,
        com.telsafen.android.solitairelib.R.string.exit_button),

    CUSTOMIZE_POPUP(148,
        com.telsafen.android.solitairelib.R.drawable.icon_settings,
        com.telsafen.android.solitairelib.R.drawable.icon_old_settings,
        com.telsafen.android.solitairelib.R.string.customize_this_popup),

    /**
     * START_NEW has the same icons and label as START (115), so the two look identical and differ
     * only by id.
     */
    START_NEW(151,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.start_menu_item),

    RESTART_LOST(152,
        com.telsafen.android.solitairelib.R.drawable.icon_restart,
        com.telsafen.android.solitairelib.R.drawable.icon_old_restart,
        com.telsafen.android.solitairelib.R.string.restart_lost_game),

    MOVE_NO_COLLECT_AVAILABLE_MENU(153,
        com.telsafen.android.solitairelib.R.drawable.icon_bookmark,
        com.telsafen.android.solitairelib.R.drawable.icon_old_bookmark,
        com.telsafen.android.solitairelib.R.string.move_menu_item),

    /**
     * The first of the three game-menu variants that reuse GAME_MENU's icons and label.
     */
    GAME_MOVE_MENU(154,
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.game_menu_item),

    GAME_MOVE_NO_A_MENU(155, 
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.game_menu_item),

    GAME_MOVE_NO_AU_MENU(156,
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.game_menu_item),

    /**
     * HIDE_GAME_LIST_PREVIEW and SHOW_GAME_LIST_PREVIEW share the game-menu icons and differ only
     * in their label strings.
     */
    HIDE_GAME_LIST_PREVIEW(157,
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.hide_game_preview),

    SHOW_GAME_LIST_PREVIEW(158,
        com.telsafen.android.solitairelib.R.drawable.icon_game_menu,
        com.telsafen.android.solitairelib.R.drawable.icon_game,
        com.telsafen.android.solitairelib.R.string.show_game_preview),

    /**
     * START_PUZZLE has its own puzzle icons. PUZZLE_DEMO and OPEN_PUZZLE_DEMO below reuse DEMO's
     * icons with their own labels.
     */
    START_PUZZLE(159,
        com.telsafen.android.solitairelib.R.drawable.icon_start_puzzle,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start_puzzle,
        com.telsafen.android.solitairelib.R.string.start_puzzle_item),

    DEMO_RESTART(160,
        com.telsafen.android.solitairelib.R.drawable.icon_restart,
        com.telsafen.android.solitairelib.R.drawable.icon_old_restart,
        com.telsafen.android.solitairelib.R.string.restart_button),

    PUZZLE_DEMO(161,
        com.telsafen.android.solitairelib.R.drawable.icon_demo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_demo,
        com.telsafen.android.solitairelib.R.string.show_your_solution),

    SHARE_PUZZLE(162,
        com.telsafen.android.solitairelib.R.drawable.icon_share,
        com.telsafen.android.solitairelib.R.drawable.icon_old_share,
        com.telsafen.android.solitairelib.R.string.share_your_solution),

    OPEN_PUZZLE_DEMO(163,
        com.telsafen.android.solitairelib.R.drawable.icon_demo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_demo,
        com.telsafen.android.solitairelib.R.string.open_demo_file),

    AUTOPLAY_SETTINGS(164,
        com.telsafen.android.solitairelib.R.drawable.icon_collect,
        com.telsafen.android.solitairelib.R.drawable.icon_old_collect,
        com.telsafen.android.solitairelib.R.string.autoplay_settings),

    /**
     * REPUBLISH_GAME reuses PUBLISH_GAME's icons, while UNPUBLISH_GAME has icons of its own.
     */
    REPUBLISH_GAME(165,
        com.telsafen.android.solitairelib.R.drawable.icon_publish,
        com.telsafen.android.solitairelib.R.drawable.icon_old_publish,
        com.telsafen.android.solitairelib.R.string.republish),

    UNPUBLISH_GAME(166,
        com.telsafen.android.solitairelib.R.drawable.icon_unpublish,
        com.telsafen.android.solitairelib.R.drawable.icon_old_unpublish,
        com.telsafen.android.solitairelib.R.string.unpublish),

    START_CLASSIC(167,
        com.telsafen.android.solitairelib.R.drawable.icon_start,
        com.telsafen.android.solitairelib.R.drawable.icon_old_start,
        com.telsafen.android.solitairelib.R.string.start_classic_item),

    FAQ(168,
        com.telsafen.android.solitairelib.R.drawable.icon_rules,
        com.telsafen.android.solitairelib.R.drawable.icon_old_rules,
        com.telsafen.android.solitairelib.R.string.faq_menu_item),

    /**
     * PORTRAIT_HEIGHT_FULL and PORTRAIT_HEIGHT_2_3 share the label switch_screen_height and differ
     * only in icon, so the icon, not the text, shows which height the command applies.
     */
    PORTRAIT_HEIGHT_FULL(169,
        com.telsafen.android.solitairelib.R.drawable.icon_height_full,
        com.telsafen.android.solitairelib.R.drawable.icon_old_height_full,
        com.telsafen.android.solitairelib.R.string.switch_screen_height),

    PORTRAIT_HEIGHT_2_3(170,
        com.telsafen.android.solitairelib.R.drawable.icon_height_2_3,
        com.telsafen.android.solitairelib.R.drawable.icon_old_height_2_3,
        com.telsafen.android.solitairelib.R.string.switch_screen_height),

    /**
     * TEST_ADS reuses DEMO's icons. Its id, 171, is the last in declaration order but not the
     * largest, since SHARE_GAME holds 172.
     */
    TEST_ADS(171,
        com.telsafen.android.solitairelib.R.drawable.icon_demo,
        com.telsafen.android.solitairelib.R.drawable.icon_old_demo,
        com.telsafen.android.solitairelib.R.string.test_ads),
    /**
     * This semicolon ends the entry list. Kotlin requires it because the enum body goes on to
     * declare functions, a companion object and an interface.
     */
    ;

    /**
     * Hands iconId and the caller's color to Utils.loadIcon and returns its result unchanged,
     * including null.
     */
    fun getIcon(context: Context, color: Int): Drawable? {
        return Utils.loadIcon(context, iconId, color)
    }

    fun getOldIcon(context: Context, enabled: Boolean): Drawable? {
        // The old-style icon is always loaded with white, whatever the enabled state. The disabled
        // look comes only from the filter applied below.
        val icon = Utils.loadIcon(context, oldIconId, Color.WHITE)
        if (icon != null) {
            // Disabled commands get the grayscale filter from Utils.getGrayscaleFilter set on the
            // loaded drawable. Enabled ones are returned as loaded, with no filter set here.
            if (!enabled) icon.setColorFilter(Utils.getGrayscaleFilter())
            return icon
        }
        // A null from loadIcon is passed on without a filter being applied, so callers must handle
        // a missing icon.
        return null
    }

    companion object {

        /**
         * Scans entries in declaration order and returns the first constant whose id equals the
         * argument. An id with no entry, such as 140 or 0, yields null rather than an exception,
         * so callers decoding saved or received ids must handle that case.
         */
        fun getById(id: Int): Command? {

            for (command in Command.entries)
                if (command.id == id) return command

            return null
        }
    }

    /**
     * Callback for handing on a chosen command. Implementors receive the constant itself, so they
     * can switch on it directly without converting from id.
     */
    interface Listener {
        /**
         * data carries any extra argument for the command and may be null.
         */
        fun doCommand(command: Command, data: Any?)
    }
}
