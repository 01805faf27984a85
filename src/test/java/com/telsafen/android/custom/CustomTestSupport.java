package com.telsafen.android.custom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.telsafen.android.TestThreads;
import com.telsafen.android.select.GameInfo;
import com.telsafen.android.select.SelectMenuPage;
import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the custom-game and catalog tests: start the program as the launcher (or an
 * intent) does, make games through the select page and the editor, open a game's menu, win the
 * running Klondike game, and wait for the program's background work.
 */
final class CustomTestSupport {
    /** Every card on the four foundations of Klondike (built-in, or custom with default rules). */
    private static final String KLONDIKE_WON =
            "F0:ABCDEFGHIJKLM,F1:NOPQRSTUVWXYZ,F2:abcdefghijklm,F3:nopqrstuvwxyz";

    private CustomTestSupport() {
    }

    static LaunchActivity launch() throws InterruptedException {
        LaunchActivity activity = launch(null).get();
        joinLoader();
        return activity;
    }

    /**
     * Starts the program and waits for its catalog loader. Deals finish at once and autoplay is
     * off, so a dealt game stays as dealt; the cards page a first game offers once counts as
     * shown, so a started game stays the current page.
     */
    static ActivityController<LaunchActivity> launch(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Flag.DEAL_ANIMATION.getKey(), false)
                .putInt(EnumKey.AUTOPLAY.getKey(), 0)
                .putBoolean(Flag.CARDS_SETTINGS_SHOWN.getKey(), true).commit();
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    static void joinLoader() throws InterruptedException {
        TestThreads.join("Online catalog loading");
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (the program's requests run on threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void clickYes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The select page's create button, the type question, the editor. */
    static CustomGameEditor createGame(LaunchActivity activity, CustomGameType type) {
        activity.backToSelectPage();
        activity.findViewById(R.id.SelectPage_CreateCustomGame).performClick();
        shadowOf(dialog()).clickOnItem(type.ordinal());
        ShadowLooper.idleMainLooper();
        return (CustomGameEditor) activity.getCurrentPage();
    }

    /** A new game named in the editor, saved and started with the editor's Save & test. */
    static CustomGameInfo createAndTest(LaunchActivity activity, CustomGameType type, String name) {
        CustomGameEditor editor = createGame(activity, type);
        editor.getGame().setName(name);
        editor.doCommand(Command.SAVE_AND_TEST, null);
        ShadowLooper.idleMainLooper();
        return editor.getGame().getInfo();
    }

    /** The game's menu, opened with a long click in the select page's lists. */
    static SelectMenuPage openMenu(LaunchActivity activity, GameInfo game) {
        activity.backToSelectPage();
        ((SelectPage) activity.getCurrentPage()).gameItemLongClick(game.getId());
        return (SelectMenuPage) activity.getCurrentPage();
    }

    static List<Command> commands(SelectMenuPage menu) {
        ListAdapter adapter = ((ListView) menu.getPageView().findViewById(R.id.ListPage_List)).getAdapter();
        List<Command> commands = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            commands.add((Command) adapter.getItem(i));
        return commands;
    }

    static GamePlay currentGame(LaunchActivity activity) {
        return (GamePlay) ((GamePage) activity.getCurrentPage()).getGame();
    }

    /**
     * Starts a Klondike game from its menu and wins it: all cards on the foundations, then the
     * program's check after a move. Returns the dealt layout.
     */
    static String playAndWin(LaunchActivity activity, GameInfo game) {
        openMenu(activity, game).doCommand(Command.START, null);
        ShadowLooper.idleMainLooper();
        GamePlay play = currentGame(activity);
        String dealt = play.createSnapshotV2();
        assertTrue(play.restoreSnapshotV2(KLONDIKE_WON));
        assertTrue(play.isVictoryOrDeadEnd());
        ShadowLooper.idleMainLooper();
        return dealt;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A content Uri of another app (a file manager) that gives the text. */
    static Uri contentUri(String name, String text) {
        Uri uri = Uri.parse("content://com.example.files/document/" + Uri.encode(name));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** A game file as another player's program would hand it over (default rules). */
    static String gameXml(String version, String name, String type) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Solitaire Version=\"" + version
                + "\" Name=\"" + name + "\" Author=\"\" Type=\"" + type + "\" Revision=\"0\">\n\t<Rules />\n</Solitaire>\n";
    }
}
