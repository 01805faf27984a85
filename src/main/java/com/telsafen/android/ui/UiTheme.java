package com.telsafen.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Settings;

/**
 * Colours of the pages, lists and dialogs, light or dark. The choice is EnumKey.UI_THEME: 0 follows
 * the system night mode, 1 is light and 2 is dark. It is read from the settings on every call, so a
 * new choice shows as soon as the pages apply the theme again; the activity's window theme
 * (DarkAppTheme) only changes on the next start.
 */
public class UiTheme {

    private static final int DEFAULT_THEME = 0;
    private static final int LIGHT_THEME = 1;
    private static final int DARK_THEME = 2;

    private final Settings mSettings;

    public UiTheme(@NonNull Settings settings) {
        mSettings = settings;
    }

    public int getTheme() {
        return mSettings.get(EnumKey.UI_THEME);
    }

    /**
     * Stores the choice. Values outside the EnumKey range are ignored by the settings.
     */
    public void setTheme(int theme) {
        mSettings.set(EnumKey.UI_THEME, theme);
    }

    public boolean isDarkTheme() {
        switch (getTheme()) {
            case LIGHT_THEME:
                return false;
            case DARK_THEME:
                return true;
            case DEFAULT_THEME:
            default:
                int nightMode = mSettings.getActivity().getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                return nightMode == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    @ColorInt
    public int getTextColor() {
        return isDarkTheme() ? 0xFFE0E0E0 : 0xFF000000;
    }

    @ColorInt
    public int getBackgroundColor() {
        return isDarkTheme() ? 0xFF000000 : 0xFFFFFFFF;
    }

    @ColorInt
    public int getDisabledTextColor() {
        return isDarkTheme() ? 0xFF808080 : 0xFFA0A0A0;
    }

    @ColorInt
    public int getIconColor() {
        return isDarkTheme() ? 0xFFCCCCCC : 0xFF444444;
    }

    @ColorInt
    public int getListHeaderBackgroundColor() {
        return isDarkTheme() ? 0xFF404040 : 0xFFE0E0E0;
    }

    @ColorInt
    public int getListHeaderTextColor() {
        return isDarkTheme() ? 0xFFFFFFFF : 0xFF000000;
    }

    @Nullable
    public Drawable getCheckboxImage(@NonNull Context context, boolean checked) {
        return getChoiceImage(context, android.R.attr.listChoiceIndicatorMultiple, checked);
    }

    @Nullable
    public Drawable getRadioButtonImage(@NonNull Context context, boolean checked) {
        return getChoiceImage(context, android.R.attr.listChoiceIndicatorSingle, checked);
    }

    /**
     * The choice indicator of the context's theme, fixed in one state. The state list is resolved
     * here and its current image returned, since an ImageView would apply its own, unchecked,
     * state to the list.
     */
    @Nullable
    private static Drawable getChoiceImage(@NonNull Context context, int attr, boolean checked) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        Drawable drawable = array.getDrawable(0);
        array.recycle();
        if (drawable == null)
            return null;

        drawable = drawable.mutate();
        drawable.setState(checked
                ? new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }
                : new int[] { android.R.attr.state_enabled });
        drawable.jumpToCurrentState();
        return drawable.getCurrent();
    }
}
