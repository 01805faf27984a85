/*
 * Checks demos, puzzle mode, and the replay of stored and shared puzzle solutions on the activity
 * that PlayTestBase launches. Each test drives the UI through commands, toolbar taps and dialog
 * clicks. It then idles the main looper, or polls with waitFor until background loading posts its
 * result. Puzzle tests must call klondikePuzzles before starting Klondike. That call fills the
 * server's puzzles folder and turns Klondike's autoplay off, so COLLECT is left to make the
 * winning move. shownDemo gives null unless a DemoPage is current, so callers open a demo first.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.storage.PuzzleSolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.IntStream;

/** Demos and puzzle demos, and puzzle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlayDemoPuzzleTest extends PlayTestBase {
    /**
     * Puzzle numbers run from 0 to PUZZLES - 1, so PUZZLES itself is the first number outside the
     * catalog.
     */
    private static final int PUZZLES = 3;

    /**
     * Klondike has three puzzles (assets/catalog.txt). The server has #1, the nearly won layout,
     * and one past the catalog's end.
     */
    private void klondikePuzzles() throws Exception {
        // File names are the game id, a dash and the number, e.g. "0-0" and "0-3" for Klondike (id
        // 0) with three puzzles.
        for (int number : new int[]{0, PUZZLES})
            Files.writeString(new File(puzzles, KLONDIKE + "-" + number).toPath(), NEARLY_WON);
        // The last move is made by the collect command, not by autoplay.
        activity.getSettings().setAutoplay(KLONDIKE, Settings.Autoplay.OFF);
    }

    private Demo shownDemo() {
        // Yields null rather than failing when a play page or other page is current.
        return activity.getCurrentPage() instanceof DemoPage ? ((DemoPage) activity.getCurrentPage()).getDemo() : null;
    }

    @Test
    public void demoRunsAtASpeedThatStopsAtItsLimits() throws Exception {
        // Starting one step below the maximum lets two taps on faster show that the speed stops at
        // MAX_SPEED.
        activity.getSettings().set(IntKey.DEMO_SPEED, Demo.MAX_SPEED - 1);
        play(KLONDIKE);
        command(Command.DEMO);
        Demo demo = shownDemo();
        assertEquals(activity.getString(R.string.demo) + ": Klondike",
                ((DemoPage) activity.getCurrentPage()).getTitleView().getText());

        // The demo toolbar: back, pause, slower, faster.
        for (int tap = 0; tap < 2; tap++)
            tapToolbar(2);
        // Without the clamp, two taps from MAX_SPEED - 1 would give MAX_SPEED + 1.
        assertEquals(Demo.MAX_SPEED, demo.getSpeed());
        // Taps slower as many times as MAX_SPEED's value; the next assertion shows this ends at
        // MIN_SPEED.
        for (int tap = 0; tap < Demo.MAX_SPEED; tap++)
            tapToolbar(3);
        assertEquals(Demo.MIN_SPEED, demo.getSpeed());
        // The changed speed is also written to the DEMO_SPEED setting, not only kept in the Demo.
        assertEquals(Demo.MIN_SPEED, activity.getSettings().get(IntKey.DEMO_SPEED));

        // Button 0 is back; leaving the demo shows the very GamePlay object that was playing
        // before.
        tapToolbar(0);
        assertSame(game, shownGame());
    }

    /**
     * Each built-in game's demo section (raw/games_data) offers Demo on its menu page and in its More
     * menu; the shortest, Pyramid's, plays to its end with the game won.
     */
    @Test
    public void everyBuiltInGameOffersItsDemo() throws Exception {
        // Set once before the loop, so each demo opened below starts from the same speed setting.
        activity.getSettings().set(IntKey.DEMO_SPEED, Demo.MIN_SPEED);
        for (int id : new int[]{0, 1, 2, 256, 257, 512, 513}) {
            ListAdapter rows = ((ListView) GameTestSupport.menu(activity, id).getPageView().findViewById(R.id.ListPage_List)).getAdapter();
            // The menu page's adapter holds Command values, so an identity test finds the Demo
            // row.
            assertTrue(IntStream.range(0, rows.getCount()).anyMatch(row -> rows.getItem(row) == Command.DEMO));
            play(id);
            command(Command.MORE_MENU);
            assertTrue(isEnabled(Command.DEMO));
            pick(Command.DEMO);
            // The demo title is the demo string, a colon and a space, then the game's name.
            assertEquals(activity.getString(R.string.demo) + ": " + game.getGameInfo().getName(),
                    ((DemoPage) activity.getCurrentPage()).getTitleView().getText());
            // Only this id's demo is played through to victory.
            if (id == 513) {
                Demo demo = shownDemo();
                // Polls every 50 ms for at most 60 seconds, idling the main looper each round so
                // the demo's posted moves run; the assertion fails the test once the time is up.
                for (long end = System.currentTimeMillis() + 60000; !demo.isVictory(); Thread.sleep(50)) {
                    assertTrue(System.currentTimeMillis() < end);
                    ShadowLooper.idleMainLooper();
                }
            }
            // Leaves the demo before the next id is tried.
            tapToolbar(0);
        }
    }

    @Test
    public void puzzleIsPlayedStoredShownAndReplayed() throws Exception {
        klondikePuzzles();
        play(KLONDIKE);
        command(Command.START_PUZZLE);
        // Only the catalog's puzzles are listed, not the extra file numbered PUZZLES.
        assertEquals(PUZZLES, dialog().getListView().getCount());
        clickItem(0);
        // Choosing row 0 loads the layout in the background; waitFor idles until puzzle 0 is
        // started.
        waitFor(() -> game.getPuzzleNumber() == 0 && game.isStarted());
        assertEquals(NEARLY_WON, game.createSnapshotV2());
        // Puzzle number 0 is shown as #1 in the title.
        assertEquals("Klondike #1", ((PlayPage) activity.getCurrentPage()).getTitleView().getText());

        // With autoplay off, COLLECT makes the one missing move and wins the game.
        command(Command.COLLECT);
        assertTrue(game.isVictory());
        // The win is counted in puzzle 0's own statistics.
        assertEquals(1, activity.getStorage().getPuzzleStatistics(KLONDIKE, 0).getSolvedCount());
        // What a tap on the panel's solved-puzzles row runs (the host gives text no height, so
        // the row has none to tap).
        activity.getPuzzles().showSolvedPuzzles(game.getGameInfo());
        assertEquals(activity.getString(R.string.solved_puzzles) + ": 1", message());

        // The victory panel's menu shares and replays the stored solution.
        tapPanelButton(0);
        clickItem(Command.SHARE_PUZZLE);
        // Sharing starts a chooser; the SEND intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        activity.getSettings().set(IntKey.DEMO_SPEED, Demo.MIN_SPEED);
        tapPanelButton(0);
        clickItem(Command.PUZZLE_DEMO);
        Demo demo = shownDemo();
        assertEquals(activity.getString(R.string.demo) + ": Klondike #1",
                ((DemoPage) activity.getCurrentPage()).getTitleView().getText());
        // The replay is done once the demo's layout matches the won game's.
        waitFor(() -> demo.createSnapshotV2().equals(game.createSnapshotV2()));
        // Stops the demo before the test ends.
        demo.terminate();
    }

    /** A puzzle left is resumed from the list; its Game menu deals a classic game, which reopens, and there the selector marks the puzzle. */
    @Test
    public void puzzleLeftIsResumedAndMarkedInTheSelector() throws Exception {
        klondikePuzzles();
        play(KLONDIKE);
        command(Command.START_PUZZLE);
        clickItem(0);
        waitFor(() -> game.getPuzzleNumber() == 0 && game.isStarted());
        // Leaving stores the puzzle's state; play() resumes it, so the number is still 0.
        command(Command.SELECT_GAME);
        assertEquals(0, play(KLONDIKE).getPuzzleNumber());

        command(Command.GAME_MENU);
        pick(Command.START_CLASSIC);
        yes();
        // -1 is the puzzle number of a classic deal.
        waitFor(() -> game.getPuzzleNumber() == -1 && game.isStarted());
        command(Command.SELECT_GAME);
        assertEquals(-1, play(KLONDIKE).getPuzzleNumber());
        command(Command.START_PUZZLE);
        // The puzzle list checks row 0, the puzzle left earlier, even while a classic deal is
        // running.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
    }

    /** Opens a solution file as the select page's menu item does, picked in the file chooser. */
    private void openSolution(int number) throws Exception {
        File file = tmpFolder.newFile();
        // Stores a solution for Klondike under the given number: the nearly won layout followed by
        // a move string.
        new PuzzleSolution(KLONDIKE, number, NEARLY_WON + ";~1:T0:F0:0;|").store(file);
        // The command starts a file chooser for a result; the test answers it with the file's Uri,
        // as a user's pick would.
        activity.doCommand(Command.OPEN_PUZZLE_DEMO);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idles so the result is handled and the demo opens.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sharedSolutionReplays() throws Exception {
        klondikePuzzles();
        openSolution(0);
        Demo demo = shownDemo();
        assertEquals(activity.getString(R.string.demo) + ": Klondike #1",
                ((DemoPage) activity.getCurrentPage()).getTitleView().getText());
        // Waits for the first pile to hold 13 cards, the sign this test takes that the replay has
        // made its move.
        waitFor(() -> demo.getPiles()[0].getSize() == 13);
        demo.terminate();
    }

    @Test
    public void puzzleOutsideTheCatalogIsRefused() throws Exception {
        klondikePuzzles();
        // A solution numbered PUZZLES is refused as invalid content, though the server does hold a
        // layout file for that number.
        openSolution(PUZZLES);
        assertEquals(activity.getString(R.string.invalid_file_content), message());

        play(KLONDIKE);
        // Choosing the same number directly fails only after the background load, with a layout
        // error.
        game.onPuzzleNumberSelected(PUZZLES);
        waitFor(() -> message().equals(activity.getString(R.string.puzzle_layout_error)));
        // The game stays a classic deal (-1), and its title has no puzzle number.
        assertEquals(-1, game.getPuzzleNumber());
        assertEquals("Klondike", ((PlayPage) activity.getCurrentPage()).getTitleView().getText());
    }
}
