/*
 * Checks FreeCell's statistics panel and its clearing, the victory panel's buttons and the restart
 * of a lost deal. win() stores a nearly won state and finishes it, adding one win each time.
 * giveUp answers a new-deal question over the running deal and waits until the loss is recorded.
 * Counts and lost-game lists update in the background, so they are polled with waitFor.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.storage.LostGame;
import com.telsafen.android.storage.Statistics;
import com.telsafen.android.ui.StatisticsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

/** The statistics panel and its clearing, the victory panel, restarting a lost game. */
@RunWith(RobolectricTestRunner.class)
public class PlayStatisticsTest extends PlayTestBase {

    private Statistics stats() {
        // Read afresh on each call, so polls see new counts.
        return activity.getStorage().getStatistics(FREECELL);
    }

    /** Gives up the running deal for a new one, which counts it lost. */
    private void giveUp() throws InterruptedException {
        // The count before giving up, so the wait expects exactly one more.
        int losses = stats().getLosses();
        command(Command.START);
        yes();
        waitFor(() -> stats().getLosses() == losses + 1);
    }

    @Test
    public void statisticsShowAndClearWinsAndLosses() throws Exception {
        win();
        // A new deal follows the win, so giveUp abandons a deal other than the won one.
        command(Command.START);
        giveUp();
        assertEquals(1, stats().getWins());

        command(Command.STATISTICS);
        StatisticsView view = game.getStatisticsView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.isVictory());
        // Outside victory, the left button asks whether to clear the statistics.
        tapPanelButton(-1);
        assertEquals(activity.getString(R.string.clear_question), message());
        yes();
        waitFor(() -> stats().getTotal() == 0);
        assertEquals(0, stats().getWins());

        // The right button closes the panel after a one-second fade.
        tapPanelButton(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void victoryPanelStartsTheNextDealOrLeaves() throws Exception {
        win();
        StatisticsView view = game.getStatisticsView();
        assertTrue(view.isVictory());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, stats().getWins());
        // The first win's time counts once in the average.
        assertEquals(1, stats().getAverageCount());
        assertEquals(stats().getBestTime(), stats().getAverageTime());
        // On victory, the right button starts the next deal and hides the panel.
        tapPanelButton(1);
        assertFalse(game.isVictory());
        assertTrue(game.isStarted());
        assertEquals(View.INVISIBLE, view.getVisibility());

        // The VICTORY_LEFT_BUTTON setting picks the left button's action: 1 goes to the select
        // page, 0 finishes the activity.
        activity.getSettings().set(EnumKey.VICTORY_LEFT_BUTTON, 1);
        win();
        tapPanelButton(-1);
        assertTrue(activity.getCurrentPage() instanceof SelectPage);

        activity.getSettings().set(EnumKey.VICTORY_LEFT_BUTTON, 0);
        win();
        tapPanelButton(-1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostGameIsRestartedFromTheVictoryPanel() throws Exception {
        play(FREECELL);
        // Copied before giving up, so the later comparison does not depend on what the game holds
        // then.
        byte[] lost = game.getPack().getStartPack().clone();
        giveUp();
        // Giving up saves the lost deal; exactly one is stored.
        waitFor(() -> LostGame.Companion.loadAll(activity, FREECELL).size() == 1);

        win();
        // The panel's private list of lost games fills in the background.
        Vector<?> lostGames = field(game.getStatisticsView(), StatisticsView.class, "lostGames");
        waitFor(() -> !lostGames.isEmpty());
        // The middle button opens the menu, which offers RESTART_LOST; Play in its dialog starts
        // the chosen deal.
        tapPanelButton(0);
        clickItem(Command.RESTART_LOST);
        dialog().findViewById(R.id.SelectLost_Play).performClick();

        // The restarted deal has the lost deal's starting pack.
        waitFor(() -> Arrays.equals(lost, game.getPack().getStartPack()));
        assertFalse(game.isVictory());
        // Replaying removes the loss from the statistics and from the saved lost games.
        waitFor(() -> stats().getLosses() == 0 && LostGame.Companion.loadAll(activity, FREECELL).isEmpty());
    }
}
