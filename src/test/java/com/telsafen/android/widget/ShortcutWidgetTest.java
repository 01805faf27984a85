/*
 * Tests for the home-screen shortcut widget: it shows the name of a stored game, and a tap on it
 * starts that game. The widget's game is set in one of two ways: by writing the widget preferences
 * directly and calling the provider's onUpdate, or by picking the game in ShortcutWidgetConfigure.
 * Both tests end in assertLabelAndTapStart. That helper reads the label, clicks the layout, takes
 * the started intent and builds a LaunchActivity from it to check the game page's id.
 */
package com.telsafen.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.TestThreads;
import com.telsafen.android.ads.PlayFixture;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.ShortcutWidget;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetTest {
    @After
    public void joinLoaders() throws Exception {
        // The background threads named here are joined after every test, so work that the launch
        // started cannot run on into the next test.
        TestThreads.join("Online catalog loading");
        TestThreads.join("Ads init");
    }

    @Test
    public void showsItsStoredGameNameAndATapStartsThatGame() throws Exception {
        // A custom game is created through a launched activity. Its name and id are what the
        // widget must show and start.
        CustomGameInfo game = PlayFixture.newGame(PlayFixture.launch());
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(ShortcutWidget.class, R.layout.shortcut);
        // Each key is the shared prefix followed by the widget id, so every widget has its own
        // entry. commit writes synchronously, so onUpdate sees the values.
        app.getSharedPreferences(BaseActivity.WIDGET_PREF, Context.MODE_PRIVATE).edit()
                .putString(BaseActivity.WIDGET_GAME_NAME + id, game.getName())
                .putInt(BaseActivity.WIDGET_GAME_ID + id, game.getId()).commit();
        // onUpdate is called by hand for this one id, so the provider builds the widget's views
        // from the preferences just written.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[]{id});

        assertLabelAndTapStart(widgets, id, game);
    }

    @Test
    public void aGameChosenInTheConfigureActivityLabelsTheWidgetAndATapStartsIt() throws Exception {
        CustomGameInfo game = PlayFixture.newGame(PlayFixture.launch());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(ShortcutWidget.class, R.layout.shortcut);
        ShortcutWidgetConfigure configure = Robolectric.buildActivity(ShortcutWidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();

        ListView list = configure.findViewById(R.id.ListPage_List);
        // The row is found by the game's name, because the list's order is not fixed by the test.
        int position = 0;
        while (!game.getName().equals(list.getItemAtPosition(position)))
            position++;
        shadowOf(list).performItemClick(position);
        // Idling runs the work that the item click posted before the result is read.
        ShadowLooper.idleMainLooper();

        // The configure activity must answer RESULT_OK and return the same widget id, or the
        // widget is not placed.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertLabelAndTapStart(widgets, id, game);
    }

    /** The widget shows the game's name, and its tap starts that game in the launch activity. */
    private static void assertLabelAndTapStart(ShadowAppWidgetManager widgets, int id, CustomGameInfo game) {
        View widget = widgets.getViewFor(id);
        assertEquals(game.getName(), ((TextView) widget.findViewById(R.id.ShortcutLabel)).getText().toString());
        // The click sends the layout's pending intent. Robolectric records the activity it starts
        // as the next started activity.
        widget.findViewById(R.id.ShortcutLayout).performClick();

        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.AUTO_START, tap.getAction());
        assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The tap intent is replayed into a new LaunchActivity. AUTO_START together with the
        // widget id must open the game page for the stored game id.
        LaunchActivity started = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        assertEquals(game.getId(), ((GamePage) started.getCurrentPage()).getGameID());
    }
}
