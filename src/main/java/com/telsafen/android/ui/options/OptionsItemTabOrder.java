/*
 * Shows one position of the game-selection tab order as an options-list row, with the icon and
 * title of whichever page currently holds that position. Tapping the row opens a single-choice
 * dialog of positions with this row's position checked. Picking another position passes the change
 * to Tabs and redraws the whole list, so every row reads its page again.
 */
package com.telsafen.android.ui.options;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.select.Tabs;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

public class OptionsItemTabOrder extends OptionsItem implements Dialog.OnItemClickListener {
    private final Tabs mTabs;
    private final int mIndex;

    private Tabs.Page mPage;
    private Drawable mIcon;

    OptionsItemTabOrder(OptionsListAdapter adapter, Tabs tabs, int index) {
        super(adapter, "", "");
        mTabs = tabs;
        mIndex = index;
        // The page is captured here so that onItemClick has a title to show even before updateView
        // has run.
        mPage = tabs.getOrder()[mIndex];
    }

    @Override
    public int getLayoutId() {
        return R.layout.game_list_item;
    }

    @Override
    public int getNameViewId() {
        return R.id.GameItem_Title;
    }

    @Override
    public void updateView(View view) {
        GameActivity activity = getAdapter().getActivity();

        Tabs.Page page = mTabs.getOrder()[mIndex];
        int textColor = activity.getUiTheme().getTextColor();

        // Another row may have changed the order since the last draw, so the page is read again
        // each time. The tinted icon is reloaded only when none is loaded yet or the page at this
        // position has changed.
        if ((mIcon == null) || (page != mPage)) {
            mPage = page;
            mIcon = Utils.INSTANCE.loadIcon(activity, mPage.ICON_ID, textColor);
        }

        if (mIcon != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.GameItem_Icon);
            if (icon != null)
                icon.setImageDrawable(mIcon);

        }

        TextView textView = (TextView) view.findViewById(R.id.GameItem_Title);
        if (textView != null) {
            textView.setTextColor(textColor);
            textView.setText(mPage.TITLE_ID);
        }
    }

    @Override
    public void onItemClick() {
        Dialog.showSingleChoiceItems(getAdapter().getActivity(), mPage.TITLE_ID,
                new String[]{"1", "2", "3", "4"}, mIndex, this);
    }

    @Override
    public void onDialogItemClicked(int index) {
        // Choosing the position the row already holds does nothing; otherwise this row's current
        // page goes to Tabs.setTab with the chosen position.
        if (index != mIndex) {
            mTabs.setTab(index, mTabs.getOrder()[mIndex]);
            getAdapter().updateListView();
        }
    }
}
