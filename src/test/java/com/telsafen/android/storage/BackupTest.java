/*
 * Checks the backup feature end to end under Robolectric. `playAndCustomize` builds the state a
 * backup must carry: a won custom game, a changed flag, emptied gestures and a stored theme. One
 * test writes the backup through the options rows and checks what is shared and what the archive
 * holds. Another restores a copy on a wiped install and checks each piece returns. Two more feed
 * handmade zips to `restore`, which drives the file pick and the confirming dialog. The `@After`
 * method joins the loader threads each launch starts.
 */
package com.telsafen.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.telsafen.android.FileProviderRoots;
import com.telsafen.android.FreshInstall;
import com.telsafen.android.TestThreads;
import com.telsafen.android.ads.PlayFixture;
import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Holds the restored copy and the handmade archives; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before every test, so whatever `FileProviderRoots` keeps is not carried from one
        // test's activity into the next.
        FileProviderRoots.forget();
    }

    @After
    public void joinLoaders() throws Exception {
        // Waits for the named background threads the launch started, so they finish inside this
        // test rather than during the next one.
        TestThreads.join("Online catalog loading");
        TestThreads.join("Ads init");
    }

    /** Wins a custom game, changes settings (gestures to none) and stores a theme: what a backup has to carry. */
    private static CustomGameInfo playAndCustomize(GameActivity activity) {
        CustomGameInfo info = PlayFixture.newGame(activity);
        PlayFixture.win(activity, info);
        activity.getSettings().set(Flag.HIDE_TIMER, true);
        activity.getGestures().clear();
        // Persists the now empty gesture list; the restore test later expects the gestures text to
        // be "".
        activity.getSettings().saveGestures(activity);
        // Writes a theme file named Mine.theme into app storage, which the backup must include.
        new ThemeFile(activity, "Mine.theme").store();
        return info;
    }

    @Test
    public void backupPageWritesTheBackupAndSharesIt() throws Exception {
        LaunchActivity activity = PlayFixture.launch();
        CustomGameInfo info = playAndCustomize(activity);
        activity.showOptionsPage();
        // Lets the options page build its list before its rows are searched and clicked.
        ShadowLooper.idleMainLooper();
        PlayFixture.clickRow(activity, R.string.backup_options_group);
        PlayFixture.clickRow(activity, R.string.backup_transfer);

        // The transfer row starts a chooser that wraps an `ACTION_SEND`, whose stream must be the
        // backup file's content URI under the package's ".provider" authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File written = new Backup(activity).getBackupFile();
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", written),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        Set<String> entries = entries(new FileInputStream(written));
        // The archive must hold statistics, settings, the custom game's file, the theme and the
        // game's saved state, named "state" followed by the game id.
        for (String name : new String[]{"statistics.backup", "settings.backup", info.getFileName(), "Mine.theme", "state" + info.getId()})
            assertTrue(name, entries.contains(name));
    }

    @Test
    public void backupRestoredOnAFreshInstallBringsBackWhatWasPlayed() throws Exception {
        LaunchActivity played = PlayFixture.launch();
        CustomGameInfo info = playAndCustomize(played);
        Backup backup = new Backup(played);
        // Writes the backup directly, without going through the options page; true means it was
        // written.
        assertTrue(backup.createNow());
        File transferred = folder.newFile("transferred.250bak");
        // The restore then reads a file in the test's temporary folder, separate from the app's
        // own backup file.
        Files.copy(backup.getBackupFile().toPath(), transferred.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Lets the first launch's threads finish before the install is wiped.
        joinLoaders();
        FreshInstall.wipe();

        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // On the fresh install the flag is back at false, so a true after the restore can only
        // come from the backup.
        assertFalse(controller.get().getSettings().get(Flag.HIDE_TIMER));
        restore(controller.get(), transferred);

        GameActivity restored = controller.get();
        // The single win from `playAndCustomize` comes back in the statistics of that game id.
        assertEquals(1, restored.getStorage().getStatistics(info.getId()).getWins());
        assertTrue(restored.getSettings().get(Flag.HIDE_TIMER));
        assertEquals("", restored.getSettings().get(TextKey.GESTURES));
        assertEquals(info.getName(), restored.getGameById(info.getId()).getName());
        assertTrue(restored.getStorage().hasStoreStateV2(info.getId(), -1));
        Vector<ThemeData> themes = new Vector<>();
        restored.getThemeManager().getThemes(themes);
        assertTrue(themes.stream().anyMatch(theme -> theme instanceof ThemeFile && ((ThemeFile) theme).getFilename().equals("Mine.theme")));
    }

    @Test
    public void aFileWithoutStatisticsOrSettingsIsRefusedWithItsMessage() throws Exception {
        LaunchActivity activity = PlayFixture.launch();
        // An archive holding only notes.txt has neither statistics.backup nor settings.backup, so
        // the restore shows this message instead of writing anything.
        restore(activity, zip("notes.txt"));
        assertEquals("Invalid backup file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void entriesWhosePathLeavesTheFilesFolderAreNotWrittenOutsideIt() throws Exception {
        LaunchActivity activity = PlayFixture.launch();
        File outside = activity.getFilesDir().getParentFile();
        // settings.backup holds a minimal settings document so the archive passes the check in the
        // previous test. The other three names climb with ".." out of the files folder, and none
        // may appear in its parent.
        restore(activity, zip("settings.backup", "state/../../../escaped-state", "../../escaped.250demo", "../escaped-file"));
        for (String name : new String[]{"escaped-state", "escaped.250demo", "escaped-file"})
            assertFalse(name, new File(outside, name).exists());
    }

    /** Picks the file as the system's file chooser would, and answers yes to the question. */
    private static void restore(GameActivity activity, File file) {
        // The shadow records the pick started for a result and answers it as the chooser would,
        // with the file's URI as the result data.
        activity.openFile(1003);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        // Yes on the question dialog starts the restore, and idling the looper runs what it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private File zip(String... names) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // settings.backup gets a parseable empty Settings element; every other entry gets
                // three arbitrary bytes.
                zip.write(name.equals("settings.backup") ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Settings\n\t/>".getBytes() : new byte[]{1, 2, 3});
            }
        }
        return file;
    }

    private static Set<String> entries(InputStream stream) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            // `getNextEntry` returns null after the last entry, which ends the loop.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        return names;
    }
}
