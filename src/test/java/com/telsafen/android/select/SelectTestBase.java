package com.telsafen.android.select;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.telsafen.android.TestThreads;
import com.telsafen.android.FileProviderRoots;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.server.StandInServer;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Shared setup of the select-page tests: a stand-in server whose catalog holds three games
 * (Gamma by Bob and Beta with a blank author of Klondike type, Delta by Cy of FreeCell type), the
 * launched activity, and clicks on the page's lists by game id.
 */
abstract class SelectTestBase {
    @Rule
    public TemporaryFolder tmpFolder = new TemporaryFolder();

    StandInServer server;
    LaunchActivity activity;

    @Before
    public void startServer() throws Exception {
        FileProviderRoots.forget();
        File games = tmpFolder.newFolder("server", "games");
        for (String name : new String[]{"catalog.xml", "101.250sol", "102.250sol", "103.250sol"})
            try (InputStream in = getClass().getResourceAsStream("/select/" + name)) {
                Files.copy(in, new File(games, name).toPath());
            }
        server = new StandInServer(0, games.getParentFile());
        BaseActivity.SERVERS = new String[]{server.getAddress()};
    }

    @After
    public void stopServer() throws InterruptedException {
        joinCatalogLoader();
        server.stop();
        BaseActivity.SERVERS = new String[0];
    }

    private static void joinCatalogLoader() throws InterruptedException {
        TestThreads.join("Online catalog loading");
    }

    /**
     * Launches the program and waits until the catalog games are in its lists. The server answers
     * (one request at a time, under its own lock) only once the activity is set up, so the catalog
     * loader does not read resources while the page is inflated.
     */
    LaunchActivity launch() throws InterruptedException {
        synchronized (server) {
            activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        }
        activity.getSettings().set(Flag.DEAL_ANIMATION, false);
        // The cards page a first game offers once is taken as seen.
        activity.getSettings().set(Flag.CARDS_SETTINGS_SHOWN, true);
        joinCatalogLoader();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    SelectTabsPage selectPage() {
        return (SelectTabsPage) activity.getCurrentPage();
    }

    /** A Klondike game of the player's, saved as the editor saves it. */
    CustomGameInfo createGame(String name) {
        CustomGameInfo info = new CustomGameInfo(activity, CustomGameType.KLONDIKE_TYPE);
        info.getGame().setName(name);
        info.getGame().save();
        ShadowLooper.idleMainLooper();
        return info;
    }

    /** The id of the game whose page is shown, or -1 on any other page. */
    int shownGameId() {
        return activity.getCurrentPage() instanceof GamePage ? ((GamePage) activity.getCurrentPage()).getGameID() : -1;
    }

    /** Taps (or long-taps) the row of the list or tree listId that shows gameId. */
    void tapGame(int listId, int gameId, boolean longTap) {
        AdapterView<?> list = activity.findViewById(listId);
        int position = -1;
        if (list instanceof ExpandableListView) {
            ExpandableListView tree = (ExpandableListView) list;
            ExpandableListAdapter adapter = tree.getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++)
                for (int child = 0; child < adapter.getChildrenCount(group); child++)
                    if (adapter.getChildId(group, child) == gameId) {
                        tree.expandGroup(group);
                        position = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    }
        } else {
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItemId(i) == gameId)
                    position = i;
        }
        if (position < 0)
            throw new AssertionError("no row for game " + gameId);
        View row = list.getAdapter().getView(position, null, list);
        if (longTap)
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getAdapter().getItemId(position));
        else
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the question shown last with its first button. */
    static void answerYes() {
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
