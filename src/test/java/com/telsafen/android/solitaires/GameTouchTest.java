package com.telsafen.android.solitaires;

import static com.telsafen.android.solitaires.GameTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.popup.MoveSelectPopup;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.ShowPilePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Cards moved by touch on the game view, move variants, a pile shown whole, autoplay. */
@RunWith(RobolectricTestRunner.class)
public class GameTouchTest {
    /**
     * Freecell with the free cells and the last tableau pile empty; pile 0 ends in a black queen
     * and a red jack, no ace lies on top.
     */
    private static String freecell() {
        String rest = deckWithout("Lk");
        StringBuilder position = new StringBuilder("T0:").append(rest, 0, 8).append("Lk");
        for (int pile = 1; pile <= 6; pile++)
            position.append(",T").append(pile).append(':').append(rest, 1 + pile * 7, 8 + pile * 7);
        return position.toString();
    }

    // A group is dragged onto a pile that takes it (the card below opens), a tap on the
    // stock turns a card, and a tap sends that card to the pile that takes it.
    @Test
    public void movesCardsByDragAndByTap() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        layOut(game, "T0:-BYk,T1:z,P:" + deckWithout("BYkzW") + "W");

        drag(game, pile(game, "T0"), pile(game, "T1"));
        assertEquals("T0:B,T1:zYk,P:" + deckWithout("BYkzW") + "W", game.createSnapshotV2());

        tapStock(game);
        assertEquals("T0:B,T1:zYk,S0:W,P:" + deckWithout("BYkzW"), game.createSnapshotV2());
        tap(game, pile(game, "S0"));
        assertEquals("T0:B,T1:zYkW,P:" + deckWithout("BYkzW"), game.createSnapshotV2());
    }

    // Rule: a pile whose condition refuses the cards leaves them where they were: an empty
    // Klondike pile takes only a king, a card only the next lower card of the other colour.
    @Test
    public void refusesAMoveThePileDoesNotTake() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        String position = "T0:-BYk,T1:z,T3:y,P:" + deckWithout("BYkzy");
        layOut(game, position);
        String moves = game.getMoves().getSnapshotV2();

        drag(game, pile(game, "T0"), pile(game, "T2"));
        drag(game, pile(game, "T0"), pile(game, "T3"));
        assertEquals(position, game.createSnapshotV2());
        assertEquals(moves, game.getMoves().getSnapshotV2());
    }

    // Dropping two cards on an empty pile offers the top card alone or both (through a
    // free cell); the second choice moves both.
    @Test
    public void choosesBetweenTheWaysToMakeAMove() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, FREECELL);
        layOut(game, freecell());

        drag(game, pile(game, "T0"), pile(game, "T7"));
        PopupContent popup = activity.getPopupLayer().getContent();
        assertTrue(popup instanceof MoveSelectPopup);
        assertEquals(freecell(), game.createSnapshotV2());

        // The variants lie side by side in one row; the second one is chosen.
        popup.touchDown(popup.getWidth() * 3 / 4, 1);
        popup.touchUp(popup.getWidth() * 3 / 4, 1);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getPopupLayer().getContent());
        assertEquals(freecell().replace("Lk,", ",") + ",T7:Lk", game.createSnapshotV2());
    }

    // Holding a finger on the waste shows all of its cards, spread out, and moves none.
    @Test
    public void showsAWholePileOnALongPress() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        String position = "T0:M,S0:BCDEF,P:" + deckWithout("MBCDEF");
        layOut(game, position);

        int[] at = topOf(game, pile(game, "S0"));
        touch(game, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        touch(game, MotionEvent.ACTION_UP, at[0], at[1]);

        PopupContent popup = activity.getPopupLayer().getContent();
        assertTrue(popup instanceof ShowPilePopup);
        CardData cards = game.getCardData();
        assertEquals(cards.getWidth() + 4 * cards.getXOffset(), popup.getWidth());
        assertEquals(position, game.createSnapshotV2());
    }

    // After a move the freed ace goes to a foundation by itself, but a three on a two
    // while other foundations are empty waits; collecting takes it.
    @Test
    public void autoplaysSafeCardsAndCollectsTheRest() throws Exception {
        LaunchActivity activity = launch().get();
        GamePlay game = open(activity, KLONDIKE);
        layOut(game, "F0:AB,T0:aY,T1:m,T2:C,P:" + deckWithout("ABaYmC"));

        tap(game, pile(game, "T0"));
        assertEquals("F0:AB,F1:a,T1:mY,T2:C,P:" + deckWithout("ABaYmC"), game.createSnapshotV2());

        command(game, Command.COLLECT);
        assertEquals("F0:ABC,F1:a,T1:mY,P:" + deckWithout("ABaYmC"), game.createSnapshotV2());
    }
}
