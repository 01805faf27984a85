/*
 * Offers two read-only themes chosen by index: index 0 resets every Theme constant to its default,
 * and index 1 parses a bundled XML asset through ThemeLoader. store always reports failure and
 * delete does nothing, so these themes cannot be changed.
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.solitairelib.R;

import java.io.IOException;
import java.io.InputStream;

public class BuiltinTheme extends ThemeLoader implements ThemeData {

    private final static int OLD_THEME = 1;
    public final static char MARKER = '*';

    public final static int THEME_COUNT = 2;

    public final static int DEFAULT_THEME = 0;

    private final Context context;
    private final int themeIndex;

    public BuiltinTheme(Context context, int themeIndex) {
        this.context = context;
        this.themeIndex = themeIndex;
    }

    @Override
    public String getName() {
        switch (themeIndex) {
            case DEFAULT_THEME:
                return context.getString(R.string.theme_default);
            case OLD_THEME:
                return context.getString(R.string.theme_old);
        }
        // Indexes other than 0 and 1 get a null name and fail to load.
        return null;
    }

    @Override
    public String getFilename() {
        // Yields "*0" or "*1", which keeps built-in names apart from user theme files.
        return MARKER + String.valueOf(themeIndex);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean store() {
        return false;
    }

    @Override
    public boolean load() {
        switch (themeIndex) {
            case OLD_THEME: {
                try (InputStream input = context.getAssets().open("old.theme")) {
                    // Unlike ThemeFile.load, this path does not restore defaults first, so entries
                    // the asset omits keep their previous values.
                    return load(input);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
            case DEFAULT_THEME: {
                for (Theme theme : Theme.values())
                    theme.restoreDefault();

                return true;
            }
        }
        return false;
    }

    @Override
    public void delete() {}
}
