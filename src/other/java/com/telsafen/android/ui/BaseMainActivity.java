/*
 * Base activity that, on creation, reads the display scale, loads settings, applies a user-chosen
 * language over the system locale and switches to a dark theme when the settings call for one.
 * Order in onCreate matters: mSettings must exist before updateLocale and UiTheme read it, and
 * mDefaultLocale must be captured before updateLocale replaces the default. Configuration changes
 * reapply scale and locale. Game ids are resolved against custom or builtin lists supplied by
 * subclasses, and runnables are posted through the pages root view or a fallback handler.
 */
package com.telsafen.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.select.GameProvider;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public abstract class BaseMainActivity extends Activity implements GameProvider {
	public static String HOME_PAGE = "http://homepage.example";

	public Settings mSettings;
	/**
	 * Stays 1 if the window manager is unavailable, so callers multiplying by it get unscaled
	 * values.
	 */
	private float mScale = 1;
	private UiTheme mUiTheme;
    /**
     * Created with the activity, so it posts onto the thread that built the activity; used only
     * when the pages root view is absent.
     */
    private final Handler mHandler = new Handler();

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateScale();

		mSettings = new Settings(this);

		// Holds the system locale from before any override, so clearing the LANGUAGE setting later
		// falls back to it rather than to a previously forced language.
		mDefaultLocale = Locale.getDefault();

		updateLocale();

		mUiTheme = new UiTheme(mSettings);
		if (mUiTheme.isDarkTheme())
			setTheme(R.style.DarkAppTheme);
	}

	private void updateScale() {
		DisplayMetrics m = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
            wm.getDefaultDisplay().getMetrics(m);
            mScale = m.scaledDensity;
        }
	}
	
	public float getScale() {
		return mScale;
	}
	
	public abstract String getBackupFolderName();
	
	protected Locale mDefaultLocale;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateScale();

		try {
			// The chosen locale is written into newConfig before the super call so the new
			// configuration carries the user's language, not the system one; on any exception the
			// change passes through unaltered.
			Locale locale = createLocale();

			Locale.setDefault(locale);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				newConfig.setLocale(locale);
			else
				newConfig.locale = locale;;

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		super.onConfigurationChanged(newConfig);

		updateLocale();
	}

	private Locale createLocale()
	{
		String language = null;
		try {
			// A failing settings read is printed and treated like no choice, giving the default
			// locale.
			language = mSettings.getString("LANGUAGE", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Locale locale;
		if (language != null)
		{
			// A two-letter value is a bare language; otherwise the first two letters are the
			// language and everything from index 3 is the country, e.g. "pt_BR" gives language pt
			// and country BR, skipping the separator.
			if (language.length() == 2)
				locale = new Locale(language);
				else
				locale = new Locale(language.substring(0, 2), language.substring(3));
		} else
			locale = mDefaultLocale;

		return locale;
	}

	private void updateLocale() {
		Locale locale = createLocale();

		Locale.setDefault(locale);

		Resources resources = getBaseContext().getResources();
		Configuration config = resources.getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			config.setLocale(locale);
			else
			config.locale = locale;

		// Pushing the config into the base context's resources makes later resource lookups use
		// the chosen language.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public UiTheme getUiTheme() {
		return mUiTheme;
	}

	public void setStatusBarColor(int color) {
		// The status bar color call exists only from Lollipop; on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(color);
		}
	}
	
	public void setDefaultStatusBarColor() {
		setStatusBarColor(getResources().getColor(R.color.primaryDark));
	}
	
	@Override
	public GameListElement getGameById(int id) {
		// ids from 0x40000000 upwards belong to custom games
		if (id >= CustomGameInfo.BASE_ID) {
			CustomGameFileList games = getCustomGames();
			// Returns null when the subclass supplies no list, as with the builtin branch below.
			return (games != null) ? games.getCustomGameById(id) : null;
		}
		
		BuiltinGameList games = getBuiltinGames();
		return (games != null) ? games.getGameById(id) : null;
	}

	public abstract void hideKeyboard();
	
	public abstract void showKeyboard();

	public boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		return (availability != null)
                && (availability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
	}

    public void post(@NonNull Runnable action) {
        // Posting through the root view ties the action to its attachment; before the layout
        // exists the handler takes it instead.
        View view = findViewById(R.id.PagesRoot);
        if (view != null)
            view.post(action);
        else
            mHandler.post(action);
    }

    public void postDelayed(@NonNull Runnable action, long delayMillis) {
        View view = findViewById(R.id.PagesRoot);
        if (view != null)
            view.postDelayed(action, delayMillis);
        else
            mHandler.postDelayed(action, delayMillis);
    }
}
