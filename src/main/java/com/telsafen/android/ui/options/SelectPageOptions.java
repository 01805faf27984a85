package com.telsafen.android.ui.options;

import com.telsafen.android.select.Tabs;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivity;

/**
 * Options for the game-selection screen. Keys passed to the add methods are settings keys.
 */
public class SelectPageOptions extends OptionsListPage {

    public SelectPageOptions(GameActivity activity) {
        super(activity, R.string.game_selection_group, R.drawable.tab_icon_tree);
    }

    @Override
    protected void createOptionsList() {
        // Default choice 0 corresponds to the first label, show_game_menu.
        addPopupItem(EnumKey.GAME_ITEM_CLICK);

        addItem(Flag.SHOW_GAME_LIST_PREVIEW);
        addItem(Flag.ALWAYS_START_ITEM);
        addItem(Flag.HIDE_RANDOM_SOLITAIRE);

        addItem(new OptionsItemHeader(getAdapter(), R.string.pref_tabs_order));

        // One Tabs instance is shared by all order rows, so a move made from one row is visible to
        // the others when redrawn.
        Tabs tabs = new Tabs(getActivity());
        // One row per Tabs.Page value; the row's index is the slot it edits.
        for (int i = 0; i < Tabs.Page.values().length; i++) {
            addItem(new OptionsItemTabOrder(getAdapter(), tabs, i));
        }
    }
}
