/*
 * A titled page that lists one game's customization flags as checkable rows, acting as its own
 * ListAdapter and click listener. Rows are built once in the constructor from the Customization
 * values, and tapping a row only flips its checked state in memory. On back, the checked rows are
 * combined into a bit mask. That mask is saved through the activity when it differs from the
 * game's stored or active value, and a restart is offered when the active value changed.
 */
package com.telsafen.android.ui;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Customization;
import com.telsafen.android.solitaires.GamePlay;

import java.util.Vector;

public class CustomizationPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final GamePlay mGame;
    private final ListView mListView;
    /**
     * Holds one row per Customization whose MASK bit is present in either mask, in enum order.
     */
    private final Vector<CustomizationPageItem> mItems = new Vector<>();

    public CustomizationPage(GameActivity g, GamePlay gamePlay) {
        super(g, R.layout.customization_page, gamePlay.getGameInfo().getName());
        mGame = gamePlay;

        // A flag is listed if either mask has its bit, but starts checked only if the stored
        // game-info mask has it. For example, with a stored mask of 1 and a customize mask of 2,
        // the combined mask is 3: values with MASK 1 and 2 are both listed, and only the first is
        // checked.
        int mask = gamePlay.getGameInfo().getCustomization();
        int all = mask | gamePlay.getCustomizeMask();

        for (Customization c : Customization.values()) {
            if ((c.MASK & all) != 0)
                mItems.add(new CustomizationPageItem(c.MASK, g.getString(c.TITLE_ID),
                        c.TEXT_ID == 0 ? null : g.getString(c.TEXT_ID), (c.MASK & mask) != 0));
        }

        mListView = getPageView().findViewById(R.id.CustomizationPage_List);
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are ignored because the row list never changes after construction; toggles are
     * redrawn with invalidateViews instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row's mask serves as its id and never changes, which is what hasStableIds reports.
        return mItems.get(position).mMask;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Recycled rows are fully rebound on each call, including text, colours, the second line's
     * visibility and the checkbox, so nothing carries over from a previous position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomizationPageItem item = mItems.get(position);
        View view = convertView;

        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.options_item_flag, null);

        UiTheme theme = activity.getUiTheme();
        int textColor = theme.getTextColor();

        TextView textView = view.findViewById(R.id.OptionsItem_Name);
        if (textView != null) {
            textView.setText(item.mTitle);
            textView.setTextColor(textColor);
        }

        textView = view.findViewById(R.id.OptionsItem_SecondName);
        if (textView != null) {
            textView.setTextColor(textColor);
            if (item.mText != null) {
                textView.setText(item.mText);
                textView.setVisibility(View.VISIBLE);
            } else
                textView.setVisibility(View.GONE);
        }

        ImageView imageView = view.findViewById(R.id.OptionsItem_Flag);
        if (imageView != null) {
            Drawable drawable = theme.getCheckboxImage(activity, item.mChecked);
            imageView.setImageDrawable(drawable);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return mItems.size() == 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomizationPageItem item = mItems.get(position);
        // The change stays in memory; nothing is saved until onBackKey.
        item.mChecked = !item.mChecked;
        mListView.invalidateViews();
    }

    /**
     * For example, with both the active and stored values at 1, checking the row with mask 2 gives
     * 3. Because 3 differs from both, it is saved, the question is shown and the page closes.
     * Returning true means the page went back itself; false leaves back handling to the caller.
     */
    @Override
    public boolean onBackKey() {
        int customization = 0;
        for (CustomizationPageItem item : mItems) {
            if (item.mChecked)
                customization |= item.mMask;
        }

        GameListElement gameInfo = mGame.getGameInfo();

        // The mask is written if it differs from either the running game's value or the stored
        // one; when it matches both, nothing is saved.
        if (customization != mGame.getCustomization() || customization != gameInfo.getCustomization()) {
            activity.setCustomization(gameInfo.getID(), customization);
        }

        if (customization != mGame.getCustomization()) {
            // pageBack runs right away without waiting for the answer. An answer of 0 restarts the
            // game, and any other answer leaves it running without a restart.
            Dialog.showQuestion(activity, R.string.customize_apply_question,
                    (answer) -> {
                        if (answer == 0)
                            mGame.restart();
                    });
            activity.pageBack();
            return true;
        }

        return false;
    }

    /**
     * Row model whose checked state is the only field that changes.
     */
    private static class CustomizationPageItem {
        final int mMask;
        final String mTitle;
        final String mText;
        boolean mChecked;

        CustomizationPageItem(int mask, String title, String text, boolean checked) {
            mMask = mask;
            mTitle = title;
            mText = text;
            mChecked = checked;
        }
    }
}
