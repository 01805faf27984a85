/*
 * Tests for the sound, gestures and language option pages. Each test opens a page through the
 * inherited open helper, works its rows and dialogs with the inherited click, pick and back
 * helpers, and then checks what the activity's settings or gesture map hold. The gesture tests
 * also read the stored values back, either through loadGestures or through a newly built
 * LaunchActivity, so a value kept only in memory would not pass.
 */
package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.SwipeGesture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sound, gestures and language pages. */
@RunWith(RobolectricTestRunner.class)
public class SoundGesturesLanguageTest extends OptionsTestBase {

    /** The victory sound choice and the volume bar. */
    @Test
    public void soundPageSetsVictorySoundAndVolume() {
        // The test button's enabled state is kept to check that it follows the victory sound flag:
        // choice 1 sets the flag and enables the button, and choice 0 clears the flag and disables
        // it.
        SoundPage page = open(SoundPage.class);
        View play = page.findViewById(R.id.OptionsSound_TestVictory);
        clickView(page.findViewById(R.id.OptionsSound_VictoryLayout));
        pick(1);
        assertTrue(activity.getSettings().get(Flag.VICTORY_SOUND));
        assertTrue(play.isEnabled());
        clickView(page.findViewById(R.id.OptionsSound_VictoryLayout));
        pick(0);
        assertFalse(activity.getSettings().get(Flag.VICTORY_SOUND));
        assertFalse(play.isEnabled());

        // The volume bar is found as the first child of the test-level button's parent, so this
        // lookup depends on that order in the layout.
        View level = ((ViewGroup) page.findViewById(R.id.OptionsSound_TestLevel).getParent()).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A single down touch one pixel inside the right edge must already store the top level,
        // 10, with no move or up event sent after it.
        level.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, level.getWidth() - 1, 1, 0));
        assertEquals(10, (int) activity.getSettings().get(IntKey.SOUND_LEVEL));
    }

    /** A command picked for a gesture is stored and read back. */
    @Test
    public void gestureCommandIsStoredAndReadBack() {
        open(GesturesPage.class);
        AdapterView<?> list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        // The row position is the gesture's ordinal, so this relies on the list showing the
        // gestures in the order of the SwipeGesture enum.
        click(list, SwipeGesture.LEFT_TO_RIGHT2.ordinal());
        pick(1);
        assertEquals(Command.UNDO, activity.getGestures().get(SwipeGesture.LEFT_TO_RIGHT2));

        // Emptying the in-memory map before loadGestures proves that the picked UNDO was written
        // to storage, not only put in the map.
        activity.getGestures().clear();
        assertTrue(activity.getSettings().loadGestures(activity));
        assertEquals(Command.UNDO, activity.getGestures().get(SwipeGesture.LEFT_TO_RIGHT2));
    }

    /** Gestures all set to none stay none after a restart: the defaults are for a player who never chose. */
    @Test
    public void gesturesSetToNoneStayNoneAfterRestart() {
        open(GesturesPage.class);
        AdapterView<?> list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        // Choice 0 (none) is picked for every row. A LaunchActivity built afterwards must start
        // with an empty gesture map, so the stored "none" choices are not replaced by default
        // gestures.
        for (int i = 0; i < list.getCount(); i++) {
            click(list, i);
            pick(0);
        }
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).setup().get().getGestures().isEmpty());
    }

    /** A picked language is stored, and leaving the page asks to restart. */
    @Test
    public void languageChangeAsksToRestart() {
        open(LanguagePage.class);
        AdapterView<?> list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        // The German row is found by its value rather than its position, so the order of the list
        // doesn't matter. If no row equals "de", nothing is clicked and the next assertion fails.
        for (int i = 0; i < list.getCount(); i++)
            if ("de".equals(list.getItemAtPosition(i)))
                click(list, i);
        assertEquals("de", activity.getSettings().get(TextKey.LANGUAGE));
        back();
        // Leaving the page after a change must show the change_language message.
        assertEquals(activity.getString(R.string.change_language), shadowOf(dialog()).getMessage());
        clickView(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming must recreate the activity: it is destroyed while changing configurations,
        // not simply finished.
        assertTrue(activity.isDestroyed() && activity.isChangingConfigurations());
    }
}
