/*
 * Tests the select page's title menu and the select-page options. pickFromTitleMenu opens the menu
 * dialog, checks its row texts against the expected commands and clicks one of them by its text.
 * shownTreePreviews counts visible previews in the Categories tree after running pending UI tasks.
 * One test walks the title menu's commands. Another changes the tab order and the random row in
 * the options and checks the result on the page. A third seeds a stored tab order with bad tokens
 * before launch.
 */
package com.telsafen.android.select;

import static com.telsafen.android.solitaires.Command.ABOUT;
import static com.telsafen.android.solitaires.Command.HIDE_GAME_LIST_PREVIEW;
import static com.telsafen.android.solitaires.Command.OPEN_PUZZLE_DEMO;
import static com.telsafen.android.solitaires.Command.OPTIONS;
import static com.telsafen.android.solitaires.Command.REMOVE_ADS;
import static com.telsafen.android.solitaires.Command.SHOW_GAME_LIST_PREVIEW;
import static com.telsafen.android.solitaires.Command.START_RANDOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.options.OptionsItem;
import com.telsafen.android.ui.options.OptionsItemTabOrder;
import com.telsafen.android.ui.options.OptionsMainPage;
import com.telsafen.android.ui.options.SelectPageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The select page's title menu, and the select-page options with the tab order. */
@RunWith(RobolectricTestRunner.class)
public class SelectPageOptionsTest extends SelectTestBase {

    /**
     * Reads the four tab captions in slot order, left to right, from the page's tab text views.
     */
    private List<String> tabTitles() {
        int[] ids = {R.id.SelectPage_Tab0_Text, R.id.SelectPage_Tab1_Text, R.id.SelectPage_Tab2_Text, R.id.SelectPage_Tab3_Text};
        List<String> titles = new ArrayList<>();
        for (int id : ids)
            titles.add(((TextView) activity.findViewById(id)).getText().toString());
        return titles;
    }

    /**
     * Resolves each string id through the activity, so the expected titles come from the same
     * resources as the captions.
     */
    private List<String> titles(int... stringIds) {
        List<String> titles = new ArrayList<>();
        for (int id : stringIds)
            titles.add(activity.getString(id));
        return titles;
    }

    /** Opens the menu of the title's menu button and picks the row of command. */
    private void pickFromTitleMenu(Command command, List<Command> expectedRows) {
        // Rows are compared by their shown text, read from each row's GameItem_Title view, not by
        // command. The clicked index is the first row whose text matches the command's text.
        activity.findViewById(R.id.SelectPage_Menu).performClick();
        ListAdapter menu = lastDialog().getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            rows.add(((TextView) menu.getView(i, null, lastDialog().getListView()).findViewById(R.id.GameItem_Title)).getText().toString());
        List<String> expected = new ArrayList<>();
        for (Command row : expectedRows)
            expected.add(activity.getString(row.getTextId()));
        assertEquals(expected, rows);
        shadowOf(lastDialog()).clickOnItem(expected.indexOf(activity.getString(command.getTextId())));
        ShadowLooper.idleMainLooper();
    }

