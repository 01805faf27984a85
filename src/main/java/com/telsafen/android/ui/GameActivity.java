/*
 * Runs every screen of the program as a stack of pages inside one activity, and owns the services
 * those pages share. onCreate builds those services from the stored settings, pushes the select
 * page, and reopens the stored current game on top of it unless a widget intent names a game.
 * showPage and pageBack move pages on and off mPages and swap their views in the PagesRoot
 * container, while attachPage applies each page's fullscreen flag and bar colours. The back key
 * goes to the popup layer first, then to the top page, then to pageBack. File, gallery and
 * purchase results come back through onActivityResult, which routes them by request code.
 */
package com.telsafen.android.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telsafen.android.ads.AdManager;
import com.telsafen.android.ads.Admob;
import com.telsafen.android.ads.GoogleConsentInfo;
import com.telsafen.android.ads.YandexAds;
import com.telsafen.android.inapp.PremiumHelper;
import com.telsafen.android.ads.AdProvider;
import com.telsafen.android.ads.AdsConfig;
import com.telsafen.android.ads.ConsentInfo;
import com.telsafen.android.ads.MiniBanner;
import com.telsafen.android.cards.CardDataResources;
import com.telsafen.android.cards.RankFontManager;
import com.telsafen.android.custom.CustomGameEditor;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.select.GameInfo;
import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.Puzzles;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeManager;
import com.telsafen.android.ui.options.ImageSelectListener;
import com.telsafen.android.ui.popup.PopupLayer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * The activity behind every screen: it holds the page stack, the running game, and the services
 * the pages use (themes, cards, sounds, ads, puzzles). Editions fix their settings by overriding
 * the abstract hooks.
 */
public abstract class GameActivity extends BaseActivity {

    public static final String[] TEST_DEVICES = new String[0];

    /**
     * The action of a home-screen widget's tap; the intent carries the widget id.
     */
    public static final String AUTO_START = "com.telsafen.android.AUTO_START";

    public static final int OPEN_BACKUP_REQUEST = 1003;
    public static final int OPEN_PUZZLE_DEMO_REQUEST = 1004;
    /**
     * Private request codes. The gallery result goes to the listener stored by startGallery, and
     * the purchase result goes to the premium helper before any URI check.
     */
    private static final int GALLERY_REQUEST = 1005;
    private static final int PURCHASE_REQUEST = 1001;

    /**
     * The store's public key is not in the tree, so no purchase can be verified.
     */
    private static final String PREMIUM_KEY = "";

