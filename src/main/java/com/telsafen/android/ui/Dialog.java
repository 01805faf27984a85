package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;

/**
 * Alert dialog in the light or dark style of the UI theme. An instance is set up with the setters
 * and then shown; the static helpers build and show the common dialogs in one call. Buttons are
 * numbered in the order they are given to setButtons, starting at 0.
 */
public class Dialog {

    public interface OnButtonClickListener {
        void onDialogButtonClicked(int index);
    }

    public interface OnItemClickListener {
        void onDialogItemClicked(int index);
    }

    public interface OnCloseListener {
        void onDialogClosed();
    }

    private final AlertDialog.Builder mBuilder;
    /**
     * Null until show is called.
     */
    private AlertDialog mDialog;

    public Dialog(@NonNull BaseActivity activity, boolean cancelable) {
        mBuilder = new AlertDialog.Builder(activity, activity.getUiTheme().isDarkTheme()
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        mBuilder.setCancelable(cancelable);
    }

    public void setTitle(@StringRes int titleId) {
        mBuilder.setTitle(titleId);
    }

    public void setMessage(@StringRes int messageId) {
        mBuilder.setMessage(messageId);
    }

    public void setView(@NonNull View view) {
        mBuilder.setView(view);
    }

    /**
     * The first button is the positive one (index 0), the second the negative one (index 1).
     * Either click closes the dialog.
     */
    public void setButtons(@StringRes int firstId, @StringRes int secondId,
                           @NonNull OnButtonClickListener listener) {
        mBuilder.setPositiveButton(firstId, (dialog, which) -> listener.onDialogButtonClicked(0));
        mBuilder.setNegativeButton(secondId, (dialog, which) -> listener.onDialogButtonClicked(1));
    }

    /**
     * The third button is the neutral one and reports index 2.
     */
    public void setButtons(@StringRes int firstId, @StringRes int secondId, @StringRes int thirdId,
                           @NonNull OnButtonClickListener listener) {
        setButtons(firstId, secondId, listener);
        mBuilder.setNeutralButton(thirdId, (dialog, which) -> listener.onDialogButtonClicked(2));
    }

    public void show() {
        mDialog = mBuilder.show();
    }

    public void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Yes/No question; only Yes runs the task.
     */
    public static void showQuestion(@NonNull BaseActivity activity, @StringRes int questionId,
                                    @NonNull Runnable yes) {
        showQuestion(activity, activity.getString(questionId), yes);
    }

    public static void showQuestion(@NonNull BaseActivity activity, @NonNull String question,
                                    @NonNull Runnable yes) {
        Dialog dialog = new Dialog(activity, true);
        dialog.mBuilder.setMessage(question);
        dialog.setButtons(R.string.yes, R.string.no, index -> {
            if (index == 0)
                yes.run();
        });
        dialog.show();
    }

    /**
     * Question with a "don't ask again" checkbox (see Question). Once the flag is set, the task runs
     * at once without asking.
     */
    public static void showQuestion(@NonNull BaseActivity activity, @StringRes int questionId,
                                    @NonNull Flag dontAsk, @NonNull Runnable yes) {
        if (activity.getSettings().get(dontAsk))
            yes.run();
        else
            Question.show(activity, questionId, dontAsk, yes);
    }

    public static void showMessage(@NonNull BaseActivity activity, @StringRes int messageId) {
        showMessage(activity, activity.getString(messageId));
    }

    public static void showMessage(@NonNull BaseActivity activity, @StringRes int messageId,
                                   Object... formatArgs) {
        showMessage(activity, activity.getString(messageId, formatArgs));
    }

    public static void showMessage(@NonNull BaseActivity activity, @NonNull String message) {
        Dialog dialog = new Dialog(activity, true);
        dialog.mBuilder.setMessage(message);
        dialog.mBuilder.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Shows the view without buttons; the caller closes the returned dialog.
     */
    @NonNull
    public static Dialog showView(@NonNull BaseActivity activity, @NonNull View view) {
        return showView(activity, (String) null, view, null);
    }

    @NonNull
    public static Dialog showView(@NonNull BaseActivity activity, @StringRes int titleId,
                                  @NonNull View view) {
        return showView(activity, activity.getString(titleId), view, null);
    }

    @NonNull
    public static Dialog showView(@NonNull BaseActivity activity, @Nullable String title,
                                  @NonNull View view) {
        return showView(activity, title, view, null);
    }

    @NonNull
    public static Dialog showView(@NonNull BaseActivity activity, @StringRes int titleId,
                                  @NonNull View view, @Nullable OnCloseListener listener) {
        return showView(activity, activity.getString(titleId), view, listener);
    }

    /**
     * The listener hears every way the dialog closes: dismiss, back key or a touch outside.
     */
    @NonNull
    public static Dialog showView(@NonNull BaseActivity activity, @Nullable String title,
                                  @NonNull View view, @Nullable OnCloseListener listener) {
        Dialog dialog = new Dialog(activity, true);
        dialog.mBuilder.setTitle(title);
        dialog.mBuilder.setView(view);
        if (listener != null)
            dialog.mBuilder.setOnDismissListener(d -> listener.onDialogClosed());
        dialog.show();
        return dialog;
    }

    /**
     * The checked item is marked; a click closes the dialog and then reports the item's index.
     */
    public static void showSingleChoiceItems(@NonNull BaseActivity activity, @StringRes int titleId,
                                             @NonNull CharSequence[] items, int checkedItem,
                                             @NonNull OnItemClickListener listener) {
        showSingleChoiceItems(activity, activity.getString(titleId), items, checkedItem, listener);
    }

    public static void showSingleChoiceItems(@NonNull BaseActivity activity, @Nullable String title,
                                             @NonNull CharSequence[] items, int checkedItem,
                                             @NonNull OnItemClickListener listener) {
        Dialog dialog = new Dialog(activity, true);
        dialog.mBuilder.setTitle(title);
        dialog.mBuilder.setSingleChoiceItems(items, checkedItem, (d, which) -> {
            d.dismiss();
            listener.onDialogItemClicked(which);
        });
        dialog.show();
    }

    /**
     * Rows come from the adapter; a click closes the dialog and reports the row's index.
     */
    public static void showList(@NonNull BaseActivity activity, @Nullable String title,
                                @NonNull ListAdapter adapter, @NonNull OnItemClickListener listener) {
        Dialog dialog = new Dialog(activity, true);
        dialog.mBuilder.setTitle(title);
        dialog.mBuilder.setAdapter(adapter, (d, which) -> listener.onDialogItemClicked(which));
        dialog.show();
    }
}
