/*
 * Builds the top options menu as a list with one row per sub-page, each showing the page's title
 * and tinted icon and opening that page when tapped. The page list is fixed at construction. Some
 * entries are added only when a condition holds, so the row positions index straight into mPages.
 * The static command-menu builder is shared with LanguagePage, which shows the same menu.
 */
package com.telsafen.android.ui.options;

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

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

public class OptionsMainPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final ListView mList;
    private final Vector<BaseActivityPage> mPages = new Vector<>();

    public OptionsMainPage(GameActivity activity) {
        super(activity, R.layout.list_page, R.string.options_menu_item);

        // One set of card images, sized to the display, is built here and shared by the cards page
        // and the theme page.
        CardDataImages cardImages =
                new CardData(this.activity, Utils.getDisplayWidth(this.activity),
                        Utils.getDisplayHeight(this.activity), 8, 5, true).images;

        mPages.add(new GameStylePage(activity));
        mPages.add(new BackgroundPage(activity));
        if (CardsPage.isEnableCardsPage(activity))
            mPages.add(new CardsPage(activity, cardImages));
        mPages.add(new CardBackPage(activity));

        mPages.add(new VictoryStylePage(activity));

        // The activity may return null when it has no selection-options page, and then no row is
        // added.
        BaseActivityPage page = this.activity.createSelectOptionsPage();
        if (page != null)
            mPages.add(page);

        mPages.add(new SoundPage(activity));

        mPages.add(new GesturesPage(activity));

        mPages.add(new ThemePage(activity, cardImages));

        mPages.add(new ConfirmationListPage(activity));

        mPages.add(new BackupPage(activity));

        mPages.add(new LanguagePage(activity));

        if (!activity.isPremium())
            mPages.add(new AdsPage(activity));

        mList = (ListView) findViewById(R.id.ListPage_List);
        mList.setAdapter(this);
        mList.setOnItemClickListener(this);
    }

    /**
     * Collects the commands in a Vector and copies them into an array of exact size. Translation
     * is added only when Utils.is250Plus holds, and ad removal only when billing is available.
     */
    static Command[] getOptionsPageMenu(GameActivity activity) {
        Vector<Command> menu = new Vector<Command>();
        if (Utils.is250Plus(activity))
            menu.add(Command.TRANSLATION);
        menu.add(Command.ABOUT);
        if (activity.isBillingAvailable())
            menu.add(Command.REMOVE_ADS);

        Command[] commands = new Command[menu.size()];
        menu.toArray(commands);

        return commands;
    }

    @Override
    public Command[] getMenu() {
        return getOptionsPageMenu(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the index into mPages, because getItem and getView read the rows in the
        // same order.
        activity.showPage(mPages.get(position), true);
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
     * No observer is stored, because the page list does not change after construction.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public Object getItem(int index) {
        return mPages.elementAt(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.list_game_item_view, null);

        if (view != null) {
            BaseActivityPage page = mPages.elementAt(position);

            // The same text color tints the icon, and applyTheme redraws the rows so that both
            // follow a theme change.
            int textColor = activity.getUiTheme().getTextColor();

            TextView textView = (TextView) view.findViewById(R.id.SelectGameItem_Text);
            textView.setText(page.getTitle());
            textView.setTextColor(activity.getUiTheme().getTextColor());

            ImageView imageView = (ImageView) view.findViewById(R.id.SelectGameItem_Icon);

            Drawable icon = page.getIcon(textColor);
            // A page without an icon hides the image as INVISIBLE rather than GONE, so its title
            // stays aligned with the other rows. VISIBLE is set explicitly because a recycled view
            // may still be hidden.
            if (icon == null) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(icon);
            }
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        mList.invalidateViews();
    }

    @Override
    public boolean onBackKey() {
        // Leaving the options menu asks the activity to lay out the play page again before
        // returning false.
        activity.updatePlayPageLayout();
        return false;
    }
}
