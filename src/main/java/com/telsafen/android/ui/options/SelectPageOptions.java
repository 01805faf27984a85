package com.telsafen.android.ui.options;

import com.telsafen.android.select.Tabs;
import com.telsafen.android.solitaires250.R;
import com.telsafen.android.ui.GameActivity;

/**
 * Options for the game-selection screen. Keys passed to the add methods are settings names.
 */
public class SelectPageOptions extends OptionsListPage {

    public SelectPageOptions(GameActivity activity) {
        super(activity, R.string.game_selection_group, R.drawable.tab_icon_tree);
    }

    @Override
    protected void createOptionsList() {
        // Default choice 0 corresponds to the first label, pref_item_show_game_menu.
        addPopupItem("GAME_ITEM_CLICK",
                R.string.pref_text_game_item_click,
                new int[]{R.string.pref_item_show_game_menu, R.string.pref_item_start_game},
                0
        );

        addFlagItem("SHOW_GAME_PREVIEW", R.string.show_game_preview, true);
        addFlagItem("ALWAYS_START_ITEM", R.string.always_show_start_item, false);
        addFlagItem("HIDE_RANDOM_SOLITAIRE", R.string.hide_random_solitaire, false);

        addItem(new OptionsItemHeader(mAdapter, R.string.pref_tabs_order));

        // One Tabs instance is shared by all order rows, so a move made from one row is visible to
        // the others when redrawn.
        Tabs tabs = new Tabs(activity);
        // One row per Tabs.Page value; the row's index is the slot it edits.
        for (int i = 0; i < Tabs.Page.values().length; i++) {
            addItem(new OptionsItemTabOrder(mAdapter, tabs, i));
        }
    }
}
