package com.telsafen.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.telsafen.android.solitairelib.R;

/**
 * Yes/no dialog with a "don't ask again" checkbox whose state is stored under the caller's key.
 * Instances only serve as the checkbox listener.
 */
public class Question implements CompoundButton.OnCheckedChangeListener {
    private final GameActivity mActivity;
    private final String mDontShowKey;

    private Question(@NonNull GameActivity activity, @NonNull String dontShowKey) {
        mActivity = activity;
        mDontShowKey = dontShowKey;
    }

    public static void show(@NonNull GameActivity activity,
                            @StringRes int questionId,
                            @NonNull String dontShowKey,
                            @NonNull Dialog.OnButtonClickListener listener) {
        // With this setting on, a plain question without the checkbox is shown.
        boolean hideDontShowCheckBox = activity.mSettings.getBoolean("HIDE_DONT_ASK_CHECKBOX", false);
        if (hideDontShowCheckBox)
            Dialog.showQuestion(activity, questionId, listener);
        else {
            // No parent is given because the dialog supplies the container.
            View view = LayoutInflater.from(activity).inflate(R.layout.question, null);
            int textColor = activity.getUiTheme().getTextColor();

            TextView textView = view.findViewById(R.id.Question_Text);
            if (textView != null) {
                textView.setText(questionId);
                textView.setTextColor(textColor);
            }

            CheckBox dontShow = view.findViewById(R.id.Question_CheckBox);
            if (dontShow != null) {
                dontShow.setOnCheckedChangeListener(new Question(activity, dontShowKey));
                dontShow.setTextColor(textColor);
            }

            Dialog dialog = new Dialog(activity, true);
            dialog.setView(view);
            dialog.setButtons(R.string.yes, R.string.no, listener);

            dialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every toggle rather than on a button press, so the choice is kept whether Yes
        // or No is pressed.
        mActivity.mSettings.putBoolean(mDontShowKey, isChecked);
    }
}
