/*
 * Runs the program against StandInServer, a local server storing its files in a temporary folder,
 * to check publishing custom games, the catalog a fresh install downloads and the records a won
 * game posts. Before each test the server starts and BaseActivity.SERVERS is pointed at its
 * address. After each one the loader is joined, the server stopped and SERVERS emptied, since the
 * field is static and would carry over into other tests. Server requests run on threads, so tests
 * wait with await or awaitMenuUpdate until a toast, a record or a menu rebuild shows the request
 * has finished. seed writes catalog games and catalog.xml straight into the server's games folder.
 */
package com.telsafen.android.custom;

import static com.telsafen.android.custom.CustomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.telsafen.android.FreshInstall;
import com.telsafen.android.select.GameInfo;
import com.telsafen.android.select.SelectMenuPage;
import com.telsafen.android.server.StandInServer;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.BaseActivity;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** The game's server (stand-in): publishing, the online catalog, victory posts. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogTest {
    /**
     * JUnit makes and deletes this folder around each test; the server's files live in it.
     */
    @Rule
    public TemporaryFolder tmpFolder = new TemporaryFolder();

    private StandInServer server;
    /**
     * The server's games folder, where the tests read or write catalog.xml, games.zip,
     * blacklist.xml and game files.
     */
    private File games;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, tmpFolder.getRoot());
        games = new File(tmpFolder.getRoot(), "games");
        // SERVERS is static, so every activity launched after this talks to this server only.
        BaseActivity.SERVERS = new String[]{server.getAddress()};
    }

    @After
    public void stopServer() throws InterruptedException {
        // The loader is joined before the server stops, so its requests finish while the server
        // still answers.
        joinLoader();
        server.stop();
        BaseActivity.SERVERS = new String[0];
    }

    // Publish needs a won game; republish needs a change and sends an update; with a code
    // the server doesn't know, unpublish is refused and an update shows the server's ERROR message;
    // with the right code unpublish unlists the game.
    @Test
    public void publishesRepublishesAndUnpublishes() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "Published game");
        openMenu(activity, info).doCommand(Command.PUBLISH_GAME, null);
        // Publishing a game that was never won is refused with this message.
        assertEquals(activity.getString(R.string.win_before_publish), message(dialog()));

        playAndWin(activity, info);
        SelectMenuPage menu = publish(activity, info, Command.PUBLISH_GAME);
        int id = info.getPublishId();
        long code = info.getPublishCode();
        // The server returns a positive id and code; the code is kept so it can be restored later.
        assertTrue(id > 0 && code > 0);
        assertTrue(commands(menu).contains(Command.UNPUBLISH_GAME));
        // The server's catalog lists the game by an id attribute.
        assertTrue(read(new File(games, "catalog.xml")).contains("id=\"" + id + "\""));
        // The code is saved in the game file, which must still parse as XML once the publish
        // attributes are added.
        assertTrue(read(new File(activity.getFilesDir(), info.getFileName())).contains("PublishCode=\"" + code + "\""));
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(activity.getFilesDir(), info.getFileName()));

        menu.doCommand(Command.REPUBLISH_GAME, null);
        // Republish with no change since publishing only shows the already-published message.
        assertEquals(activity.getString(R.string.already_published), message(dialog()));
        info.getGame().setComment("Harder now");
        // Changing the comment and saving raises the revision, which makes the republish below go
        // through.
        info.save();
        publish(activity, info, Command.REPUBLISH_GAME);
        // After the update the published revision has caught up with the game's revision.
        assertEquals(info.getRevision(), info.getPublishRevision());
        assertTrue(read(new File(games, id + ".250sol")).contains("Harder now"));

        // A code one off the right value is one the server doesn't know; nothing else about the
        // game changes.
        info.setPublishCode(code + 1);
        SelectMenuPage again = openMenu(activity, info);
        again.doCommand(Command.UNPUBLISH_GAME, null);
        clickYes(dialog());
        // The refused unpublish shows the generic publish error toast, and the publish id stays.
        await(() -> activity.getString(R.string.publish_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(id, info.getPublishId());
        info.getGame().setComment("Harder still");
        info.save();
        again.doCommand(Command.REPUBLISH_GAME, null);
        confirmPublish();
        // This refusal shows the server's own ERROR text instead of the generic message.
        await(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        // The server's copy still has the earlier comment, so the refused update changed nothing
        // there.
        assertTrue(read(new File(games, id + ".250sol")).contains("Harder now"));

        info.setPublishCode(code);
        // awaitMenuUpdate registers its observer before the action runs, so the rebuild that ends
        // the request can't be missed.
        awaitMenuUpdate(again, () -> {
            again.doCommand(Command.UNPUBLISH_GAME, null);
            clickYes(dialog());
        });
        // -1 marks the game as not published, and the menu offers Publish again.
        assertEquals(-1, info.getPublishId());
        assertTrue(commands(again).contains(Command.PUBLISH_GAME));
        assertFalse(read(new File(games, "catalog.xml")).contains("id=\"" + id + "\""));
        // The publish attributes are gone from the saved file.
        assertFalse(read(new File(activity.getFilesDir(), info.getFileName())).contains("PublishId"));
    }

    // A published game reaches another fresh install's catalog; once
    // unpublished, a fresh install no longer gets it.
    @Test
    public void publishedGameReachesAFreshInstallUntilUnpublished() throws Exception {
        LaunchActivity first = launch();
        CustomGameInfo info = createAndTest(first, CustomGameType.KLONDIKE_TYPE, "Traveller");
        playAndWin(first, info);
        SelectMenuPage menu = publish(first, info, Command.PUBLISH_GAME);

        // After the wipe the next launch is a fresh install, which gets its catalog from the
        // server.
        FreshInstall.wipe();
        assertTrue(catalogTab(launch()).contains("Traveller"));

        // Unpublishes through the first install's menu, whose info still holds the right code.
        awaitMenuUpdate(menu, () -> {
            menu.doCommand(Command.UNPUBLISH_GAME, null);
            clickYes(dialog());
        });
        FreshInstall.wipe();
        assertFalse(catalogTab(launch()).contains("Traveller"));
    }

    // A fresh install loads games.zip: catalog games appear in the custom tab and play;
    // a blacklisted id does not appear, in a long list too; entries that leave the catalog
    // folder are not written.
    @Test
    public void catalogListsPlayableGamesButNotBlacklistedOnesOrEscapingFiles() throws Exception {
        // Game 1 has type 0; game 2, to be blacklisted, has type 11; both are in the catalog.
        seed("1", "Catalog one", "0", "2", "Banned", "11");
        StringBuilder blacklist = new StringBuilder("<Blacklist>\n\t<Game id=\"2\" />\n");
        // Adds 100000 more ids, 1000 to 100999, written with a closing tag unlike the short
        // element for id 2, so the check must cope with a long list and both element forms.
        for (int id = 1000; id < 101000; id++)
            blacklist.append("\t<Game id=\"").append(id).append("\"></Game>\n");
        write(new File(games, "blacklist.xml"), blacklist.append("</Blacklist>\n").toString());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(games, "games.zip")))) {
            // Besides the catalog and both games, two entries climb out of the folder, one through
            // a subfolder; they reuse the bytes of 1.250sol.
            for (String name : new String[]{"catalog.xml", "1.250sol", "2.250sol", "../escaped.250sol", "sub/../../escaped2.250sol"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(games, name.contains("escaped") ? "1.250sol" : name).toPath()));
            }
        }

        LaunchActivity activity = launch();
        // Only the unbanned game is listed, though the banned one is in both the zip and the
        // catalog.
        assertEquals(Collections.singletonList("Catalog one"), catalogTab(activity));
        // Neither escaping entry may be written into the files folder.
        assertFalse(new File(activity.getFilesDir(), "escaped.250sol").exists());
        assertFalse(new File(activity.getFilesDir(), "escaped2.250sol").exists());
        // Catalog games are not counted among the player's games.
        assertEquals(0, activity.getCustomGames().getMyGames().length);

        CustomGameInfo game = catalogGame(activity, "Catalog one");
        // A catalog game's id combines its catalog id, here 1, with the CATALOG_GAME and BASE_ID
        // bits.
        assertEquals(1 | CustomGameInfo.CATALOG_GAME | CustomGameInfo.BASE_ID, game.getId());
        openMenu(activity, game).doCommand(Command.START, null);
        GamePlay play = currentGame(activity);
        assertSame(game, play.getGameInfo());
        assertTrue(play.isStarted());
    }

    // With no server reachable the cached catalog stays. A new catalog that can't be fetched
    // is fetched on the next run; a new revision whose file can't be fetched keeps the old file.
    @Test
    public void cachedCatalogStaysWithoutAServer() throws Exception {
        // One game of type 1, which the first launch caches.
        seed("3", "Cached", "1");
        LaunchActivity online = launch();
        assertEquals(Collections.singletonList("Cached"), catalogTab(online));
        File cached = new File(online.getCustomGames().getCatalogCache(), "catalog.xml");
        String catalog = read(cached);

        server.stop();
        LaunchActivity offline = launch();
        assertEquals(Collections.singletonList("Cached"), catalogTab(offline));
        // With the server stopped, the cached catalog stays byte for byte.
        assertEquals(catalog, read(cached));

        // The server's catalog now adds game 4, but the next launch only reaches a server that
        // answers the CATALOG command.
        seed("3", "Cached", "1", "4", "Later", "0");
        CRC32 code = new CRC32();
        code.update(Files.readAllBytes(new File(games, "catalog.xml").toPath()));
        HttpServer codeOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers /command/CATALOG with the CRC32 of the new catalog.xml in decimal and every
        // other path with 404, so the program learns the catalog changed but can't fetch it.
        codeOnly.createContext("/", exchange -> {
            byte[] body = Long.toString(code.getValue()).getBytes(StandardCharsets.UTF_8);
            boolean command = exchange.getRequestURI().getPath().equals("/command/CATALOG");
            exchange.sendResponseHeaders(command ? 200 : 404, command ? body.length : -1);
            if (command)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        codeOnly.start();
        BaseActivity.SERVERS = new String[]{"http://127.0.0.1:" + codeOnly.getAddress().getPort()};
        // Later is missing because the new catalog couldn't be fetched.
        assertFalse(catalogTab(launch()).contains("Later"));
        codeOnly.stop(0);
        // startServer makes a new server on the same folder and points SERVERS at it, so this
        // launch fetches the catalog it missed.
        startServer();
        assertTrue(catalogTab(launch()).contains("Later"));

        // Raising game 3's revision in the catalog and deleting its file gives a newer revision
        // whose file can't be fetched.
        write(new File(games, "catalog.xml"), read(new File(games, "catalog.xml")).replace(
                "id=\"3\" type=\"1\" revision=\"0\"", "id=\"3\" type=\"1\" revision=\"1\""));
        assertTrue(new File(games, "3.250sol").delete());
        LaunchActivity updating = launch();
        // The cache keeps the old 3.250sol rather than losing it.
        assertTrue(new File(updating.getCustomGames().getCatalogCache(), "3.250sol").exists());
    }

    // A won built-in game posts VICTORY "id;dealt layout"; the first win of a catalog game
    // posts its demo (DEMO_V2 "id;demo"); the player's own game keeps the demo in its file instead.
    @Test
    public void wonGamesPostVictoryAndACatalogGamesDemo() throws Exception {
        seed("5", "Catalog five", "0");
        LaunchActivity activity = launch();
        CustomGameInfo mine = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "Mine");
        playAndWin(activity, mine);
        // The player's own game keeps its demo in its file after the win.
        assertTrue(read(new File(activity.getFilesDir(), "Mine.250sol")).contains("<DemoV2>"));

        GameInfo klondike = null;
        for (GameInfo game : activity.getBuiltinGames().getAllGames())
            if (game.getName().equals("Klondike"))
                klondike = game;
        String dealt = playAndWin(activity, klondike);
        CustomGameInfo catalogGame = catalogGame(activity, "Catalog five");
        playAndWin(activity, catalogGame);
        // Waits for the two records, the victory and the demo, that the server stores from the
        // posts.
        await(() -> server.getRecords().size() >= 2);

        assertFalse(catalogGame.getDemoV2().isEmpty());
        // VICTORY carries the built-in id as four uppercase hex digits and the dealt layout;
        // DEMO_V2 carries catalog id 5 rather than the full id. Sets are compared because the
        // posts' order isn't fixed.
        assertEquals(new HashSet<>(Arrays.asList(
                        "VICTORY\t" + String.format("%04X;%s", klondike.getId(), dealt),
                        "DEMO_V2\t5;" + catalogGame.getDemoV2())),
                new HashSet<>(server.getRecords()));
    }

    /** Publishes from the game's menu: the dialog's OK waits for its checkbox; the menu updates. */
    private static SelectMenuPage publish(LaunchActivity activity, CustomGameInfo info, Command command) throws Exception {
        SelectMenuPage menu = openMenu(activity, info);
        awaitMenuUpdate(menu, () -> {
            menu.doCommand(command, null);
            // The request's end is seen as the menu's rebuild, so the returned menu already shows
            // the new commands.
            confirmPublish();
        });
        return menu;
    }

    private static void confirmPublish() {
        AlertDialog dialog = dialog();
        View ok = dialog.findViewById(R.id.Publish_OK);
        // OK starts disabled and is clicked only after the checkbox is checked.
        assertFalse(ok.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.Publish_Checkbox)).setChecked(true);
        ok.performClick();
    }

    /** Runs the action and waits until the menu's rows are built again, the request's last step. */
    private static void awaitMenuUpdate(SelectMenuPage menu, Runnable action) throws Exception {
        // Counts onChanged calls on the menu list's adapter; any rebuild after the action ends the
        // wait.
        AtomicInteger updates = new AtomicInteger();
        ((ListView) menu.getPageView().findViewById(R.id.ListPage_List)).getAdapter()
                .registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updates.incrementAndGet();
                    }
                });
        action.run();
        await(() -> updates.get() > 0);
    }

    /** Catalog games on the server: id, name and type for each, with their catalog.xml. */
    private void seed(String... items) throws Exception {
        StringBuilder catalog = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Catalog>\n");
        // Items come in threes, id, name and type; the id is both the file name and the catalog
        // id, and every game is written as version 8 at revision 0.
        for (int i = 0; i < items.length; i += 3) {
            write(new File(games, items[i] + ".250sol"), gameXml("8", items[i + 1], items[i + 2]));
            catalog.append("\t<Game filename=\"").append(items[i]).append(".250sol\" id=\"").append(items[i])
                    .append("\" type=\"").append(items[i + 2]).append("\" revision=\"0\" />\n");
        }
        write(new File(games, "catalog.xml"), catalog.append("</Catalog>\n").toString());
    }

    /** Names of the games in the custom tab's catalog groups (the groups after "My games"). */
    private static List<String> catalogTab(LaunchActivity activity) {
        activity.backToSelectPage();
        ExpandableListAdapter tree = ((ExpandableListView) activity.findViewById(R.id.SelectPage_CustomTree))
                .getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Group 0 is My games, so the catalog groups start at 1.
        for (int group = 1; group < tree.getGroupCount(); group++)
            for (int child = 0; child < tree.getChildrenCount(group); child++)
                names.add(((GameInfo) tree.getChild(group, child)).getName());
        return names;
    }

    private static CustomGameInfo catalogGame(LaunchActivity activity, String name) {
        // Skips the player's own games; returns null when no catalog game has the name.
        for (CustomGameInfo game : activity.getCustomGames().getGames())
            if (!game.getMyGame() && game.getName().equals(name))
                return game;
        return null;
    }
}
