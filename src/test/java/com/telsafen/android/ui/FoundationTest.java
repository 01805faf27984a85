/*
 * Tests three parts of the UI foundation. The locale follows the language setting across activity
 * recreation. A question with a "don't ask" checkbox stops asking once its flag is set. A toolbar
 * menu popup runs only enabled items and closes after running one. `tap` sends a down and an up
 * event at one point to simulate a touch.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.popup.PopupLayer;
import com.telsafen.android.ui.popup.ToolbarMenuPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @After
    public void tearDown() throws InterruptedException {
        FoundationTestSupport.joinLoaders();
    }

    private static void assertLocale(Locale expected, BaseActivity activity) {
        // The JVM default locale and the resources' first locale must both follow the setting.
        assertEquals(expected, Locale.getDefault());
        assertEquals(expected, activity.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void theLocaleFollowsTheLanguageSetting() {
        ActivityController<LaunchActivity> controller = FoundationTestSupport.launch();
        assertLocale(Locale.FRANCE, controller.get());

        controller.get().getSettings().set(TextKey.LANGUAGE, "de");
        controller.recreate();
        assertLocale(Locale.GERMAN, controller.get());

        // "pt_BR" is split into language "pt" and country "BR".
        controller.get().getSettings().set(TextKey.LANGUAGE, "pt_BR");
        controller.recreate();
        assertLocale(new Locale("pt", "BR"), controller.get());

        // Clearing the setting returns to the device locale.
        controller.get().getSettings().set(TextKey.LANGUAGE, null);
        controller.recreate();
        assertLocale(Locale.FRANCE, controller.get());
    }

    @Test
    public void aDontAskQuestionSkipsItselfOnceItsFlagIsSet() {
        LaunchActivity activity = FoundationTestSupport.launch().get();
        // A one-element array lets the lambdas count how often the task runs.
        int[] yes = {0};

        Dialog.showQuestion(activity, R.string.restart_question, Flag.DONT_ASK_RESTART, () -> yes[0]++);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) question.findViewById(R.id.Question_CheckBox)).performClick();
        // Ticking the checkbox and answering No leaves the task unrun but still sets the flag.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, yes[0]);
        assertTrue(activity.getSettings().get(Flag.DONT_ASK_RESTART));

        // Clears the recorded dialogs, so a null below proves no new dialog was shown.
        ShadowAlertDialog.reset();
        Dialog.showQuestion(activity, R.string.restart_question, Flag.DONT_ASK_RESTART, () -> yes[0]++);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the flag set, the question is skipped and the task runs at once, as if Yes had been
        // chosen.
        assertEquals(1, yes[0]);

        // With the checkbox hidden by the setting, a plain question is asked and Yes runs the task.
        activity.getSettings().set(Flag.HIDE_DONT_ASK_CHECKBOX, true);
        Dialog.showQuestion(activity, R.string.redeal_question, Flag.DONT_ASK_REDEAL, () -> yes[0]++);
        question = ShadowAlertDialog.getLatestAlertDialog();
        // The hidden-checkbox setting removes the checkbox from the dialog's layout.
        assertNull(question.findViewById(R.id.Question_CheckBox));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, yes[0]);
    }

    private static void tap(PopupLayer layer, int x, int y) {
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
        layer.dispatchTouchEvent(down);
        layer.dispatchTouchEvent(up);
        // The events are returned to the pool once both have been dispatched.
        down.recycle();
        up.recycle();
    }

    @Test
    public void aMenuPopupRunsOnlyAnEnabledItem() {
        LaunchActivity activity = FoundationTestSupport.launch().get();
        List<Command> done = new ArrayList<>();
        ToolbarMenuPopup menu = new ToolbarMenuPopup(activity, 0, (command, data) -> done.add(command),
                activity.getGestures());
        // The false argument adds UNDO as a disabled item; REDO is enabled.
        menu.addItem(Command.UNDO, false);
        menu.addItem(Command.REDO);
        menu.show();
        ShadowLooper.idleMainLooper();

        // The menu is centred on the layer: its first row lies above the middle, the second below.
        PopupLayer layer = activity.getPopupLayer();
        int x = layer.getWidth() / 2;
        // With two equal rows centred, the first row's middle lies a quarter of the menu height
        // above the layer's middle. For a layer 1000 high and a menu 200 high, the tap lands at
        // 450, inside the first row's span of 400–500.
        tap(layer, x, layer.getHeight() / 2 - menu.getHeight() / 4);
        assertTrue(done.isEmpty());
        // A disabled item runs nothing and leaves the menu showing.
        assertSame(menu, layer.getContent());

        tap(layer, x, layer.getHeight() / 2 + menu.getHeight() / 4);
        assertEquals(List.of(Command.REDO), done);
        // Running an enabled item also removes the menu from the layer.
        assertNull(layer.getContent());
    }
}
