/*
 * Drives the program inside Robolectric through its real pages and dialogs to check the
 * custom-game editor and the game files it writes. It also checks the ways a game file leaves or
 * enters the program: share, a VIEW intent and the documents provider. Each test starts the
 * program with CustomTestSupport's static helpers and makes games through the select page and the
 * editor. It then reads back what was saved, either with CustomGameInfo.loadMyGame or straight
 * from the files folder. Clicks and commands queue work on the main looper, so most steps idle
 * that looper before asserting.
 */
package com.telsafen.android.custom;

import static com.telsafen.android.custom.CustomTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.FileProviderRoots;
import com.telsafen.android.select.SelectMenuPage;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The custom-game editor and the game files. */
@RunWith(RobolectricTestRunner.class)
public class CustomGameTest {
    /**
     * Authority of the program's documents provider; the provider test builds its roots, document
     * and child-document Uris on it.
     */
    private static final String DOCUMENTS = "com.telsafen.android.solitairelib.documents";

    /**
     * Runs after every test, failed ones too, so the background catalog loader started by launch
     * has finished and its main-looper work has run before the next test begins.
     */
    @After
    public void joinCatalogLoader() throws InterruptedException {
        joinLoader();
    }

    // Each type opens in the editor (an empty name shows as "-") and its game plays.
    @Test
    public void createsAndPlaysAGameOfEachType() throws Exception {
        LaunchActivity activity = launch();
        // createGame picks the type in the type dialog by its ordinal, so the dialog's items must
        // follow the declaration order of CustomGameType for this loop to open each type.
        for (CustomGameType type : CustomGameType.values()) {
            CustomGameEditor editor = createGame(activity, type);
            assertSame(type, editor.getGame().getInfo().getType());
            ListView list = editor.getPageView().findViewById(R.id.ListPage_List);
            // The row is built fresh by asking the editor, the list's adapter, for position 0 with
            // no view to reuse; row 0 is the game's name.
            TextView name = editor.getView(0, null, list).findViewById(R.id.OptionsItem_SecondName);
            assertEquals("-", name.getText().toString());
            // Rows 0 to 2 are the name, author and comment texts (fieldRow skips them), so more
            // than three rows means at least one rule field.
            assertTrue(type + " has rule fields", editor.getCount() > 3);

            // Save & test switches to the game page through the main looper, so the looper is
            // idled before currentGame casts the current page to GamePage.
            editor.doCommand(Command.SAVE_AND_TEST, null);
            ShadowLooper.idleMainLooper();
            GamePlay game = currentGame(activity);
            // The game page plays the very info object the editor saved, not one loaded again from
            // the file.
            assertSame(editor.getGame().getInfo(), game.getGameInfo());
            assertTrue(type + " deals", game.isStarted());
        }

        // A figure set closed in the editor deals its covered cards face down.
        CustomGameEditor pyramid = createGame(activity, CustomGameType.PYRAMID_TYPE);
        // A boolean row toggles on each click, so this single click flips FigureClosed from the
        // new pyramid's default; the assertion below expects that default to leave figures open.
        click(pyramid.getPageView().findViewById(R.id.ListPage_List), fieldRow(pyramid, "FigureClosed"));
        pyramid.doCommand(Command.SAVE_AND_TEST, null);
        ShadowLooper.idleMainLooper();
        assertFalse(currentGame(activity).getPileByLabel("A0").getLastCard().isOpened());
    }

    // Name, author and rule fields edited in the editor; back saves them on Yes, and the
    // changed rules drop the saved deal.
    @Test
    public void editsTheFieldsOfAGame() throws Exception {
        LaunchActivity activity = launch();
        // Saving and testing first gives the game a file, an id and a saved deal before the editor
        // is opened again from the select menu.
        CustomGameInfo info = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "Klondike test");
        openMenu(activity, info).doCommand(Command.EDIT_GAME, null);
        CustomGameEditor editor = (CustomGameEditor) activity.getCurrentPage();
        ListView list = editor.getPageView().findViewById(R.id.ListPage_List);

        // Leading spaces and the trailing newline are typed on purpose; the name kept is the
        // trimmed text.
        editText(list, 0, "  Seven piles \n");
        // Row 1 is the author; editing it also stores the text under TextKey.LAST_AUTHOR in the
        // settings.
        editText(list, 1, "Ann");
        assertEquals("Seven piles", editor.getGame().getName());
        assertEquals("Ann", activity.getSettings().get(TextKey.LAST_AUTHOR));

