package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.SelectPage;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A game's course from start to resume, new game, restart and its end. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The game is saved when the activity goes; the game in play opens again at start, with
    // its title, its moves numbered as they were (a bookmark on the deal too) and a redo tail
    // kept, and its menu resumes it.
    @Test
    public void resumesTheSavedGameAfterTheActivityIsRecreated() throws Exception {
        ActivityController<LaunchActivity> controller = launch();
        GamePlay game = open(controller.get(), KLONDIKE);
        String position = "T0:M,P:" + deckWithout("M");
        layOut(game, position);
        // The random deal's own autoplay moves are dropped, so the bookmark is the first entry.
        game.getMoves().reset();
        command(game, Command.SET_BOOKMARK);
        tapStock(game);
        String played = "T0:M,S0:z,P:" + deckWithout("Mz");
        assertEquals(played, game.createSnapshotV2());
        tapStock(game);
        command(game, Command.UNDO);

        controller.recreate();
        joinCatalogLoader();
        LaunchActivity activity = controller.get();
        GamePlay resumed = current(activity);
        settle(resumed);
        assertEquals(played, resumed.createSnapshotV2());
        assertEquals(game.getGameName(), resumed.getPage().getTitleView().getText());
        assertEquals(1, resumed.getMoves().getMoveNumber());
        command(resumed, Command.UNDO);
        assertEquals(position, resumed.createSnapshotV2());
        command(resumed, Command.REDO);
        assertEquals(played, resumed.createSnapshotV2());

        activity.pageBack();
        assertTrue(activity.getCurrentPage() instanceof SelectPage);
        ListView rows = menu(activity, KLONDIKE).getPageView().findViewById(R.id.ListPage_List);
        assertEquals(Command.RESUME_GAME, rows.getAdapter().getItem(0));
        assertEquals(played, open(activity, KLONDIKE).createSnapshotV2());
    }

    // Undo and redo, and the rule that a new move after an undo drops what could be redone.
    @Test
    public void undoesAndRedoesMovesUntilANewMoveIsMade() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, FREECELL);
        String start = "T0:M,T1:L,T2:K,T3:" + deckWithout("MLK");
        layOut(game, start);

        drag(game, pile(game, "T1"), pile(game, "C0"));
        String moved = game.createSnapshotV2();
        command(game, Command.UNDO);
        assertEquals(start, game.createSnapshotV2());
        command(game, Command.REDO);
        assertEquals(moved, game.createSnapshotV2());

        command(game, Command.UNDO);
        drag(game, pile(game, "T2"), pile(game, "C0"));
        String other = game.createSnapshotV2();
        assertFalse(game.getMoves().isRedoAvailable());
        command(game, Command.REDO);
        assertEquals(other, game.createSnapshotV2());
    }

    // A new game over a started one asks first; yes counts the old one lost and deals anew.
    @Test
    public void startsANewGameAfterAskingAndCountsTheOldOneLost() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        String dealt = game.createSnapshotV2();

        command(game, Command.START);
        assertEquals(activity.getString(R.string.start_question),
                ((TextView) dialog().findViewById(R.id.Question_Text)).getText().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(dealt, game.createSnapshotV2());

        command(game, Command.START);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(dealt, game.createSnapshotV2());
        await(() -> activity.getStorage().getStatistics(KLONDIKE).getLosses() == 1);
    }

    // Restarting (after its question) deals the same cards again, without counting a loss.
    @Test
    public void restartsTheSameDeal() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        String dealt = game.createSnapshotV2(), dealMoves = game.getMoves().getSnapshotV2();
        tapStock(game);

        command(game, Command.RESTART);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(dealt, game.createSnapshotV2());
        assertEquals(dealMoves, game.getMoves().getSnapshotV2());
        assertEquals(0, activity.getStorage().getStatistics(KLONDIKE).getLosses());
    }

    // Rule: the same deal number deals the same cards. Pack.deal shuffles by the larger of the
    // number and the clock (masked to 31 bits), so numbers at the top of that range are used as given.
    @Test
    public void theSameDealNumberDealsTheSameCards() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);

        game.dealStart(Integer.MAX_VALUE, false);
        ShadowLooper.idleMainLooper();
        String first = game.createSnapshotV2();
        game.dealStart(Integer.MAX_VALUE - 1, false);
        ShadowLooper.idleMainLooper();
        assertNotEquals(first, game.createSnapshotV2());
        game.dealStart(Integer.MAX_VALUE, false);
        ShadowLooper.idleMainLooper();
        assertEquals(first, game.createSnapshotV2());
    }

    // A move that leaves no move shows the no-moves menu; its "new game" asks (as set by
    // default), counts a loss and deals anew.
    @Test
    public void offersTheNoMovesLeftMenuAtADeadEnd() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, GOLF);
        layOut(game, "F0:" + deckWithout("EFK") + "E,T0:F,T1:K");

        tap(game, pile(game, "T0"));
        ListView rows = dialog().findViewById(R.id.noMovesLeftList);
        assertEquals(Command.START, rows.getAdapter().getItem(0));
        assertTrue(rows.getAdapter().isEnabled(2));  // undo

        clickRow(rows, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(16, game.getPack().getSize());
        await(() -> activity.getStorage().getStatistics(GOLF).getLosses() == 1);
    }

    // A win shows the victory panel and counts once; the won game comes back with its
    // panel, and leaving from the panel clears it, so the game's menu starts a new one.
    @Test
    public void countsAWinOnceAndClearsTheWonGame() throws Exception {
        ActivityController<LaunchActivity> controller = launch();
        GamePlay game = open(controller.get(), GOLF);
        layOut(game, "F0:" + deckWithout("EF") + "E,T0:F");
        tap(game, pile(game, "T0"));
        assertEquals(View.VISIBLE, game.getStatisticsView().getVisibility());

        controller.recreate();
        joinCatalogLoader();
        LaunchActivity activity = controller.get();
        GamePlay won = open(activity, GOLF);
        assertTrue(won.isVictory());
        assertEquals(View.VISIBLE, won.getStatisticsView().getVisibility());

        won.getStatisticsView().doCommand(Command.SELECT_GAME, null);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentPage() instanceof SelectPage);
        ListView rows = menu(activity, GOLF).getPageView().findViewById(R.id.ListPage_List);
        assertEquals(Command.START, rows.getAdapter().getItem(0));
        GamePlay next = open(activity, GOLF);
        assertEquals(16, next.getPack().getSize());
        assertEquals(1, activity.getStorage().getStatistics(GOLF).getWins());
        assertEquals(0, activity.getStorage().getStatistics(GOLF).getLosses());
    }
}