    /**
     * The page stack, whose last element is the visible page. Lower pages stay in it with their
     * views detached from the root.
     */
    private final Vector<GameActivityPage> mPages = new Vector<>();
    /**
     * The swipe-to-command map that pages read through getGestures. Only when loadGestures returns
     * false does onCreate fill it with each gesture's non-null default.
     */
    private final HashMap<SwipeGesture, Command> mGestures = new HashMap<>();
    /**
     * One shared generator, used here to pick a mini banner and handed to pages through getRandom.
     */
    private final Random mRandom = new Random();
    private SelectPage mSelectPage;
    private PopupLayer mPopupLayer;
    private WaitPanel mWaitPanel;
    private ThemeManager mThemeManager;
    private Background mBackground;
    private RankFontManager mRankFonts;
    private CardDataResources mCardResources;
    private MoveSound mMoveSound;
    private GoogleServices mGoogleServices;
    private AdManager mAdManager;
    private Puzzles mPuzzles;
    /**
     * Set by startGallery and kept afterwards; only a GALLERY_REQUEST result reads it.
     */
    private ImageSelectListener mImageSelectListener;
    /**
     * Mirrors the window's FLAG_KEEP_SCREEN_ON as last set through setKeepScreenOn.
     */
    private boolean mKeepScreenOn;
    private PremiumHelper mPremiumHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPopupLayer = new PopupLayer(this);
        // The popup layer is added after the main layout, so it lies over every page view, and
        // onKeyDown offers it the back key first.
        addContentView(mPopupLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mWaitPanel = new WaitPanel(this);
        mThemeManager = new ThemeManager(this);
        mThemeManager.loadThemeFile();
        mBackground = new Background(this);
        mBackground.load();
        mRankFonts = new RankFontManager(this);
        mRankFonts.init();
        // Card resources follow the stored CARDS_NUMBER; setBuiltinCardResources replaces them
        // later.
        mCardResources = new CardDataResources(this, getSettings().get(IntKey.CARDS_NUMBER));
        // With no stored gestures, each swipe gets its default command.
        if (!getSettings().loadGestures(this))
            for (SwipeGesture gesture : SwipeGesture.values())
                if (gesture.getDefaultCommand() != null)
                    mGestures.put(gesture, gesture.getDefaultCommand());
        mMoveSound = MoveSound.Companion.create(this);
        mGoogleServices = new GoogleServices(this);
        mPuzzles = new Puzzles(this);
        mPremiumHelper = new PremiumHelper(this, PREMIUM_KEY);
        mPremiumHelper.checkPurchases();
        mAdManager = new AdManager(this);
        // Ad setup is handed to async under a label instead of being run inline.
        async("Ads init", mAdManager::init);
        setOrientation();

        // The select page goes on the stack first, so backing out of any game started above it
        // ends on it, and backing out of it finishes the activity.
        mSelectPage = createSelectPage();
        showPage(mSelectPage, true);
        // The game that was being played when the program stopped is opened again, unless a
        // widget names the game to start.
        GameInfo current = getGameById(getSettings().getCurrentGameID());
        if (current != null && !AUTO_START.equals(getIntent().getAction()))
            startGame(current, true, getSettings().getCurrentGamePuzzle());
        // The launch intent is handled last, after the select page exists, so a widget's game is
        // pushed above it just as a stored game would be.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A widget tap starts its game; a custom game file given to the app is opened.
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        if (AUTO_START.equals(intent.getAction())) {
            // The widget id extra picks a per-widget preference key, and a missing entry gives -1.
            // The tap starts nothing unless getGameById finds a game for that id.
            int gameId = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE)
                    .getInt(WIDGET_GAME_ID + intent.getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID), -1);
            GameInfo info = getGameById(gameId);
            // With puzzleMode false the game opens in its stored last mode.
            if (info != null)
                startGame(info, true, false);
        } else if (intent.getData() != null) {
            // Any other intent that carries data is passed to the custom games as a file to open.
            getCustomGames().open(intent.getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdManager.onResume();
        GameActivityPage page = getCurrentPage();
        // The top page is told it is visible again on every resume, not only when it is attached.
        if (page != null)
            page.onVisible();
    }

    @Override
    protected void onPause() {
        mAdManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        GameActivityPage page = getCurrentPage();
        // Only the top page gets onStop here; pages lower in the stack get it when pageBack
        // removes them.
        if (page != null)
            page.onStop();
        mAdManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAdManager.destroy();
        mGoogleServices.onDestroy();
        super.onDestroy();
    }

    // ---- edition hooks

    public abstract boolean allowRandomSolitaire();

    public boolean getAllowRandomSolitaire() {
        return allowRandomSolitaire();
    }

    public abstract String getSupportEMail();

    @NonNull
    public abstract String getDeveloper();

    public abstract String getHomePage();

    @NonNull
    public abstract URL getPrivatePolicy() throws MalformedURLException;

    public abstract boolean allowPublishGame();

    @NonNull
    public abstract SelectPage createSelectPage();

    @NonNull
    public abstract GameActivityPage createSelectOptionsPage();

    // ---- pages

    @Nullable
    public GameActivityPage getCurrentPage() {
        // Null only before onCreate pushes the select page, since neither showPage nor pageBack
        // empties the stack afterwards.
        return mPages.isEmpty() ? null : mPages.lastElement();
    }

    @Nullable
    public GameActivityPage getPreviousPage() {
        // The page under the top one, or null with fewer than two pages.
        return mPages.size() < 2 ? null : mPages.get(mPages.size() - 2);
    }

    /**
     * Shows the page on top. With addToStack false the current page is replaced, so back returns
     * to the one below it.
     */
    public void showPage(@NonNull GameActivityPage page, boolean addToStack) {
        GameActivityPage current = getCurrentPage();
        if (current != null) {
            current.onInvisible();
            removePageView(current);
            // Replacing drops the current page from the stack, while pages kept below stay in
            // mPages with their views detached.
            if (!addToStack)
                mPages.remove(current);
        }
        mPages.add(page);
        attachPage(page);
    }

    public void pageBack() {
        // With one page left, back closes the activity instead of emptying the stack.
        if (mPages.size() < 2) {
            finish();
            return;
        }
        // The removed page is hidden, stopped and detached before the page below is attached
        // again, so only one page view sits in the root at a time.
        GameActivityPage current = mPages.remove(mPages.size() - 1);
        current.onInvisible();
        current.onStop();
        removePageView(current);
        attachPage(getCurrentPage());
    }

    public void backToSelectPage() {
        // Each step goes through pageBack, so every page in between is attached and told it is
        // visible on the way down.
        while (mPages.size() > 1)
            pageBack();
        mSelectPage.updateGamesLists(false);
    }

    private void attachPage(GameActivityPage page) {
        ViewGroup root = findViewById(R.id.PagesRoot);
        View view = page.getPageView();
        // A view that already has a parent is not added again, because ViewGroup.addView throws
        // for such a child. Index 0 keeps the root's other children drawn above the page.
        if (view.getParent() == null)
            root.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        // The fullscreen flag and both system bar colours are set from each page as it is
        // attached, so they always follow the page on top.
        if (page.isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setStatusBarColor(page.getSystemBarColor());
        setNavigationBarColor(page.getSystemBarColor());
        page.onVisible();
    }

    private void removePageView(GameActivityPage page) {
        // The quick undo/redo panel is hidden on every page change, whichever game it was opened
        // for.
        findViewById(R.id.QuickMovesPage).setVisibility(View.INVISIBLE);
        ViewGroup root = findViewById(R.id.PagesRoot);
        root.removeView(page.getPageView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An open menu or popup takes the back key first.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopupLayer.onBackKey())
            return true;
        // A page that handles the key itself stops it here, before a back key can reach pageBack.
        GameActivityPage page = getCurrentPage();
        if (page != null && page.onKeyDown(keyCode, event))
            return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The page may answer the back key itself, as its title's back button lets it.
            if (page == null || !page.onBackKey())
                pageBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void doCommand(Command command) {
        // Commands go to the top page only, with null as the second argument.
        GameActivityPage page = getCurrentPage();
        if (page != null)
            page.doCommand(command, null);
    }

    @Override
    public void updateGamesLists() {
        // mSelectPage is null until onCreate creates it, so an earlier call does nothing.
        if (mSelectPage != null)
            mSelectPage.updateGamesLists(false);
    }

    public void showOptionsPage() {
        showPage(new com.telsafen.android.ui.options.OptionsMainPage(this), true);
    }

    public void showAboutPage() {
        String privacy;
        try {
            // A malformed policy URL only leaves the last line of the message empty; the lines are
            // app name, developer, home page, support address and policy, joined by newlines.
            privacy = getPrivatePolicy().toString();
        } catch (MalformedURLException e) {
            privacy = "";
        }
        Dialog.showMessage(this, getString(R.string.app_name) + "\n" + getDeveloper() + "\n" + getHomePage()
                + "\n" + getSupportEMail() + "\n" + privacy);
    }

    public void showRules(GameInfo info) {
        showPage(new RulesPage(this, info), true);
    }

    public void updatePlayPageLayout() {
        // Every game page in the stack is updated, not just the visible one, so a page reached
        // again by back already matches.
        for (GameActivityPage page : mPages)
            if (page instanceof GamePage)
                ((GamePage) page).updateLayout();
    }

    public void updateCards() {
        for (GameActivityPage page : mPages)
            if (page instanceof GamePage)
                ((GamePage) page).updateCards();
    }

    /**
     * Recreates the activity, e.g. after a language change or a restored backup.
     */
    public void restart() {
        recreate();
    }

    public void setOrientation() {
        // Stored ORIENTATION values 1, 2 and 3 give portrait, landscape and sensor; any other
        // value, 0 included, leaves the choice to the system.
        switch (getSettings().get(EnumKey.ORIENTATION)) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // ---- games

    /**
     * Starts a game page for the info. The game resumes its stored state; with puzzleMode the
     * puzzle of the last mode is started instead of a classic deal.
     */
    public void startGame(@NonNull GameInfo info, boolean addToStack, boolean puzzleMode) {
        Integer lastMode = getSettings().getLastGameMode(info.getId());
        // With puzzleMode false and a stored last mode of 5, the game gets 5, and with no stored
        // mode it gets -1. With puzzleMode true the stored mode is ignored and
        // Puzzles.getNextNumber(info, -1) decides.
        startGame(info, addToStack, puzzleMode ? mPuzzles.getNextNumber(info, -1) : lastMode != null ? lastMode : -1);
    }

    private void startGame(@NonNull GameInfo info, boolean addToStack, int puzzleNumber) {
        // Both ids are saved before the game is built, so the next onCreate reopens this game.
        getSettings().setLastGameID(info.getId());
        getSettings().setCurrentGameID(info.getId());
        // Creating the game restores its stored state; only a game with nothing to resume deals.
        GamePlay game = info.createGamePlay(this, puzzleNumber);
        // init runs before showPage, which attaches the page's view and calls onVisible on it.
        game.getPage().init();
        showPage(game.getPage(), addToStack);
        // A game with nothing restored starts fresh; a restored one only refreshes its title and
        // resumes its timer.
        if (!game.isStarted())
            game.start();
        else {
            game.updateTitle();
            game.resumeTimer(false);
        }
    }

    /**
     * Asks for the type of a new custom game and opens the editor on it; a single-type edition
     * skips the question.
     */
    public void createCustomSolitaire() {
        // A non-null type from getCustomGameType skips the choice dialog.
        CustomGameType type = getCustomGameType();
        if (type != null) {
            editNewCustomGame(type);
            return;
        }
        // Dialog items are the type names in enum order, so the chosen index maps straight back
        // into types.
        CustomGameType[] types = CustomGameType.values();
        CharSequence[] names = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = getString(types[i].getNameId());
        Dialog.showSingleChoiceItems(this, R.string.create_custom_game, names, -1,
                index -> editNewCustomGame(types[index]));
    }

    private void editNewCustomGame(CustomGameType type) {
        showPage(new CustomGameEditor(this, new CustomGameInfo(this, type).getGame()), true);
    }

    public void startRandomGame() {
        // A random game started from a game replaces it.
        if (getBuiltinGames().getAllGames().length > 0)
            startGame(getBuiltinGames().getRandomGame(), !(getCurrentPage() instanceof GamePage), false);
    }

    public void startDemo(@NonNull GameInfo info) {
        // Demo.create may return null, in which case nothing is shown.
        Demo demo = Demo.Companion.create(this, info);
        if (demo != null)
            showPage(demo.getPage(), true);
    }

    public void startQuickUndoRedo(@NonNull GamePlay game) {
        // The panel is one view in the main layout shared by all games; it gets the game before it
        // is made visible.
        QuickUndoRedoPanel panel = findViewById(R.id.QuickMovesPage);
        panel.setGame(game);
        // The panel hides itself when it is closed.
        panel.setVisibility(View.VISIBLE);
    }

    public void startPuzzleDemo(int gameId, int puzzleNumber) {
        GameInfo info = getGameById(gameId);
        // Unknown game ids are ignored, both when starting a puzzle demo and when sending one.
        if (info != null)
            mPuzzles.startDemo(info, puzzleNumber);
    }

    public void sendPuzzleDemo(int gameId, int puzzleNumber) {
        GameInfo info = getGameById(gameId);
        if (info != null)
            mPuzzles.sendDemo(info, puzzleNumber);
    }

    public void setCustomization(int gameId, int customization) {
        getBuiltinGames().setCustomization(gameId, customization);
    }

    public HashMap<SwipeGesture, Command> getGestures() {
        // The same map object is handed out, so a change made through it is seen by every reader.
        return mGestures;
    }

    public Random getRandom() {
        return mRandom;
    }

    public Puzzles getPuzzles() {
        return mPuzzles;
    }

    @Nullable
    public MoveSound getMoveSound() {
        return mMoveSound;
    }

    public boolean getKeepScreenOn() {
        return mKeepScreenOn;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        mKeepScreenOn = keepScreenOn;
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void resetKeepScreenOn() {
        setKeepScreenOn(false);
    }

    public float getSize(Theme theme) {
        // For example, a theme size of 20 with getScale() at 1.5 gives 30.
        return theme.getSize() * getScale();
    }

    // ---- theme, cards, views

    public ThemeManager getThemeManager() {
        return mThemeManager;
    }

    public Background getBackground() {
        return mBackground;
    }

    public RankFontManager getRankFonts() {
        return mRankFonts;
    }

    public CardDataResources getCardResources() {
        return mCardResources;
    }

    public void setBuiltinCardResources(int index) {
        // The index is stored first, then new resources are built, and every game page in the
        // stack redraws its cards.
        getSettings().set(IntKey.CARDS_NUMBER, index);
        mCardResources = new CardDataResources(this, index);
        updateCards();
    }

    @Nullable
    public Drawable loadIcon(@DrawableRes int id, @ColorInt int color) {
        return Utils.INSTANCE.loadIcon(this, id, color);
    }

    public PopupLayer getPopupLayer() {
        return mPopupLayer;
    }

    public WaitPanel getWaitPanel() {
        return mWaitPanel;
    }

    @Nullable
    public Rect getSafeRect() {
        View root = getWindow().getDecorView();
        // Root insets are null until the decor view is attached to a window, so callers get null
        // then.
        if (root.getRootWindowInsets() == null)
            return null;
        android.view.WindowInsets insets = root.getRootWindowInsets();
        // For example, a 1080×2340 window with a top inset of 80 and a bottom inset of 48 gives
        // Rect(0, 80, 1080, 2292).
        return new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                root.getWidth() - insets.getSystemWindowInsetRight(), root.getHeight() - insets.getSystemWindowInsetBottom());
    }

    public int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first, because showSoftInput works on the view that has focus.
        view.requestFocus();
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showToast(@StringRes int id, int duration) {
        // The toast is made inside post rather than directly in the caller.
        post(() -> Toast.makeText(this, id, duration).show());
    }

    // ---- files

    /**
     * Lets the user pick a file; the result is handled in onActivityResult by request code
     * (1003 restores a backup, 1004 opens a puzzle demo).
     */
    public void openFile(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is allowed, and CATEGORY_OPENABLE limits the picker to content that can be
        // opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    public void startGallery(ImageSelectListener listener) {
        // The listener is kept until the next startGallery call.
        mImageSelectListener = listener;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase result goes to the premium helper whatever its result code or data, before
        // the URI checks below.
        if (requestCode == PURCHASE_REQUEST) {
            mPremiumHelper.onActivityResult(resultCode, data);
            return;
        }
        // A cancelled pick or a result without data gives null, which is dropped for every other
        // request code.
        Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null)
            return;
        // A URI result under any other request code is ignored.
        switch (requestCode) {
            case OPEN_BACKUP_REQUEST:
                new com.telsafen.android.storage.Backup(this).restore(uri);
                break;
            case OPEN_PUZZLE_DEMO_REQUEST:
                mPuzzles.openDemo(uri);
                break;
            case GALLERY_REQUEST:
                if (mImageSelectListener != null)
                    mImageSelectListener.onImageSelected(uri);
                break;
        }
    }

    // ---- ads, premium, analytics

    public AdManager getAdManager() {
        return mAdManager;
    }

    public boolean isPremium() {
        // Premium is read from the stored flag, not asked of the premium helper.
        return getSettings().get(Flag.PREMIUM);
    }

    public boolean isBillingAvailable() {
        return mPremiumHelper.isBillingAvailable();
    }

    public void buyPremium() {
        mPremiumHelper.buyPremium();
    }

    public String getPremiumSKU() {
        return "premium";
    }

    public String getAdsConfigFile() {
        return "ads.xml";
    }

    @NonNull
    public AdProvider[] createAdProviders(@Nullable AdsConfig config) {
        // Providers are listed Admob first, then Yandex; this method does not read the config
        // argument.
        return new AdProvider[] { new Admob(this, "admob-interstitial"), new YandexAds(this, "yandex-interstitial") };
    }

    /**
     * Adds nothing here; a subclass can override it to supply default fullscreen ads.
     */
    public void initDefaultFullscreenAds(Vector<String> list) {
    }

    public void initMiniBanners(Vector<MiniBanner> list) {
        // The rate-app banner is offered only while RATE_APP_SHOWN is unset.
        if (!getSettings().get(Flag.RATE_APP_SHOWN))
            list.add(new MiniBanner(this, loadIcon(R.drawable.icon_rate, Color.WHITE), R.string.rate_app, MiniBanner.RATE_APP_URL));
    }

    @Nullable
    public ConsentInfo getConsentInfo() {
        return GoogleConsentInfo.Companion.create(this);
    }

    public void adsSettingsUpdated() {
        // Ads are muted exactly when ENABLE_ADS_SOUND is off. With background loading on, a new
        // interstitial load is requested right away.
        mAdManager.setMuted(!getSettings().get(Flag.ENABLE_ADS_SOUND));
        if (mAdManager.isLoadAdsInBackground())
            mAdManager.loadInterstitialAd();
    }

    @Nullable
    public MiniBanner getMiniBanner() {
        MiniBanner[] banners = mAdManager.getMiniBanners();
        // With three banners, nextInt(3) picks index 0, 1 or 2; with none, the result is null.
        return banners.length > 0 ? banners[mRandom.nextInt(banners.length)] : null;
    }

    public void showAdsLoading() {
        mWaitPanel.postShow();
    }

    public void hideAdsLoading() {
        mWaitPanel.hide();
    }

    public void rateApp() {
        mGoogleServices.rateApp();
    }

    public void setAnalyticsUserProperty(String name, @Nullable String value) {
        mGoogleServices.setAnalyticsUserProperty(name, value);
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        return mGoogleServices.isAvailable();
    }
}
