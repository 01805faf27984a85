/*
 * Tests the file browser page. It opens on two roots named after the app's files and
 * external-files folders. Tapping a root lists it with an up row first, then directories ahead of
 * files, with each file's size formatted in the number column.
 */
package com.telsafen.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.TestThreads;
import com.telsafen.android.ads.PlayFixture;
import com.telsafen.android.solitairelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @After
    public void joinLoaders() throws Exception {
        TestThreads.join("Online catalog loading");
        TestThreads.join("Ads init");
    }

    @Test
    public void opensOnTheAppFoldersAndATapListsAFolderWithItsDirectoriesFirst() throws Exception {
        LaunchActivity activity = PlayFixture.launch();
        // 1536 bytes is 1.5 × 1024, which the browser shows as "1.50KB".
        Files.write(new File(activity.getFilesDir(), "b-notes.txt").toPath(), new byte[1536]);
        // Case-insensitively "Z-folder" sorts after "b-notes.txt", so finding it first shows that
        // directories precede files.
        new File(activity.getFilesDir(), "Z-folder").mkdir();
        activity.showPage(new FileBrowser(activity), true);
        ShadowLooper.idleMainLooper();
        ListView list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("filesDir", row(list, 0, R.id.OptionsItem_Name));
        assertEquals("externalFilesDir", row(list, 1, R.id.OptionsItem_Name));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Inside a folder the first row is the up arrow with "..".
        assertEquals("\u21E7 ..", row(list, 0, R.id.OptionsItem_Name));
        int folder = -1, notes = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = row(list, i, R.id.OptionsItem_Name);
            // Row names carry a prefix before a space, so rows are matched by their ending.
            if (name.endsWith(" Z-folder")) folder = i;
            if (name.endsWith(" b-notes.txt")) notes = i;
        }
        // The folder must come after the up row and before the file.
        assertTrue(folder > 0 && folder < notes);
        assertEquals("1.50KB", row(list, notes, R.id.OptionsItem_Number));
    }

    private static String row(ListView list, int position, int textId) {
        // Builds a fresh row view with no view to reuse, then reads one text field from it.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }
}
