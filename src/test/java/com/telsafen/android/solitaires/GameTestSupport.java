package com.telsafen.android.solitaires;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.telsafen.android.TestThreads;
import com.telsafen.android.select.SelectMenuPage;
import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivityPage;
import com.telsafen.android.ui.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the play tests: start the program, open a built-in game from the select page
 * (its menu's first row), lay out a position, and touch the game view as a finger does.
 */
final class GameTestSupport {
    /** Built-in game ids, (group << 8) | index, from tools/games_data.py. */
    static final int KLONDIKE = 0, FREECELL = 256, SCORPION = 257, GOLF = 512, PYRAMID = 513;

    private GameTestSupport() {
    }

    /** Starts the program with deals and moves that finish at once; the cards page counts as seen. */
    static ActivityController<LaunchActivity> launch() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Flag.DEAL_ANIMATION.getKey(), false)
                .putBoolean(Flag.ANIMATION.getKey(), false)
                .putBoolean(Flag.CARDS_SETTINGS_SHOWN.getKey(), true).commit();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        joinCatalogLoader();
        return controller;
    }

    static void joinCatalogLoader() throws InterruptedException {
        TestThreads.join("Online catalog loading");
        ShadowLooper.idleMainLooper();
    }

    /** Taps the game in the select page, which opens the game's menu. */
    static SelectMenuPage menu(LaunchActivity activity, int gameId) {
        activity.backToSelectPage();
        ((SelectPage) activity.getCurrentPage()).gameItemClick(gameId);
        return (SelectMenuPage) activity.getCurrentPage();
    }

    /** The first row of the game's menu: start, or resume a saved game. */
    static GamePlay open(LaunchActivity activity, int gameId) throws InterruptedException {
        clickRow(menu(activity, gameId), 0);
        GamePlay game = current(activity);
        settle(game);
        return game;
    }

    static void clickRow(GameActivityPage page, int position) {
        clickRow((ListView) page.getPageView().findViewById(R.id.ListPage_List), position);
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    static GamePlay current(LaunchActivity activity) {
        return (GamePlay) ((GamePage) activity.getCurrentPage()).getGame();
    }

    /** Runs what the game posted and waits until the cards are placed for the view's real size. */
    static void settle(GamePlay game) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        GameView view = game.getGameView();
        await(() -> view.getWidth() > 0 && game.getScreen().width() == view.getWidth()
                && game.getScreen().height() == view.getHeight());
        ShadowLooper.idleMainLooper();
    }

    /** Lays the cards out as the snapshot tells (every card of the pack must be in it). */
    static void layOut(GamePlay game, String snapshot) {
        assertTrue(game.restoreSnapshotV2(snapshot));
        game.correctAndRedrawIfNeed(false);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Every card of a deck but those named, in suit order (snapshot letters). */
    static String deckWithout(String cards) {
        StringBuilder deck = new StringBuilder();
        for (char c : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray())
            if (cards.indexOf(c) < 0)
                deck.append(c);
        return deck.toString();
    }

    /** The middle of the pile's top card, or of its place when it is empty. */
    static int[] topOf(GamePlay game, Pile pile) {
        Card card = pile.getLastCard();
        Rect bounds = pile.getCardBounds();
        if (card == null)
            return new int[]{bounds.centerX(), bounds.centerY()};
        return new int[]{card.getXPos() + game.getCardData().getWidth() / 2, card.getYPos() + game.getCardData().getHeight() / 2};
    }

    static void tap(GamePlay game, Pile pile) {
        int[] at = topOf(game, pile);
        tap(game, at[0], at[1]);
    }

    static void tapStock(GamePlay game) {
        Rect stock = game.getPack().getBounds();
        tap(game, stock.centerX(), stock.centerY());
    }

    static void tap(GamePlay game, int x, int y) {
        touch(game, MotionEvent.ACTION_DOWN, x, y);
        touch(game, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Takes the card at (x, y) and lets it go with the dragged card lying on the top card of
     * the target: the finger holds the dragged card at its bottom middle.
     */
    static void drag(GamePlay game, int x, int y, Pile to) {
        Rect bounds = to.getCardBounds();
        touch(game, MotionEvent.ACTION_DOWN, x, y);
        touch(game, MotionEvent.ACTION_MOVE, (x + bounds.centerX()) / 2, (y + bounds.bottom) / 2);
        touch(game, MotionEvent.ACTION_MOVE, bounds.centerX(), bounds.bottom);
        touch(game, MotionEvent.ACTION_UP, bounds.centerX(), bounds.bottom);
    }

    static void drag(GamePlay game, Pile from, Pile to) {
        int[] at = topOf(game, from);
        drag(game, at[0], at[1], to);
    }

    static void touch(GamePlay game, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.getGameView().dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** A command as the toolbar or a menu gives it; what it posts runs before the next one. */
    static void command(GamePlay game, Command command) {
        game.doCommand(command, null);
        ShadowLooper.idleMainLooper();
    }

    static Pile pile(GamePlay game, String label) {
        Pile pile = game.getPileByLabel(label);
        assertTrue("no pile " + label, pile != null);
        return pile;
    }
}
