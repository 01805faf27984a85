/*
 * Checks the quick undo/redo panel, bookmarks, hint mode and multi-finger swipes. The panel and
 * bookmark tests use Klondike, where each stock tap is one move; the hint and swipe tests use
 * FreeCell. swipeDown builds multi-pointer MotionEvents by hand, and send dispatches each one to
 * the view and recycles it.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.QuickUndoRedoPanel;
import com.telsafen.android.ui.popup.BookmarkSelectPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The quick undo/redo panel, bookmarks, hints and swipe gestures. */
@RunWith(RobolectricTestRunner.class)
public class PlayMovesTest extends PlayTestBase {

    /** Taps Klondike's stock, which deals a card to the waste as one move. */
    private void tapStock(int times) {
        // The bounds are read once; every tap lands on their center.
        Rect stock = game.getPack().getBounds();
        for (int i = 0; i < times; i++)
            tap(game.getGameView(), stock.centerX(), stock.centerY());
    }

    /** Fingers going down one by one, moving 200 px down together, and the last one lifting. */
    private static void swipeDown(View view, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers are 60 px apart from x 40: 40, 100 and 160 for three, all at y 100.
            coords[i].x = 40 + 60 * i;
            coords[i].y = 100;
        }
        // For pointer-down and pointer-up actions, the pointer index goes in the bits above this
        // shift.
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger sends ACTION_DOWN; each later one sends ACTION_POINTER_DOWN with index
        // count - 1, and each event carries only the fingers down so far, e.g. count 3 and index 2
        // for the third of three.
        for (int count = 1; count <= fingers; count++)
            send(view, count == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (count - 1) << shift,
                    count, properties, coords);
        for (MotionEvent.PointerCoords c : coords)
            c.y = 300;
        // One move event carries all fingers 200 px lower.
        send(view, MotionEvent.ACTION_MOVE, fingers, properties, coords);
        // Only the last finger lifts; no final ACTION_UP is sent.
        send(view, MotionEvent.ACTION_POINTER_UP | (fingers - 1) << shift, fingers, properties, coords);
        ShadowLooper.idleMainLooper();
    }

    private static void send(View view, int action, int count, MotionEvent.PointerProperties[] properties,
                             MotionEvent.PointerCoords[] coords) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same; pressure and size are 1, the other fields 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once the view has handled it.
        event.recycle();
    }

    @Test
    public void quickPanelStepsSlidesToTheStartAndCloses() {
        play(KLONDIKE);
        tapStock(3);
        MoveMemory moves = game.getMoves();
        int played = moves.getMoveNumber();

        command(Command.QUICK_UNDO_REDO);
        QuickUndoRedoPanel panel = activity.findViewById(R.id.QuickMovesPage);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Insets of 2 px keep the taps just inside the panel's edges.
        int bottom = panel.getHeight() - 2, right = panel.getWidth() - 2;

        // Bottom left steps back one move, and bottom right steps forward again.
        tap(panel, 2, bottom);
        assertEquals(played - 1, moves.getMoveNumber());
        tap(panel, right, bottom);
        assertEquals(played, moves.getMoveNumber());
        // Dragging along the bottom from the middle to x 0 slides back to move 0, leaving every
        // played move to quick redo.
        touch(panel, bottom, panel.getWidth() / 2f, 0);
        assertEquals(0, moves.getMoveNumber());
        assertEquals(played, moves.getQuickRedoCount());

        // Top right closes the panel.
        tap(panel, right, 2);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void bookmarkIsSetOnceAndTakesTheGameBack() {
        play(KLONDIKE);
        command(Command.BACK_BOOKMARK);
        assertEquals(activity.getString(R.string.no_bookmarks), ShadowToast.getTextOfLatestToast());

        String marked = game.createSnapshotV2();
        command(Command.SET_BOOKMARK);
        assertEquals(activity.getString(R.string.bookmark_was_set), ShadowToast.getTextOfLatestToast());
        // A second bookmark in a row is ignored.
        command(Command.SET_BOOKMARK);
        // The second SET_BOOKMARK added nothing.
        assertEquals(1, game.getMoves().getBookmarks().length);

        // Two deals move the game away from the marked layout.
        tapStock(2);
        command(Command.BACK_BOOKMARK);
        BookmarkSelectPopup popup = (BookmarkSelectPopup) activity.getPopupLayer().getContent();
        // Touching the popup's middle picks the one bookmark and restores its layout.
        popup.touchDown(popup.getWidth() / 2, popup.getHeight() / 2);
        popup.touchUp(popup.getWidth() / 2, popup.getHeight() / 2);
        ShadowLooper.idleMainLooper();
        assertEquals(marked, game.createSnapshotV2());
    }

    @Test
    public void hintModeShowsMovesAndMakesTheFirst() {
        play(FREECELL);
        int played = game.getMoves().getMoveNumber();
        // The toolbar's hint button; in hint mode the buttons are back, move, previous, next.
        tapToolbar(4);
        assertTrue(game.isAvailableMovesMode());
        // Button 1 in hint mode makes the move and leaves hint mode, so the move number grows.
        tapToolbar(1);
        assertFalse(game.isAvailableMovesMode());
        assertTrue(game.getMoves().getMoveNumber() > played);
    }

    @Test
    public void swipesRunTheirCommands() {
        play(FREECELL);
        // Two fingers down: hints; three fingers down: a bookmark (the default gestures).
        swipeDown(game.getGameView(), 2);
        // The two-finger swipe turned hint mode on.
        assertTrue(game.isAvailableMovesMode());
        swipeDown(game.getGameView(), 3);
        // The three-finger swipe set one bookmark.
        assertEquals(1, game.getMoves().getBookmarks().length);
    }
}
