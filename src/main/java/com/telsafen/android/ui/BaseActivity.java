/*
 * Base activity that sets up one shared set of helpers and hands it to the app's screens. onCreate
 * builds them in order: settings first, then the language and the window theme that read from
 * them, then storage, the built-in and custom game lists, and favorites. The rest of the class
 * serves its subclasses: pooled rects for drawing, posting work to the UI thread, plain background
 * threads, and a blocking POST to the configured servers. It also re-applies the chosen language
 * on configuration changes, colours the system bars and looks up games by id, while subclasses
 * supply keyboard, favorites and backup details.
 */
package com.telsafen.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.multidex.MultiDex;

import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameManager;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.GameInfo;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.solitaires.select.Favorites;
import com.telsafen.android.storage.LocalStorage;
import com.telsafen.android.storage.Storage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

public abstract class BaseActivity extends Activity {

    public static final String WIDGET_PREF = "widget_pref";

    public static final String WIDGET_GAME_NAME = "widget_game_name";
    public static final String WIDGET_GAME_ID = "widget_game_id";

    /**
     * Base addresses of the game's server. The system property "solitaires.servers" (comma
     * separated) sets them; without it no server is asked.
     */
    public static String[] SERVERS = System.getProperty("solitaires.servers", "").isEmpty()
            ? new String[0] : System.getProperty("solitaires.servers").split(",");

    /**
     * Created along with the activity, on the main thread, so it runs tasks on the UI thread. post
     * uses it until the pages root view exists.
     */
    private final Handler mHandler = new Handler();
    protected Locale mDefaultLocale;
    private UiTheme mUiTheme;
    public Settings mSettings;
    private Storage mStorage;
    private BuiltinGameList mBuiltinGames;
    private CustomGameManager mCustomGames;
    private Favorites mFavorites;
    /**
     * The pools are unbounded stacks and ArrayDeque is not synchronized, so the pools only hold
     * when getting and freeing happen on one thread.
     */
    private final ArrayDeque<Rect> mRects = new ArrayDeque<>();
    private final ArrayDeque<RectF> mRectFs = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that classes from secondary dex files can be loaded by
        // everything that follows.
        MultiDex.install(this);
        super.onCreate(savedInstanceState);

        // A window feature must be requested before any content view is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must exist before updateLocale and UiTheme, since both read from the settings.
        mSettings = new Settings(this);
        // The system's own locale, which updateLocale never changes, is what createLocale falls
        // back on; the default may still hold a language an earlier instance chose.
        mDefaultLocale = Resources.getSystem().getConfiguration().locale;
        updateLocale();

        // The window theme is chosen only here. A later theme change reaches the window only on
        // the next create.
        mUiTheme = new UiTheme(mSettings);
        if(mUiTheme.isDarkTheme()) {
            setTheme(R.style.DarkAppTheme);
        }

        // The game lists are built after storage, and each is loaded or initialised right after
        // construction, before any getter can hand it out.
        mStorage = new LocalStorage(this);
        mBuiltinGames = new BuiltinGameList(this);
        mBuiltinGames.loadCustomization();
        mCustomGames = new CustomGameManager(this);
        mCustomGames.init();
        mFavorites = new Favorites(this);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public BuiltinGameList getBuiltinGames() {
        return mBuiltinGames;
    }

    public CustomGameManager getCustomGames() {
        return mCustomGames;
    }

    public Favorites getFavorites() {
        return mFavorites;
    }

    /**
     * Only the 250+ edition uses the online catalog and publishing.
     */
    public boolean is250Plus() {
        // Returns false here; a subclass may override it.
        return false;
    }

    /**
     * A single-type edition restricts the custom games to this type; null allows every type.
     */
    public CustomGameType getCustomGameType() {
        return null;
    }

    /**
     * Called when games were added or removed; the activity refreshes its lists.
     */
    public void updateGamesLists() {
    }

    public float getTextScale() {
        // scaledDensity is the screen density times the user's font scale, for example 2.0 × 1.15
        // = 2.3. getScale returns the same value.
        return getResources().getDisplayMetrics().scaledDensity;
    }

    public float getDisplayDiagonal() {
        return Utils.INSTANCE.getDisplayDiagonal(this);
    }

    public boolean isRTL() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rects come from a pool to avoid allocations while drawing; give them back with free.
     */
    public Rect getRect() {
        // poll yields null when the pool is empty, and then a new rect is made. A reused rect
        // still holds its last coordinates, so the no-argument form may return stale values.
        Rect rect = mRects.poll();
        return rect != null ? rect : new Rect();
    }

