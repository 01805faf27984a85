package com.telsafen.android.ui.options;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.telsafen.android.TestThreads;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.GameActivityPage;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the options tests: the activity, a custom game on the play page, the options
 * list, and clicks on rows, dialogs and the title's back button as a user makes them.
 */
abstract class OptionsTestBase {
    LaunchActivity activity;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Deals and moves finish at once, and the cards page is not offered on its own.
        activity.getSettings().set(Flag.DEAL_ANIMATION, false);
        activity.getSettings().set(Flag.ANIMATION, false);
        activity.getSettings().set(Flag.CARDS_SETTINGS_SHOWN, true);
    }

    @After
    public void joinCatalogLoader() throws InterruptedException {
        TestThreads.join("Online catalog loading");
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Starts a new custom Klondike game, so a play page lies under the options. */
    GamePlay startGame() {
        CustomGameInfo info = new CustomGameInfo(activity, CustomGameType.KLONDIKE_TYPE);
        assertTrue(info.getGame().save());
        activity.startGame(info, true, false);
        idle();
        return (GamePlay) ((GamePage) activity.getCurrentPage()).getGame();
    }

    /** Opens the options list (unless it is showing) and clicks the row of the page type. */
    <T extends GameActivityPage> T open(Class<T> type) {
        if (!(activity.getCurrentPage() instanceof OptionsMainPage)) {
            activity.showOptionsPage();
            idle();
        }
        AdapterView<?> list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        for (int i = 0; i < list.getCount(); i++)
            if (type.isInstance(list.getItemAtPosition(i)))
                click(list, i);
        return type.cast(activity.getCurrentPage());
    }

    /** Clicks the options row of the setting key in the page's list. */
    void clickRow(int listId, String key) {
        AdapterView<?> list = activity.getCurrentPage().getPageView().findViewById(listId);
        for (int i = 0; i < list.getCount(); i++)
            if (((OptionsItem) list.getItemAtPosition(i)).getKey().equals(key)) {
                click(list, i);
                return;
            }
        throw new AssertionError("no visible row " + key);
    }

    void clickRow(String key) {
        clickRow(R.id.ListPage_List, key);
    }

    static void click(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** Closes the latest dialog as a tap outside it does. */
    static void dismiss() {
        dialog().dismiss();
        idle();
    }

    static void clickView(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** The back button of the current page's title. */
    void back() {
        clickView(activity.getCurrentPage().getPageView().findViewById(R.id.PageTitle_Back));
    }
}
