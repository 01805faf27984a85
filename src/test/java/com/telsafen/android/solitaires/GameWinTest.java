package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.telsafen.android.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A built-in game of each engine type is dealt from the select page, a move
 * Made by touch is undone and redone, and the last move by touch wins it (one win counted).
 */
@RunWith(RobolectricTestRunner.class)
public class GameWinTest {
    /** Deals the game from the select page (the whole pack laid out), then lays out the position. */
    private GamePlay dealAndLayOut(LaunchActivity activity, int gameId, String position) throws InterruptedException {
        GamePlay game = open(activity, gameId);
        assertTrue(game.isStarted());
        assertEquals(52, game.createSnapshotV2().replaceAll("[A-Z$]\\d*:|[-,]", "").length());
        layOut(game, position);
        return game;
    }

    private static void undoAndRedo(GamePlay game, String before, String after) {
        assertEquals(after, game.createSnapshotV2());
        command(game, Command.UNDO);
        assertEquals(before, game.createSnapshotV2());
        command(game, Command.REDO);
        assertEquals(after, game.createSnapshotV2());
    }

    private static void assertWonOnce(LaunchActivity activity, GamePlay game, int gameId) {
        assertTrue(game.isVictory());
        assertEquals(1, activity.getStorage().getStatistics(gameId).getWins());
    }

    // Type 0 (Scorpion): cards are dragged onto the pile that takes them.
    @Test
    public void winsAType0GameByDragging() throws Exception {
        LaunchActivity activity = launch().get();
        String start = "S0:MLKJIHGFEDCBA,S1:ZYXWVUTSRQPON,S2:mlkjihgfedc,S3:b,S4:zyxwvutsrqpon,S5:a";
        GamePlay game = dealAndLayOut(activity, SCORPION, start);

        drag(game, pile(game, "S3"), pile(game, "S2"));
        undoAndRedo(game, start, "S0:MLKJIHGFEDCBA,S1:ZYXWVUTSRQPON,S2:mlkjihgfedcb,S4:zyxwvutsrqpon,S5:a");
        assertFalse(game.isVictory());

        drag(game, pile(game, "S5"), pile(game, "S2"));
        assertWonOnce(activity, game, SCORPION);
    }

    // Type 1 (Pyramid): two uncovered cards that make 13 are tapped, then the king alone.
    @Test
    public void winsAType1GameByTappingCards() throws Exception {
        LaunchActivity activity = launch().get();
        String start = "T0:M,A0:F,A1:G,$:" + deckWithout("MFG");
        GamePlay game = dealAndLayOut(activity, PYRAMID, start);

        Rect apex = pile(game, "T0").getCardBounds();
        tap(game, apex.centerX(), apex.top + 2);  // the king is covered: nothing happens
        tap(game, pile(game, "A0"));
        assertEquals(start, game.createSnapshotV2());
        tap(game, pile(game, "A1"));
        undoAndRedo(game, start, "T0:M,$:" + deckWithout("MFG") + "FG");

        tap(game, pile(game, "T0"));
        assertWonOnce(activity, game, PYRAMID);
    }

    // Type 2 (Golf): a tapped card goes to the foundation when it is one rank off its top card.
    @Test
    public void winsAType2GameByTappingCards() throws Exception {
        LaunchActivity activity = launch().get();
        String start = "F0:" + deckWithout("EFG") + "E,T0:F,T1:G";
        GamePlay game = dealAndLayOut(activity, GOLF, start);

        tap(game, pile(game, "T1"));  // a seven on a five: nothing happens
        tap(game, pile(game, "T0"));
        undoAndRedo(game, start, "F0:" + deckWithout("EFG") + "EF,T1:G");

        tap(game, pile(game, "T1"));
        assertWonOnce(activity, game, GOLF);
    }
}