    public Rect getRect(int left, int top, int right, int bottom) {
        Rect rect = getRect();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public RectF getRectF() {
        RectF rect = mRectFs.poll();
        return rect != null ? rect : new RectF();
    }

    public RectF getRectF(float left, float top, float right, float bottom) {
        RectF rect = getRectF();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public RectF getRectF(int left, int top, int right, int bottom) {
        return getRectF((float) left, (float) top, (float) right, (float) bottom);
    }

    public void free(Rect rect) {
        // push and poll both work at the head, so the most recently freed rect is reused first.
        // Free each rect only once, or it is handed out twice.
        mRects.push(rect);
    }

    public void free(RectF rect) {
        mRectFs.push(rect);
    }

    public View inflateView(@LayoutRes int id) {
        // With no parent, the layout's root params are not resolved against a container.
        return LayoutInflater.from(this).inflate(id, null);
    }

    public View inflateView(@LayoutRes int id, ViewGroup parent) {
        // The parent only supplies layout params; attachment is left to the caller.
        return LayoutInflater.from(this).inflate(id, parent, false);
    }

    public void showToast(@StringRes int id) {
        // Goes through post, so background threads can call it and the toast is built on the UI
        // thread.
        post(() -> Toast.makeText(this, id, Toast.LENGTH_SHORT).show());
    }

    public void showToast(String text) {
        post(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    public void async(@NonNull Runnable task) {
        // Starts a new, unpooled thread for every call.
        new Thread(task).start();
    }

    public void async(String name, @NonNull Runnable task) {
        new Thread(task, name).start();
    }

    public String postDataSync(String command) {
        return postDataSync(command, new String[0]);
    }

    public String postDataSync(String command, String data) {
        return postDataSync(command, new String[] { data });
    }

    /**
     * Posts a command with its data lines to the servers in turn and returns the first reply, or
     * an empty string when no server answers.
     */
    public String postDataSync(String command, String[] data) {
        // Data lines are joined with "\n": {"a","b"} sends "a\nb", and an empty array sends an
        // empty body.
        byte[] body = String.join("\n", data).getBytes(StandardCharsets.UTF_8);
        // With no servers configured the loop is skipped and the result is "". A blocking call, so
        // run it through async.
        for (String server : SERVERS) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(server + "/command/" + command).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Each server can take up to 10 s to connect and 20 s per read before the next one
                // is tried.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // A status other than 200 falls through to the next server without reading the
                // body.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; )
                            reply.write(buffer, 0, n);
                        // The reply is decoded as UTF-8 and trimmed, so a blank reply also comes
                        // back as "" and looks the same as no answer.
                        return reply.toString("UTF-8").trim();
                    }
                }
            } catch (Exception e) {
                // Any failure with one server is only logged, and the loop moves on to the next.
                e.printStackTrace();
            } finally {
                // Runs on every path, including after the return inside the try.
                if (connection != null)
                    connection.disconnect();
            }
        }
        return "";
    }

    public float getScale() {
        return getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The new configuration carries the system locale, so the chosen language is put back
        // before super applies it. A failure is logged and super still runs.
        try {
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
            // A failed read leaves lang null, which falls back to the system locale.
            lang = mSettings.get(TextKey.LANGUAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (lang != null) {
            // Two characters give a language alone. Longer codes take the first two letters as the
            // language and everything from index 3 as the country, skipping the separator: "pt_BR"
            // gives pt / BR.
            if (lang.length() == 2)
                return new Locale(lang);
            else
                return new Locale(lang.substring(0, 2), lang.substring(3));
        }

        return mDefaultLocale;
    }

    private void updateLocale() {
        Locale locale = createLocale();
        Locale.setDefault(locale);

        // Updates the base context's resources so that strings loaded afterwards use the chosen
        // locale.
        Resources resources = getBaseContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public void setStatusBarColor(@ColorInt int color) {
        // The light status-bar flag needs API 23, so older systems keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            // The bar colour only takes effect when the window draws the system bar backgrounds
            // and the translucent status flag is off.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);

            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // A dark colour (gray below 128) gets light icons by clearing the flag, and a light
            // one gets dark icons. Other visibility flags are kept.
            if (Utils.INSTANCE.rgbToGrayscale(color) < 128) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public void setNavigationBarColor(@ColorInt int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The given colour only decides between black and light gray. The bar never takes the
        // colour itself.
        if (Utils.INSTANCE.rgbToGrayscale(color) < 128)
            window.setNavigationBarColor(0xFF000000);
        else
            window.setNavigationBarColor(0xFFF0F0F0);
    }

    public UiTheme getUiTheme() {
        return mUiTheme;
    }

    public GameInfo getGameById(int gameId) {
        // ids from 0x40000000 on belong to custom games
        if (gameId >= CustomGameInfo.BASE_ID) {
            CustomGameManager customGames = getCustomGames();
            // The lists are created in onCreate, so before that the lookup returns null instead of
            // failing.
            return customGames != null ? customGames.getCustomGameById(gameId) : null;
        } else {
            BuiltinGameList builtinGames = getBuiltinGames();
            return builtinGames != null ? builtinGames.getGameById(gameId) : null;
        }
    }

    /**
     * Runs on the UI thread through the pages root view once it exists, and otherwise through the
     * activity's own handler. Background threads post too, so the window's decor is only peeked
     * at: findViewById would install it, racing with setContentView on the UI thread.
     */
    public void post(@NonNull Runnable task) {
        View parent = pagesRoot();
        if (parent != null)
            parent.post(task);
        else
            mHandler.post(task);
    }

    public void postDelayed(@NonNull Runnable task, long delay) {
        View parent = pagesRoot();
        if (parent != null)
            parent.postDelayed(task, delay);
        else
            mHandler.postDelayed(task, delay);
    }

    /**
     * peekDecorView does not create the decor, so this returns null until the window has one or
     * while no PagesRoot view is in it.
     */
    private View pagesRoot() {
        View decor = getWindow().peekDecorView();
        return decor != null ? decor.findViewById(R.id.PagesRoot) : null;
    }

    public abstract void showKeyboard(View view);

    public abstract void hideKeyboard();

    public abstract boolean isGooglePlayServicesAvailable();

    /**
     * Both catalog hooks do nothing here; a subclass may override them.
     */
    public void reloadOnlineCatalog() {
    }

    public void loadOnlineCatalogCache() {
    }

    public abstract boolean isFixedFavorites();

    public abstract int[] getDefaultFavoritesIds();

    @NonNull
    public abstract String getBackupFolderName();
}