        int tableau = fieldRow(editor, "TableauCount");
        EditorField count = (EditorField) editor.getItem(tableau);
        click(list, tableau);
        // The choice dialog's first item is the field's minimum, so item 7 - min picks seven
        // piles; with a minimum of 1, for example, that is item 6.
        shadowOf(dialog()).clickOnItem(7 - count.getMin());
        // Starts past the three text rows and walks down to the first boolean rule field.
        int flag = 3;
        while (!((EditorField) editor.getItem(flag)).isBoolField())
            flag++;
        EditorField bool = (EditorField) editor.getItem(flag);
        boolean wasSet = bool.getBoolValue();
        click(list, flag);
        click(list, flag);
        // Two clicks restore the value, which shows a click toggles; the third click leaves the
        // flag flipped for the save.
        assertEquals(wasSet, bool.getBoolValue());
        click(list, flag);

        // Back on the edited game asks whether to save; Yes saves and leaves the editor.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickYes(dialog());
        assertFalse(activity.getCurrentPage() instanceof CustomGameEditor);
        // loadMyGame reads the file again, so the checks below test what was written, not the
        // editor's objects in memory.
        CustomGameInfo saved = CustomGameInfo.loadMyGame(activity, info.getFileName(), info.getId());
        assertEquals("Seven piles", saved.getName());
        assertEquals("Ann", saved.getAuthor());
        assertEquals(Integer.valueOf(7), saved.getRules().get("TableauCount"));
        // Rules keep booleans as integers: after three clicks a flag that was set is saved as 0,
        // one that was clear as 1.
        assertEquals(Integer.valueOf(wasSet ? 0 : 1), saved.getRules().get(bool.getName()));
        // Without RESUME_GAME in the menu, the deal saved by the earlier Save & test was dropped
        // because the rules changed.
        assertFalse(commands(openMenu(activity, info)).contains(Command.RESUME_GAME));
        openMenu(activity, info).doCommand(Command.START, null);
        // Piles are labelled from T0, so T6 exists only if the seven-pile choice took effect.
        assertNotNull("seven tableau piles dealt", currentGame(activity).getPileByLabel("T6"));
        // Its rules tell that empty foundations, built up from the ace, take aces.
        assertTrue(saved.getGame().getRulesText().toString().contains(activity.getString(R.string.rules006)));
    }

    // No on the back question leaves the game as its file holds it.
    @Test
    public void backWithNoDiscardsTheEdits() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "Kept");
        openMenu(activity, info).doCommand(Command.EDIT_GAME, null);
        CustomGameEditor editor = (CustomGameEditor) activity.getCurrentPage();
        ListView list = editor.getPageView().findViewById(R.id.ListPage_List);
        editText(list, 0, "Dropped");
        int tableau = fieldRow(editor, "TableauCount");
        click(list, tableau);
        // 10 - min picks ten piles, the same offset rule as in the edit test; this change must not
        // reach the file.
        shadowOf(dialog()).clickOnItem(10 - ((EditorField) editor.getItem(tableau)).getMin());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The negative button is No; the looper is idled by hand since clickYes, which idles after
        // Yes, is not used here.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        openMenu(activity, info).doCommand(Command.EDIT_GAME, null);
        // The editor, opened again, shows the name the file holds, not the text typed before No.
        assertEquals("Kept", ((CustomGameEditor) activity.getCurrentPage()).getGame().getName());
        openMenu(activity, info).doCommand(Command.START, null);
        // T7 would be the eighth pile, dealt only if the ten-pile choice had been saved.
        assertNull("no eighth tableau pile", currentGame(activity).getPileByLabel("T7"));
    }

    // The comment and the demo read back from the file are the text written.
    @Test
    public void commentAndDemoReadBackAsWritten() throws Exception {
        LaunchActivity activity = launch();
        CustomGameEditor editor = createGame(activity, CustomGameType.KLONDIKE_TYPE);
        // Row 2 is the comment text.
        editText(editor.getPageView().findViewById(R.id.ListPage_List), 2, "Keep this comment");
        editor.doCommand(Command.SAVE_AND_TEST, null);
        CustomGameInfo info = editor.getGame().getInfo();
        // Winning stores a demo of the play in the info, which the file read below must hold too.
        playAndWin(activity, info);

        CustomGameInfo loaded = CustomGameInfo.loadMyGame(activity, info.getFileName(), info.getId());
        assertEquals("Keep this comment", loaded.getComment());
        // Comparing with the in-memory demo checks the round trip without depending on the demo's
        // text.
        assertEquals(info.getDemoV2(), loaded.getDemoV2());
    }

    // Save & test writes the file, registers the game from 0x40000000 and plays it; it is
    // listed among the player's games.
    @Test
    public void saveAndTestWritesTheFileAndPlaysTheGame() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.FREECELL_TYPE, "Cells");

        // The file name is the game name with the .250sol extension, inside the program's files
        // folder.
        File file = new File(activity.getFilesDir(), "Cells.250sol");
        assertEquals(file.getName(), info.getFileName());
        // Loaded with an id of 0, the name and type still come from the file itself.
        CustomGameInfo loaded = CustomGameInfo.loadMyGame(activity, file.getName(), 0);
        assertEquals("Cells", loaded.getName());
        assertSame(CustomGameType.FREECELL_TYPE, loaded.getType());
        // The first game made in a fresh test gets the first id of the custom range; the second
        // game in the file-name test gets 0x40000001.
        assertEquals(0x40000000, info.getId());
        GamePage page = (GamePage) activity.getCurrentPage();
        assertEquals(info.getId(), page.getGameID());
        assertTrue(page.getGame().isStarted());
        // getMyGames holds exactly this info object and nothing else, so Save & test registered
        // the game once.
        assertArrayEquals(new Object[]{info}, activity.getCustomGames().getMyGames());
    }

    // The new game's file name: empty name, characters a file name can't hold, a name
    // already used.
    @Test
    public void newGamesGetUsableUniqueFileNames() throws Exception {
        LaunchActivity activity = launch();
        // A name of only spaces is trimmed to empty and, like the empty name below, becomes My
        // game.
        CustomGameInfo first = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "  ");
        CustomGameInfo second = createAndTest(activity, CustomGameType.GOLF_TYPE, "");
        CustomGameInfo odd = createAndTest(activity, CustomGameType.KLONDIKE_TYPE, "A/B\\C\"?!*$|<>,;:");

        assertEquals("My game", first.getName());
        // The file name is the name lower-cased with the space turned into an underscore; the
        // second game with that name gets a 2 before the extension.
        assertEquals("my_game.250sol", first.getFileName());
        assertEquals("My game", second.getName());
        assertEquals("my_game2.250sol", second.getFileName());
        assertEquals(0x40000001, second.getId());
        // Slash and backslash each become '-', and the eleven characters after C (quote ? ! * $ |
        // < > , ; :) each become '_'.
        assertEquals("A-B-C" + "_".repeat(11) + ".250sol", odd.getFileName());
        // Only the file name is changed; the name inside the file keeps every character.
        assertEquals("A/B\\C\"?!*$|<>,;:",
                CustomGameInfo.loadMyGame(activity, odd.getFileName(), 0).getName());
    }

    // Delete from the game's menu: file, saved deal, lost deals, list, favorites (shown and stored) and
    // last game go; the other game keeps its id after a restart.
    @Test
    public void deletesAGame() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.GOLF_TYPE, "Gone");
        CustomGameInfo kept = createAndTest(activity, CustomGameType.GOLF_TYPE, "Kept");
        openMenu(activity, info).doCommand(Command.START, null);
        // A lost-deals file named by the game's id is written by hand so the test can see that
        // deleting the game removes it too.
        File lost = new File(activity.getFilesDir(), "lost" + info.getId() + ".data");
        Files.write(lost.toPath(), new byte[]{1});
        SelectMenuPage menu = openMenu(activity, info);
        // Adding to favorites first gives the delete something to remove from the favorites list
        // and from its stored string.
        menu.doCommand(Command.ADD_TO_FAVORITES, null);
        menu.doCommand(Command.DELETE_GAME, null);
        // The question names the game, formatted into the string resource.
        assertEquals(activity.getString(R.string.question_delete_game, "Gone"), message(dialog()));
        clickYes(dialog());

        assertFalse(new File(activity.getFilesDir(), "Gone.250sol").exists());
        // state/state followed by the id is the saved deal of the game started above.
        assertFalse(new File(activity.getFilesDir(), "state/state" + info.getId()).exists());
        assertFalse(lost.exists());
        assertNull(activity.getGameById(info.getId()));
        assertFalse(activity.getFavorites().contains(info));
        ListAdapter favorites = ((ListView) activity.findViewById(R.id.SelectPage_Favorites)).getAdapter();
        // The favorites list's item ids are game ids, so none may equal the deleted id.
        for (int i = 0; i < favorites.getCount(); i++)
            assertFalse(favorites.getItemId(i) == info.getId());
        // The stored favorites are one string with each id followed by a semicolon.
        assertFalse(activity.getSettings().getPreferences().getString("Favorites", "").contains(info.getId() + ";"));
        // The game was started, so it was the last game; deleting it must change that setting.
        assertFalse(activity.getSettings().getLastGameID() == info.getId());
        // A second launch reads the games from the files again; the kept game must get back the
        // same id and be the only one listed.
        LaunchActivity restarted = launch();
        assertArrayEquals(new Object[]{restarted.getGameById(kept.getId())}, restarted.getCustomGames().getMyGames());
        assertEquals("Kept", restarted.getGameById(kept.getId()).getName());
    }

    // Share sends the game file through the app's FileProvider.
    @Test
    public void sharesAGameFile() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.PYRAMID_TYPE, "Shared");
        FileProviderRoots.forget();
        openMenu(activity, info).doCommand(Command.SHARE_GAME, null);

        // Share starts a chooser wrapping an ACTION_SEND intent whose EXTRA_STREAM is the file's
        // Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telsafen.android.solitairelib.provider", uri.getAuthority());
        // Reading that Uri through the content resolver must give exactly the game file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(info.getContent(), in.readAllBytes());
        }
    }

    // A .250sol file given to the app (VIEW of a content Uri) is saved as the player's
    // game and played; the same file again plays that game without a copy.
    @Test
    public void opensAGameFileFromAnIntent() throws Exception {
        // Version 8 and type 11 make a file the program reads, as a Golf game according to the
        // type check below.
        String file = gameXml("8", "Opened", "11");
        // The VIEW intent is the one the activity is started with, as when a file manager opens
        // the file.
        ActivityController<LaunchActivity> controller = launch(viewIntent("Opened.250sol", file));
        LaunchActivity activity = controller.get();
        // Joined by hand because only launch() without an intent joins the loader.
        joinLoader();

        CustomGameInfo info = activity.getCustomGames().getByFileName("Opened.250sol");
        assertNotNull(info);
        assertTrue(info.getMyGame());
        assertSame(CustomGameType.GOLF_TYPE, info.getType());
        assertEquals(info.getId(), ((GamePage) activity.getCurrentPage()).getGameID());

        // Going back first means the current page can only be a GamePage again if the second
        // intent started the game.
        activity.backToSelectPage();
        controller.newIntent(viewIntent("Opened.250sol", file));
        ShadowLooper.idleMainLooper();
        // Still one of the player's games: the same file name reuses the saved game instead of
        // making a copy.
        assertEquals(1, activity.getCustomGames().getMyGames().length);
        assertEquals(info.getId(), ((GamePage) activity.getCurrentPage()).getGameID());
    }

    // Invalid content, an unknown type and a newer version are refused with their message.
    @Test
    public void refusesInvalidGameFiles() throws Exception {
        // No starting intent; each bad file arrives later through newIntent, as for a program
        // already running.
        ActivityController<LaunchActivity> controller = launch((Intent) null);
        LaunchActivity activity = controller.get();
        // Each case pairs a file's text with the message its dialog must show: XML with another
        // root element, a type 7 the program doesn't know, and version 9, newer than it reads.
        String[][] cases = {
                {"<Theme Name=\"x\"/>", activity.getString(R.string.invalid_file_content)},
                {gameXml("8", "Typeless", "7"), activity.getString(R.string.unsupported_game_type)},
                {gameXml("9", "Future", "0"), activity.getString(R.string.unsupported_game_version)}};
        for (String[] item : cases) {
            controller.newIntent(viewIntent("Bad.250sol", item[0]));
            // dialog() returns the latest alert dialog, so each case reads the message shown for
            // its own file.
            assertEquals(item[1], message(dialog()));
        }
        // Nothing refused may be registered or left behind as a .250sol file.
        assertEquals(0, activity.getCustomGames().getMyGames().length);
        assertFalse(Arrays.stream(activity.fileList()).anyMatch(name -> name.endsWith(".250sol")));
    }

    // The documents provider's root is a folder that lists the player's games and opens
    // them read-only; ids outside the files folder are refused.
    @Test
    public void documentsProviderListsAndOpensThePlayersGames() throws Exception {
        LaunchActivity activity = launch();
        CustomGameInfo info = createAndTest(activity, CustomGameType.SCORPION_TYPE, "Listed");

        try (Cursor roots = query(activity, DocumentsContract.buildRootsUri(DOCUMENTS))) {
            assertTrue(roots.moveToFirst());
            // The root's id and its title, the localized My games string.
            assertEquals("MyGames", roots.getString(roots.getColumnIndexOrThrow("root_id")));
            assertEquals(activity.getString(R.string.my_games), roots.getString(roots.getColumnIndexOrThrow("title")));
        }
        // games is the document id of the folder holding the player's games.
        try (Cursor root = query(activity, DocumentsContract.buildDocumentUri(DOCUMENTS, "games"))) {
            assertTrue(root.moveToFirst());
            assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, root.getString(root.getColumnIndexOrThrow("mime_type")));
        }
        try (Cursor children = query(activity, DocumentsContract.buildChildDocumentsUri(DOCUMENTS, "games"))) {
            // The one game made above is the folder's only child.
            assertEquals(1, children.getCount());
            children.moveToFirst();
            assertEquals("Listed.250sol", children.getString(children.getColumnIndexOrThrow("_display_name")));
        }
        // Asked for writing, the document still opens read-only.
        try (ParcelFileDescriptor document = activity.getContentResolver().openFileDescriptor(
                DocumentsContract.buildDocumentUri(DOCUMENTS, "Listed.250sol"), "rw")) {
            // Reading through the descriptor must give the file's bytes.
            assertArrayEquals(info.getContent(), new FileInputStream(document.getFileDescriptor()).readAllBytes());
            try {
                // Reaching fail would mean the write went through, so the descriptor was writable.
                new FileOutputStream(document.getFileDescriptor()).write(1);
                fail("the document was opened for writing");
            } catch (IOException expected) {
            }
        }
        // A file in the program's data folder, one level above the files folder, that a ../
        // document id would reach.
        write(new File(activity.getFilesDir().getParentFile(), "private.txt"), "not a game");
        try {
            // The provider must refuse the ../ id with FileNotFoundException instead of resolving
            // it to the file above.
            activity.getContentResolver().openFileDescriptor(DocumentsContract.buildDocumentUri(DOCUMENTS, "../private.txt"), "r");
            fail("a document outside the files folder was opened");
        } catch (FileNotFoundException expected) {
        }
    }

    private static Cursor query(LaunchActivity activity, Uri uri) {
        // Uses the Bundle form of ContentResolver.query with no projection and empty query
        // arguments.
        return activity.getContentResolver().query(uri, null, new Bundle(), null);
    }

    /** A file manager's VIEW of a file. */
    private static Intent viewIntent(String name, String content) {
        // contentUri registers the text with Robolectric's content resolver under a content Uri of
        // another authority.
        return new Intent(Intent.ACTION_VIEW, contentUri(name, content));
    }

    private static void click(ListView list, int position) {
        // performItemClick needs a row view, built fresh from the adapter; the position serves as
        // the id too. The looper is idled so the dialog or toggle the click causes has taken
        // effect.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the row's text dialog, replaces its text and presses OK; the looper is idled so the
     * editor has applied the text before the caller reads it.
     */
    private static void editText(ListView list, int row, String text) {
        click(list, row);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.TextEditor)).setText(text);
        dialog.findViewById(R.id.TextEditor_OK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches from row 3, past the name, author and comment rows, for the rule field with that
     * name, and fails the test if there is none.
     */
    private static int fieldRow(CustomGameEditor editor, String name) {
        for (int i = 3; i < editor.getCount(); i++)
            if (name.equals(((EditorField) editor.getItem(i)).getName()))
                return i;
        throw new AssertionError("no field " + name);
    }
}
