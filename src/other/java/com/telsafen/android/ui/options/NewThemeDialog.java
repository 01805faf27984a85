/*
 * Asks for a new theme's name and the theme it starts from. The constructor builds the view,
 * suggests a free name and shows an OK/Cancel dialog with itself as listener. On OK it calls
 * createTheme with the name as typed and the selected spinner position.
 */
package com.telsafen.android.ui.options;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;

class NewThemeDialog implements Dialog.OnButtonClickListener {
    private final ThemePage mPage;
    private final TextView mNameView;
    private final Spinner mBasedOnSpinner;


    /**
     * The new instance is not stored; it is passed to the dialog as the button listener.
     */
    public static void show(@NonNull ThemePage page) {
        new NewThemeDialog(page);
    }

    private NewThemeDialog(@NonNull ThemePage page) {
        mPage = page;

        LayoutInflater inflater = LayoutInflater.from(mPage.activity);
        View view = inflater.inflate(R.layout.new_theme, null);
        mNameView = view.findViewById(R.id.NewTheme_Name);

        String defaultName = mPage.activity.getString(R.string.theme_my);
        String name = defaultName;
        // Finds a name not yet used. If the default name is taken it tries the default name plus "
        // 2", then " 3", and so on. A " 1" suffix is never produced, because number is raised
        // before its first use.
        int number = 1;
        while (mPage.isThemeExist(name, false)) {
            number++;
            name = defaultName + ' ' + number;
        }
        mNameView.setText(name);

        mBasedOnSpinner = view.findViewById(R.id.NewTheme_BaseTheme);
        mBasedOnSpinner.setAdapter(new ThemeSpinnerAdapter(mPage.activity, mPage.mThemes, false));

        int textColor = mPage.activity.getUiTheme().getTextColor();
        // Only these three views are recoloured; any of them missing from the layout is skipped.
        int [] viewIds = new int [] {R.id.NewTheme_NameLabel, R.id.NewTheme_Name, R.id.NewTheme_BaseThemeLabel};
        for (int viewId : viewIds) {
            TextView textView = view.findViewById(viewId);
            if (textView != null)
                textView.setTextColor(textColor);
        }

        // This uses the same view whose fields are read in onDialogButtonClicked, so the name and
        // spinner there hold the user's input.
        Dialog.showViewWithOkCancel(mPage.activity, R.string.theme_new, view, this);
    }

    @Override
    public void onDialogButtonClicked(int buttonNumber) {
        // button 0 is OK
        if(buttonNumber == 0)
            mPage.createTheme(mNameView.getText().toString(), mBasedOnSpinner.getSelectedItemPosition());
    }
}
