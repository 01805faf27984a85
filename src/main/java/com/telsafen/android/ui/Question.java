/*
 * Asks a yes/no question, with an optional checkbox that writes the caller's flag. When the
 * HIDE_DONT_ASK_CHECKBOX setting is on, a plain question dialog without the checkbox is shown.
 * show never reads dontShowFlag itself, so skipping the question once the flag is set is up to the
 * caller.
 */
package com.telsafen.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;

/**
 * Yes/no dialog with a "don't ask again" checkbox whose state is stored in the caller's flag.
 * Instances only serve as the checkbox listener.
 */
public class Question implements CompoundButton.OnCheckedChangeListener {
    private final BaseActivity mActivity;
    private final Flag mDontShowFlag;

    private Question(@NonNull BaseActivity activity, @NonNull Flag dontShowFlag) {
        mActivity = activity;
        mDontShowFlag = dontShowFlag;
    }

    public static void show(@NonNull BaseActivity activity,
                            @StringRes int questionId,
                            @NonNull Flag dontShowFlag,
                            @NonNull Runnable yes) {
        // When this setting is true, the caller's flag is never written, because the checkbox is
        // never shown.
        boolean hideDontShowCheckBox = activity.getSettings().get(Flag.HIDE_DONT_ASK_CHECKBOX);
        if (hideDontShowCheckBox)
            Dialog.showQuestion(activity, questionId, yes);
        else {
            View view = LayoutInflater.from(activity).inflate(R.layout.question, null);
            int textColor = activity.getUiTheme().getTextColor();

            TextView textView = view.findViewById(R.id.Question_Text);
            // Missing views in the layout are skipped rather than causing a failure.
            if (textView != null) {
                textView.setText(questionId);
                textView.setTextColor(textColor);
            }

            CheckBox dontShow = view.findViewById(R.id.Question_CheckBox);
            if (dontShow != null) {
                // Each toggle is saved at once, whatever button the user then presses. So ticking
                // the box and then answering No or closing the dialog still stores the flag.
                dontShow.setOnCheckedChangeListener(new Question(activity, dontShowFlag));
                dontShow.setTextColor(textColor);
            }

            Dialog dialog = new Dialog(activity, true);
            dialog.setView(view);
            // Buttons are numbered in the order given: 0 is Yes. Any other index, such as No, does
            // nothing.
            dialog.setButtons(R.string.yes, R.string.no, index -> {
                if (index == 0)
                    yes.run();
            });

            dialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mActivity.getSettings().set(mDontShowFlag, isChecked);
    }
}
