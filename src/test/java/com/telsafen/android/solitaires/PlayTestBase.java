package com.telsafen.android.solitaires;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.TestThreads;
import com.telsafen.android.FileProviderRoots;
import com.telsafen.android.server.StandInServer;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.StatisticsView;
import com.telsafen.android.ui.popup.MenuPopup;
import com.telsafen.android.ui.popup.MenuPopupItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Shared setup of the play-page tests: the program started against a stand-in server (whose
 * puzzles folder a test may fill), deals and moves that finish at once, and the page's own ways
 * in: commands, menu picks, toolbar taps, touches and the dialogs they open.
 */
abstract class PlayTestBase {
    static final int KLONDIKE = 0, FREECELL = 256, GOLF = 512;
    /** Every card on its foundation but the king of the first suit (FreeCell's and Klondike's pile names). */
    static final String NEARLY_WON = "F0:ABCDEFGHIJKL,F1:NOPQRSTUVWXYZ,F2:abcdefghijklm,F3:nopqrstuvwxyz,T0:M";

    @Rule
    public TemporaryFolder tmpFolder = new TemporaryFolder();

    StandInServer server;
    File puzzles;
    LaunchActivity activity;
    GamePlay game;

    @Before
    public void launch() throws Exception {
        FileProviderRoots.forget();
        File folder = tmpFolder.newFolder("server");
        puzzles = new File(folder, "puzzles");
        puzzles.mkdirs();
        server = new StandInServer(0, folder);
        BaseActivity.SERVERS = new String[]{server.getAddress()};
        // The server answers once the activity is set up, so the catalog loader does not read
        // resources while the page is inflated.
        synchronized (server) {
            activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        }
        activity.getSettings().set(Flag.DEAL_ANIMATION, false);
        activity.getSettings().set(Flag.ANIMATION, false);
        activity.getSettings().set(Flag.CARDS_SETTINGS_SHOWN, true);
        TestThreads.join("Online catalog loading");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() throws InterruptedException {
        TestThreads.join("Online catalog loading");
        server.stop();
        BaseActivity.SERVERS = new String[0];
    }

    /** Idles the main looper until the condition holds, as background threads post their results. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the built-in game from the list as the select page does; it resumes a stored state. */
    GamePlay play(int gameId) {
        activity.startGame(activity.getGameById(gameId), true, false);
        ShadowLooper.idleMainLooper();
        return game = shownGame();
    }

    GamePlay shownGame() {
        return activity.getCurrentPage() instanceof PlayPage ? (GamePlay) ((PlayPage) activity.getCurrentPage()).getGame() : null;
    }

    /** Resumes FreeCell one move from its end and plays that move: the victory panel shows. */
    GamePlay win() {
        activity.backToSelectPage();
        activity.getStorage().storeStateV2(FREECELL, -1, "time:5000\nstart:" + NEARLY_WON + "\nsnapshot:" + NEARLY_WON + "\n");
        play(FREECELL);
        command(Command.COLLECT);
        return game;
    }

    void command(Command command) {
        game.doCommand(command, null);
        ShadowLooper.idleMainLooper();
    }

    MenuPopup menu() {
        return (MenuPopup) activity.getPopupLayer().getContent();
    }

    /** A private field of a view the page draws itself, for where to touch it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    List<MenuPopupItem> menuItems() throws ReflectiveOperationException {
        return field(menu(), MenuPopup.class, "menuItems");
    }

    List<Command> menuCommands() throws ReflectiveOperationException {
        return menuItems().stream().map(MenuPopupItem::getCommand).collect(Collectors.toList());
    }

    boolean isEnabled(Command command) throws ReflectiveOperationException {
        return menuItems().get(menuCommands().indexOf(command)).isEnabled();
    }

    /** Presses and releases the menu row of the command, as a finger on the popup does. */
    void pick(Command command) throws ReflectiveOperationException {
        int rows = menuItems().size(), row = menuCommands().indexOf(command);
        if (row < 0)
            throw new AssertionError(command + " not in the menu");
        MenuPopup menu = menu();
        int y = (2 * row + 1) * menu.getHeight() / (2 * rows);
        menu.touchDown(1, y);
        menu.touchUp(1, y);
        ShadowLooper.idleMainLooper();
    }

    /** A finger down at the first x, moved through the others and up at the last; with one x, a tap. */
    static void touch(View view, float y, float... xs) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action, xs[Math.min(i, xs.length - 1)], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    static void tap(View view, float x, float y) {
        touch(view, y, x);
    }

    /** Taps button number of the toolbar's shown set. */
    void tapToolbar(int number) {
        Point center = new Point();
        GamePage page = (GamePage) activity.getCurrentPage();
        page.getToolbar().getButtonCenter(number, center);
        tap(page.getToolbar(), center.x, center.y);
    }

    /** Taps the statistics panel's left (-1), middle (0) or right (1) button. */
    void tapPanelButton(int button) throws ReflectiveOperationException {
        StatisticsView view = game.getStatisticsView();
        RectF panel = field(view, StatisticsView.class, "panelRect");
        tap(view, button < 0 ? panel.left + 2 : button > 0 ? panel.right - 2 : panel.centerX(), panel.bottom - 2);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of the message or question shown last (a question with a don't-ask box shows it in a view). */
    static String message() {
        TextView question = dialog().findViewById(R.id.Question_Text);
        return question != null ? question.getText().toString() : shadowOf(dialog()).getMessage().toString();
    }

    /** Answers the question shown last with its first button. */
    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row of the command in the list dialog shown last (the victory panel's menu). */
    static void clickItem(Command command) {
        ListAdapter list = dialog().getListView().getAdapter();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItem(i) == command) {
                clickItem(i);
                return;
            }
        throw new AssertionError(command + " not in the list");
    }
}
