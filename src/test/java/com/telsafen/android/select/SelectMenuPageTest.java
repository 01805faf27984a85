/*
 * Drives the per-game menu through the shared base. openMenu long-taps a game's row in the
 * all-games list, and rows reads the menu's commands from its list adapter. pick finds a command's
 * row, clicks it and runs the main looper so that the page it opens is current. The tests check
 * which rows each kind of game gets and that each row opens the page, chooser or dialog it names.
 * They also check that deleting a game clears its file, its id lookup, its favorite and its
 * all-games row.
 */
package com.telsafen.android.select;

import static com.telsafen.android.solitaires.Command.ADD_TO_FAVORITES;
import static com.telsafen.android.solitaires.Command.DELETE_GAME;
import static com.telsafen.android.solitaires.Command.EDIT_GAME;
import static com.telsafen.android.solitaires.Command.PUBLISH_GAME;
import static com.telsafen.android.solitaires.Command.RESUME_GAME;
import static com.telsafen.android.solitaires.Command.RULES;
import static com.telsafen.android.solitaires.Command.SHARE_GAME;
import static com.telsafen.android.solitaires.Command.START;
import static com.telsafen.android.solitaires.Command.START_NEW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telsafen.android.custom.CustomGameEditor;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitairelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-game menu opened by a long tap on a game row. */
@RunWith(RobolectricTestRunner.class)
public class SelectMenuPageTest extends SelectTestBase {

    /**
     * Returns the menu page that the long tap leaves current; the cast fails if the tap opened
     * anything else.
     */
    private SelectMenuPage openMenu(int gameId) {
        tapGame(R.id.SelectPage_AllGamesList, gameId, true);
        return (SelectMenuPage) activity.getCurrentPage();
    }

    /**
     * Reads the commands in adapter order, so tests compare whole row lists, order included.
     */
    private List<Command> rows() {
        ListAdapter adapter = ((ListView) activity.getCurrentPage().findViewById(R.id.ListPage_List)).getAdapter();
        List<Command> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add((Command) adapter.getItem(i));
        return rows;
    }

    /**
     * indexOf gives -1 when the command is not shown. The row view is built fresh from the adapter
     * rather than taken from the screen, and the command's own id is passed as the item id.
     */
    private void pick(Command command) {
        ListView list = (ListView) activity.getCurrentPage().findViewById(R.id.ListPage_List);
        int position = rows().indexOf(command);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, command.getId());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rowsFollowTheGameAndOpenWhatTheyName() throws Exception {
        launch();
        CustomGameInfo mine = createGame("Alpha");
        int catalogGame = CustomGameInfo.BASE_ID | CustomGameInfo.CATALOG_GAME | 101;

        openMenu(catalogGame);
        // A catalog game gets only the three common rows; the edit, delete, share and publish rows
        // appear only for the player's own game below.
        assertEquals(Arrays.asList(START, RULES, ADD_TO_FAVORITES), rows());
        activity.pageBack();

        openMenu(mine.getId());
        assertEquals(Arrays.asList(START, RULES, ADD_TO_FAVORITES, EDIT_GAME, DELETE_GAME, SHARE_GAME, PUBLISH_GAME), rows());
        // Each pick opens its page on top of the menu, and pageBack returns to the menu for the
        // next pick.
        pick(RULES);
        assertEquals("RulesPage", activity.getCurrentPage().getClass().getSimpleName());
        activity.pageBack();
        pick(EDIT_GAME);
        assertEquals(mine, ((CustomGameEditor) activity.getCurrentPage()).getGame().getInfo());
        activity.pageBack();

        pick(SHARE_GAME);
        // Sharing starts a chooser whose wrapped ACTION_SEND intent carries, as its stream, the
        // game file named after the game.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Alpha.250sol"));

        // Publishing asks for a won game first; OnlineCatalogTest covers the rest.
        pick(PUBLISH_GAME);
        assertEquals(activity.getString(R.string.win_before_publish), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Picking START from the menu shows the game's own page.
        pick(START);
        assertEquals(mine.getId(), shownGameId());
    }

    @Test
    public void aPlayedGameIsResumedOrStartedAnew() throws Exception {
        launch();
        CustomGameInfo mine = createGame("Alpha");
        openMenu(mine.getId());
        pick(START);
        activity.pageBack();
        openMenu(mine.getId());
        // Once the game has been started, its first row becomes RESUME_GAME, with RULES still
        // second.
        assertEquals(Arrays.asList(RESUME_GAME, RULES), rows().subList(0, 2));

        activity.pageBack();
        // ALWAYS_START_ITEM puts START_NEW right after RESUME_GAME and pushes RULES down.
        activity.getSettings().set(Flag.ALWAYS_START_ITEM, true);
        openMenu(mine.getId());
        assertEquals(Arrays.asList(RESUME_GAME, START_NEW), rows().subList(0, 2));
        pick(START_NEW);
        assertEquals(mine.getId(), shownGameId());
    }

    @Test
    public void deleteRemovesTheGameEverywhere() throws Exception {
        launch();
        CustomGameInfo mine = createGame("Alpha");
        activity.getFavorites().addAndStore(mine);
        openMenu(mine.getId());

        pick(DELETE_GAME);
        // The confirmation appears over the tabs page, so the menu page is already gone before the
        // answer.
        assertTrue(activity.getCurrentPage() instanceof SelectTabsPage);
        answerYes();
        // Yes removes the saved file, named after the game in the files dir, as well as the id
        // lookup, the favorite added above and the all-games row.
        assertFalse(new File(activity.getFilesDir(), "Alpha.250sol").exists());
        assertEquals(null, activity.getGameById(mine.getId()));
        assertFalse(activity.getFavorites().contains(mine));
        ListAdapter all = ((ListView) activity.findViewById(R.id.SelectPage_AllGamesList)).getAdapter();
        for (int i = 0; i < all.getCount(); i++)
            assertFalse(all.getItemId(i) == mine.getId());
    }
}
