/*
 * Lists the translated languages as a single-choice list, after a first row for the system
 * language, and stores the choice in the LANGUAGE setting. The page is its own ListAdapter and
 * click listener: row 0 means the system language, and row p>0 maps to mLanguages[p-1]. Clicks
 * update mCheckedLanguage and the setting at once. mCurrentLanguage keeps the value read at
 * construction, so onBackKey can offer a restart only when the choice differs from it.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

class LanguagePage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    private final String[] mLanguages = {"en", "ar", "be", "bg", "ca", "cs", "da", "de", "el", "es", "fi", "fr", "hr",
            "hu", "it", "ja", "ko", "lt", "lv", "nb", "nl", "pl", "pt", "pt_BR", "ro", "ru", "sk", "sl", "sv", "tr",
            "uk", "zh_CN", "zh_TW"};

    private final String mCurrentLanguage;
    private final ListView mListView;

    private String mCheckedLanguage;
    private DataSetObserver mObserver = null;

    LanguagePage(GameActivity activity) {
        super(activity, R.layout.list_page, R.string.language, R.drawable.icon_translate);

        // Codes are sorted by each language's name in that same language, so rows follow the names
        // the user reads. The sort runs before the list is attached, so row positions never shift.
        Arrays.sort(mLanguages, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String s1 = getLanguageName(o1);
                String s2 = getLanguageName(o2);

                return s1.compareTo(s2);
            }
        });

        // A null value here stands for the system language, which is why row 0 is checked when
        // mCheckedLanguage is null.
        mCurrentLanguage = mCheckedLanguage = activity.mSettings.getString("LANGUAGE");

        mListView = (ListView) getPageView().findViewById(R.id.ListPage_List);
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        mListView.invalidateViews();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    // The first item is the system language
    @Override
    public int getCount() {
        return mLanguages.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no language code and returns null; row 3, for example, returns mLanguages[2].
        return position > 0 ? mLanguages[position - 1] : null;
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
            view = LayoutInflater.from(activity).inflate(R.layout.options_item_flag, null);

        TextView secondNameView = (TextView) view.findViewById(R.id.OptionsItem_SecondName);
        if (secondNameView != null)
            secondNameView.setVisibility(View.GONE);

        UiTheme theme = activity.getUiTheme();

        TextView nameView = (TextView) view.findViewById(R.id.OptionsItem_Name);
        if (nameView != null) {
            nameView.setTextColor(theme.getTextColor());

            if (position == 0)
                nameView.setText(R.string.system_language);
            else if (position > 0 && position <= mLanguages.length)
                nameView.setText(getLanguageName(mLanguages[position - 1]));
        }

        ImageView flagView = (ImageView) view.findViewById(R.id.OptionsItem_Flag);
        if (flagView != null) {
            // Row 0 is checked when no language is chosen. Any other row is checked when its code
            // equals mCheckedLanguage.
            boolean checked = (position == 0 && mCheckedLanguage == null) ||
                    (position > 0 && position <= mLanguages.length && mCheckedLanguage != null &&
                            mCheckedLanguage.equals(mLanguages[position - 1]));
            flagView.setImageDrawable(theme.getRadioButtonImage(activity, checked));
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
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only the latest observer is kept. Changes reach the screen through invalidateViews
        // rather than through this observer.
        mObserver = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (mObserver == observer)
            mObserver = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 0) {
            mCheckedLanguage = null;
            // Removing the key, instead of storing a value, is how the system-language choice is
            // recorded.
            activity.mSettings.remove("LANGUAGE");
        } else if (position > 0 && position <= mLanguages.length) {
            mCheckedLanguage = mLanguages[position - 1];
            activity.mSettings.putString("LANGUAGE", mCheckedLanguage);
        }
        mListView.invalidateViews();
    }

    @Override
    public Command[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(activity);
    }

    @Override
    public boolean onBackKey() {
        // The two branches compare possibly-null values. Null counts as a choice of its own, so
        // switching between the system language and a named one also asks the question. Only
        // button id 0 restarts the activity, and false is returned whatever the answer.
        if ((mCurrentLanguage == null && mCheckedLanguage != null) ||
                (mCurrentLanguage != null && !mCurrentLanguage.equals(mCheckedLanguage)))
            Dialog.showQuestion(activity,
                    R.string.change_language,
                    new Dialog.OnButtonClickListener() {
                        @Override
                        public void onDialogButtonClicked(int id) {
                            if (id == 0)
                                activity.restart();
                        }
                    });
        return false;
    }

    private static String getLanguageName(String langId) {
        // A code longer than two characters is split into language and region around the
        // underscore: pt_BR gives language pt and region BR.
        Locale l = (langId.length() > 2) ? new Locale(langId.substring(0, 2), langId.substring(3)) :
                new Locale(langId);
        return l.getDisplayName(l);
    }
}