    /** Rows of the Categories tab's open groups that show a game preview. */
    private int shownTreePreviews() {
        // Runs posted UI tasks first, delayed ones too, so that the previews' visibility reflects
        // the latest flag before they are counted.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        ExpandableListView tree = activity.findViewById(R.id.SelectPage_Tree);
        int shown = 0;
        for (int i = 0; i < tree.getChildCount(); i++)
            if (tree.getChildAt(i).getTag() instanceof GameListItem) {
                ViewGroup row = (ViewGroup) tree.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++)
                    if (row.getChildAt(j) instanceof GamePreviewView && row.getChildAt(j).getVisibility() == View.VISIBLE)
                        shown++;
            }
        return shown;
    }

    private void clickRow(ListView list, int position) {
        // The position is passed as the item id as well, and the main looper is run so that the
        // page or dialog the click opens is current.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void titleMenuStartsARandomGameAndOpensTheOptions() throws Exception {
        launch();
        List<Command> rows = new ArrayList<>(Arrays.asList(START_RANDOM, OPEN_PUZZLE_DEMO, HIDE_GAME_LIST_PREVIEW, OPTIONS, ABOUT));
        // REMOVE_ADS is added as the last expected row only when billing is available, mirroring
        // the menu.
        if (activity.isBillingAvailable())
            rows.add(REMOVE_ADS);

        pickFromTitleMenu(START_RANDOM, rows);
        assertTrue(activity.getBuiltinGames().getGameById(shownGameId()) != null);
        activity.pageBack();

        pickFromTitleMenu(OPEN_PUZZLE_DEMO, rows);
        // The puzzle demo is started as an activity for a result; only its request code, 1004, is
        // checked.
        assertEquals(1004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Switches to the Categories tab and opens its first group so that game rows, and their
        // previews, exist to be counted.
        activity.findViewById(R.id.SelectPage_Tab1).performClick();
        ((ExpandableListView) activity.findViewById(R.id.SelectPage_Tree)).expandGroup(0);
        assertTrue(shownTreePreviews() > 0);
        pickFromTitleMenu(HIDE_GAME_LIST_PREVIEW, rows);
        // Hiding stores the flag as false and hides every preview in the open group without the
        // tab being reopened.
        assertFalse(activity.getSettings().get(Flag.SHOW_GAME_LIST_PREVIEW));
        assertEquals(0, shownTreePreviews());

        // The third row's command toggles with the flag, so the expected rows are swapped to match
        // before each pick.
        rows.set(2, SHOW_GAME_LIST_PREVIEW);
        pickFromTitleMenu(SHOW_GAME_LIST_PREVIEW, rows);
        assertTrue(shownTreePreviews() > 0);
        rows.set(2, HIDE_GAME_LIST_PREVIEW);
        pickFromTitleMenu(OPTIONS, rows);
        assertTrue(activity.getCurrentPage() instanceof OptionsMainPage);
    }

    /** The tab order (and the hidden random row) set in the options shows on the page. */
    @Test
    public void tabOrderSetInTheOptionsShowsOnThePage() throws Exception {
        launch();
        activity.showOptionsPage();
        ListView pages = (ListView) activity.getCurrentPage().findViewById(R.id.ListPage_List);
        // Opens the select-page options from the main options list, finding the item by its type
        // rather than by its position.
        for (int i = 0; i < pages.getAdapter().getCount(); i++)
            if (pages.getAdapter().getItem(i) instanceof SelectPageOptions)
                clickRow(pages, i);
        ListView options = (ListView) activity.getCurrentPage().findViewById(R.id.ListPage_List);
        // The tab-order item is the last row of the select-page options.
        int lastSlot = options.getAdapter().getCount() - 1;
        assertTrue(options.getAdapter().getItem(lastSlot) instanceof OptionsItemTabOrder);

        // Clicks the row whose preference key is HIDE_RANDOM_SOLITAIRE, which toggles it.
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            if (((OptionsItem) options.getAdapter().getItem(i)).getKey().equals(Flag.HIDE_RANDOM_SOLITAIRE.getKey()))
                clickRow(options, i);

        // The all-games tab, last by default, is moved to the first place.
        clickRow(options, lastSlot);
        // Picks row 0, the first place, in the dialog that the tab-order row opens.
        shadowOf(lastDialog()).clickOnItem(0);
        // The two backs leave the select-page options and then the main options, which returns to
        // the select page.
        activity.pageBack();
        activity.pageBack();

        // Expected: the all-games tab first, then the other tabs in their default order, which is
        // favorites, categories, custom.
        assertEquals(titles(R.string.game_list_tab, R.string.favorites_tab, R.string.game_tree_tab, R.string.custom_list_tab), tabTitles());
        // Tab0 now opens the all-games list page.
        activity.findViewById(R.id.SelectPage_Tab0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectPage_ListPage).getVisibility());
        // With the random row hidden, the favorites list has exactly one row per favorite and no
        // extra row.
        ListAdapter favorites = ((ListView) activity.findViewById(R.id.SelectPage_Favorites)).getAdapter();
        assertEquals(activity.getFavorites().size(), favorites.getCount());
    }

    /** Unknown, non-numeric and repeated tokens of the stored order are skipped. */
    @Test
    public void unknownTokensInTheStoredTabOrderAreSkipped() throws Exception {
        // Written before launch so the page reads it when it is built; commit writes it
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TABS_ORDER", "2;9;x;2;0;").commit();
        launch();
        // Of 2;9;x;2;0, only the first 2 and the 0 count: 9 is unknown, x is not a number and the
        // second 2 repeats. They put the custom and favorites tabs first, and the tabs not named
        // follow in their default order.
        assertEquals(titles(R.string.custom_list_tab, R.string.favorites_tab, R.string.game_tree_tab, R.string.game_list_tab), tabTitles());
        // The tab in the first slot, custom games, is the one shown at launch.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectPage_CustomTreePage).getVisibility());
    }
}
