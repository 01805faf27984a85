/*
 * Tests theme files through the options theme page. `setUp` opens the options list and taps the
 * theme row. `pickGameTheme` then chooses a row in that page's game-theme dialog. `tearDown`
 * returns every `Theme` value to its default, since those values would otherwise carry into the
 * next test.
 */
package com.telsafen.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.FoundationTestSupport;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.options.ThemePage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeFileTest {
    private LaunchActivity activity;

    @Before
    public void setUp() {
        activity = FoundationTestSupport.launch().get();
        // Options, then the theme row, as the user opens the theme page
        activity.showOptionsPage();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.ListPage_List);
        // Finds the theme row by item type rather than position, so the test does not depend on
        // the list's order.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof ThemePage)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The `Theme` values hold state that outlives the activity, so each is reset here.
        for (Theme theme : Theme.values())
            theme.restoreDefault();
        FoundationTestSupport.joinLoaders();
    }

    /** Picks a row of the page's game-theme list; the row after the themes is "[new theme]". */
    private void pickGameTheme(int row) {
        activity.findViewById(R.id.OptionsTheme_GameLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewThemeIsStoredUnderItsCleanedNameAndLoadsBack() {
        // With two built-in themes at rows 0 and 1, row 2 is "[new theme]", which opens the name
        // dialog.
        pickGameTheme(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.NewTheme_Name)).setText("  a/b\\?*$ \n");
        dialog.findViewById(R.id.NewTheme_OK).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new File(activity.getFilesDir(), "a-b-___.theme").isFile());
        // The setting keeps the file name with its extension, while the page shows the name
        // without it.
        assertEquals("a-b-___.theme", activity.getSettings().get(TextKey.THEME_FILE));
        assertEquals("a-b-___", ((TextView) activity.findViewById(R.id.OptionsTheme_Game)).getText().toString());

        // An edit is stored into the file, built-in theme 0 resets it, the file brings it back.
        Theme.POPUP_TEXT_SIZE.setSize(25f);
        Theme.POPUP_COLOR.setColor(0x0012ab34);
        activity.getThemeManager().store();
        pickGameTheme(0);
        // 18 is built-in theme 0's popup text size, so the edited 25 is gone.
        assertEquals(18f, Theme.POPUP_TEXT_SIZE.getSize(), 0f);
        // Now that the file exists it occupies row 2, so this loads it rather than opening a
        // new-theme dialog.
        pickGameTheme(2);
        assertEquals(25f, Theme.POPUP_TEXT_SIZE.getSize(), 0f);
        assertEquals(0x0012ab34, Theme.POPUP_COLOR.getColor());
        assertEquals("a-b-___", activity.getThemeManager().getCurrentTheme().getName());
    }

    @Test
    public void theOldBuiltinThemeIsReadFromItsAsset() {
        pickGameTheme(1);
        assertTrue(Theme.OLD_THEME.getBoolean());
        // A built-in theme is recorded as "*1" rather than a file name.
        assertEquals("*1", activity.getSettings().get(TextKey.THEME_FILE));
    }
}
