package com.telsafen.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.select.GameProvider;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.Settings;

import java.util.Locale;

/**
 * Base activity that applies the stored language and dark theme on creation and resolves game ids
 * against the built-in or custom game lists.
 */
public abstract class BaseGameActivity extends Activity implements GameProvider {

    public static final String WIDGET_PREF = "widget_pref";

    public static final String WIDGET_GAME_NAME = "widget_game_name";
    public static final String WIDGET_GAME_ID = "widget_game_id";

    private final Handler mHandler = new Handler();
    protected Locale mDefaultLocale;
    private UiTheme mUiTheme;
    public Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so classes from secondary dex files can be loaded by
        // everything that follows.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);

        // Must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSettings = new Settings(this);
        // Captured before updateLocale changes the default, so it keeps the system locale for
        // createLocale to fall back on.
        mDefaultLocale = Locale.getDefault();
        updateLocale();

        mUiTheme = new UiTheme(mSettings);
        // The theme must be set before any view is inflated; without dark mode the manifest theme
        // stays.
        if(mUiTheme.isDarkTheme()) {
            setTheme(R.style.DarkAppTheme);
        }
    }

    public float getScale() {
        return getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        try {
            // The locale is written into newConfig before super runs so a system configuration
            // change doesn't revert the chosen language. Any failure is only logged, and the
            // change still reaches super.
            Locale locale = createLocale();
            Locale.setDefault(locale);
            newConfig.setLocale(locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
        updateLocale();
    }

    private Locale createLocale() {
        String lang = null;
        try {
            lang = mSettings.getString("LANGUAGE", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A two-letter value is a bare language. Any other value is read as language at 0–1 and
        // country from index 3, e.g. "pt_BR" gives pt and BR.
        if (lang != null) {
            if (lang.length() == 2)
                return new Locale(lang);
            else
                return new Locale(lang.substring(0, 2), lang.substring(3));
        }

        // No stored language means the system locale seen at creation.
        return mDefaultLocale;
    }

    private void updateLocale() {
        Locale locale = createLocale();
        Locale.setDefault(locale);

        Resources resources = getBaseContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public void setStatusBarColor(@ColorInt int color) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);

            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Dark bar colors get light icons, and bright ones get dark icons.
            if (Utils.rgbToGrayscale(color) < 128) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    protected void setNavigationBarColor(@ColorInt int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The given color only picks the shade: black for dark colors, near-white for bright ones.
        if (Utils.rgbToGrayscale(color) < 128)
            window.setNavigationBarColor(0xFF000000);
        else
            window.setNavigationBarColor(0xFFF0F0F0);
    }

    public UiTheme getUiTheme() {
        return mUiTheme;
    }

    @Override
    public GameListElement getGameById(int gameId) {
        // ids from 0x40000000 on belong to custom games
        if (gameId >= 0x40000000) {
            CustomGameFileList customGames = getCustomGames();
            // Returns null when the list for that id range isn't available.
            return customGames != null ? customGames.getCustomGameById(gameId) : null;
        } else {
            BuiltinGameList builtinGames = getBuiltinGames();
            return builtinGames != null ? builtinGames.getGameById(gameId) : null;
        }
    }

    /**
     * Runs on the UI thread through the pages root view once it exists, and otherwise through the
     * activity's own handler.
     */
    public void post(@NonNull Runnable task) {
        View parent = findViewById(R.id.PagesRoot);
        if (parent != null)
            parent.post(task);
        else
            mHandler.post(task);
    }

    public void postDelayed(@NonNull Runnable task, long delay) {
        View parent = findViewById(R.id.PagesRoot);
        if (parent != null)
            parent.postDelayed(task, delay);
        else
            mHandler.postDelayed(task, delay);
    }

    public abstract void showKeyboard();

    public abstract void hideKeyboard();

    public abstract boolean isGooglePlayServicesAvailable();

    /**
     * No-op by default. Editions with an online catalog override this and loadOnlineCatalogCache.
     */
    public void reloadOnlineCatalog() {
    }

    public void loadOnlineCatalogCache() {
    }

    public abstract boolean isFixedFavorites();

    @NonNull
    public abstract String getBackupFolderName();
}
