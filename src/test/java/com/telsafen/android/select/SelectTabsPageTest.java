/*
 * Tests the select page's tabs through the shared base's tapGame, which finds a game's row by id
 * in a list or tree and taps or long-taps it. GAME_ITEM_CLICK decides whether a tap opens the
 * game's menu or starts the game, and tests cover both modes. They also cover ids with no game, a
 * start from each of the four tabs, tab switching with the keyboard and search, and the
 * custom-games tree's grouping. Adding and removing a favorite through the menu is checked both on
 * the list and in the stored Favorites string.
 */
package com.telsafen.android.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.GameActivity250;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectTabsPageTest extends SelectTestBase {

    /**
     * Returns the item ids of the list's rows in adapter order; the ids are longs, so callers
     * compare them with a long game id.
     */
    private List<Long> rowIds(int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getItemId(i));
        return ids;
    }

    /**
     * Returns the raw favorites preference, ids each followed by ';', or an empty string when
     * nothing is stored.
     */
    private String storedFavorites() {
        return activity.getSettings().getPreferences().getString("Favorites", "");
    }

    /**
     * A tap opens the game's menu by default, and starts the game when so set; the random
     * row starts a built-in game.
     */
    @Test
    public void tapOpensTheMenuOrStartsTheGame() throws Exception {
        launch();
        CustomGameInfo game = createGame("Alpha");

        // With GAME_ITEM_CLICK at its default, a plain tap opens the menu page for the very same
        // game object.
        tapGame(R.id.SelectPage_AllGamesList, game.getId(), false);
        assertSame(game, ((SelectMenuPage) activity.getCurrentPage()).getGame());

        activity.pageBack();
        // Value 1 makes a plain tap start the game instead.
        activity.getSettings().set(EnumKey.GAME_ITEM_CLICK, 1);
        tapGame(R.id.SelectPage_AllGamesList, game.getId(), false);
        assertEquals(game.getId(), shownGameId());

        // backToSelectPage returns from the game page to the tabs.
        activity.backToSelectPage();
        // The favorites list carries a random row under RANDOM_GAME_ID. It starts some built-in
        // game, so only that the game is built-in is checked.
        tapGame(R.id.SelectPage_Favorites, GameListItem.RANDOM_GAME_ID, false);
        assertTrue(activity.getBuiltinGames().getGameById(shownGameId()) != null);
    }

    /**
     * An id that no game has opens nothing, by tap or long tap, and is skipped in the default and
     * in the stored favorites.
     */
    @Test
    public void anIdWithNoGameIsIgnored() throws Exception {
        launch();
        // Default favorite ids that resolve to no game are dropped, so the expected list keeps
        // only the ids that getGameById finds.
        List<Integer> defaults = new ArrayList<>();
        for (int id : GameActivity250.DefaultFavoritesIds)
            if (activity.getGameById(id) != null)
                defaults.add(id);
        assertEquals(defaults.size(), activity.getFavorites().size());
        for (GameInfo favorite : activity.getFavorites())
            assertTrue(defaults.contains(favorite.getId()));

        CustomGameInfo game = createGame("Alpha");
        // Both click modes, 0 and 1, are tried with ids that no game in this test has; neither tap
        // nor long tap may leave the tabs page.
        for (int click = 0; click < 2; click++) {
            activity.getSettings().set(EnumKey.GAME_ITEM_CLICK, click);
            selectPage().gameItemClick(CustomGameInfo.BASE_ID + 999);
            selectPage().gameItemLongClick(4242);
        }
        assertTrue(activity.getCurrentPage() instanceof SelectTabsPage);

        // Of 4242;x;id;, the unknown 4242 and the non-numeric x are skipped, which leaves only the
        // created game after relaunch.
        activity.getSettings().getPreferences().edit().putString("Favorites", "4242;x;" + game.getId() + ";").commit();
        // Relaunching makes the activity read the edited preference afresh.
        launch();
        assertEquals(1, activity.getFavorites().size());
        assertEquals(game.getId(), activity.getFavorites().get(0).getId());
    }

    /** A game picked from each tab starts. */
    @Test
    public void aGamePickedFromEachTabStarts() throws Exception {
        launch();
        activity.getSettings().set(EnumKey.GAME_ITEM_CLICK, 1);
        CustomGameInfo mine = createGame("Alpha");
        activity.getFavorites().addAndStore(mine);

        // Each pair is a list or tree and a game id it shows: the favorite added above, the first
        // game of the first built-in group, and two catalog games whose ids are BASE_ID and
        // CATALOG_GAME ORed with a served file number. tapGame expands the tree group it needs.
        int[][] picks = {
                {R.id.SelectPage_Favorites, mine.getId()},
                {R.id.SelectPage_Tree, activity.getBuiltinGames().getGroups()[0].getGames()[0].getId()},
                {R.id.SelectPage_CustomTree, CustomGameInfo.BASE_ID | CustomGameInfo.CATALOG_GAME | 103},
                {R.id.SelectPage_AllGamesList, CustomGameInfo.BASE_ID | CustomGameInfo.CATALOG_GAME | 101},
        };
        for (int[] pick : picks) {
            tapGame(pick[0], pick[1], false);
            assertEquals(pick[1], shownGameId());
            activity.backToSelectPage();
        }
    }

    /** Tabs switch the shown list, the all-games tab raises the keyboard, search filters it. */
    @Test
    public void tabsSwitchListsAndSearchNarrowsAllGames() throws Exception {
        launch();
        createGame("Quixotic");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectPage_Favorites).getVisibility());

        // Tab3 holds the all-games list in the default order. Opening it hides favorites, shows
        // the list page and raises the soft keyboard for the search field.
        activity.findViewById(R.id.SelectPage_Tab3).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SelectPage_Favorites).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectPage_ListPage).getVisibility());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        ListView all = activity.findViewById(R.id.SelectPage_AllGamesList);
        int count = activity.getBuiltinGames().getAllGames().length + 4;
        assertEquals(count, all.getAdapter().getCount());
        EditText search = activity.findViewById(R.id.SelectPage_GameSearch);
        // Search ignores case and surrounding blanks: " QUIX" matches only Quixotic, and a blank
        // query brings back every row.
        search.setText(" QUIX");
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("Quixotic", ((GameInfo) all.getAdapter().getItem(0)).getName());
        search.setText("  ");
        assertEquals(count, all.getAdapter().getCount());

        // Leaving the all-games tab hides its page and the keyboard.
        activity.findViewById(R.id.SelectPage_Tab1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SelectPage_Tree).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SelectPage_ListPage).getVisibility());
        assertFalse(shadowOf((InputMethodManager) activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    /** The player's games come first, then the catalog's grouped by type, with their authors. */
    @Test
    public void customTreeListsMyGamesThenCatalogGamesByType() throws Exception {
        launch();
        createGame("Zeta");
        createGame("Alpha");
        ExpandableListView tree = activity.findViewById(R.id.SelectPage_CustomTree);
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();

        // Each group lists its title first, then its child titles. The player's games come in name
        // order although Zeta was created first, then one group per catalog type, FreeCell before
        // Klondike.
        String[][] expected = {{"My games", "Alpha", "Zeta"}, {"FreeCell", "Delta"}, {"Klondike", "Beta", "Gamma"}};
        // A player's game hides its author line (GONE), while a catalog game with a blank author
        // shows "-" after the label.
        String[][] authors = {{null, null}, {"Author: Cy"}, {"Author: -", "Author: Bob"}};
        assertEquals(expected.length, adapter.getGroupCount());
        for (int group = 0; group < expected.length; group++) {
            assertEquals(expected[group][0], ((TextView) adapter.getGroupView(group, true, null, tree)).getText().toString());
            assertEquals(expected[group].length - 1, adapter.getChildrenCount(group));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, tree);
                assertEquals(expected[group][child + 1], ((TextView) row.findViewById(R.id.CustomGameItem_Title)).getText().toString());
                TextView author = row.findViewById(R.id.CustomGameItem_Author);
                if (authors[group][child] == null)
                    assertEquals(View.GONE, author.getVisibility());
                else
                    assertEquals(authors[group][child], author.getText().toString());
            }
        }
    }

    /** Through the game menu, a favorite added shows in its tab, a removed one goes. */
    @Test
    public void favoriteAddedShowsAndRemovedGoes() throws Exception {
        launch();
        CustomGameInfo game = createGame("Alpha");
        // Kept as a long to match the list's item ids.
        long id = game.getId();
        assertFalse(rowIds(R.id.SelectPage_Favorites).contains(id));

        tapGame(R.id.SelectPage_AllGamesList, game.getId(), true);
        activity.getCurrentPage().doCommand(Command.ADD_TO_FAVORITES, null);
        activity.pageBack();
        assertTrue(rowIds(R.id.SelectPage_Favorites).contains(id));
        // The stored string holds the id followed by ';'.
        assertTrue(storedFavorites().contains(id + ";"));

        tapGame(R.id.SelectPage_Favorites, game.getId(), true);
        // Removing asks first, and the favorite goes only after the positive answer.
        activity.getCurrentPage().doCommand(Command.REMOVE_FAVORITE, null);
        answerYes();
        activity.pageBack();
        assertFalse(rowIds(R.id.SelectPage_Favorites).contains(id));
        assertFalse(storedFavorites().contains(id + ";"));
    }
}
