package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeData;
import com.telsafen.android.theme.ThemeFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The theme page: the UI theme, the game theme, and creating, renaming, deleting and editing themes. */
@RunWith(RobolectricTestRunner.class)
public class ThemePageTest extends OptionsTestBase {
    private ThemePage page;

    @Before
    public void openThemePage() {
        page = open(ThemePage.class);
    }

    private ThemeData current() {
        return activity.getThemeManager().getCurrentTheme();
    }

    private File file(String name) {
        return new File(activity.getFilesDir(), name + ".theme");
    }

    /** "[new theme]" of the game theme list, then the name typed and OK. */
    private void createTheme(String name) {
        clickView(page.findViewById(R.id.OptionsTheme_GameLayout));
        pick(page.getThemes().size());
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.NewTheme_Name)).setText(name);
        clickView(dialog.findViewById(R.id.NewTheme_OK));
    }

    /** The menu's rename, then the name typed and OK. */
    private void rename(String name) {
        clickView(page.findViewById(R.id.OptionsTheme_Button));
        pick(0);
        AlertDialog editor = dialog();
        ((EditText) editor.findViewById(R.id.TextEditor)).setText(name);
        clickView(editor.findViewById(R.id.TextEditor_OK));
    }

    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /** Taps the entry's row in the element tree. */
    private void clickEntry(Theme entry) {
        ExpandableListView tree = page.getTreeView();
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (adapter.getChild(g, c) == entry) {
                    tree.expandGroup(g);
                    int position = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    tree.performItemClick(adapter.getChildView(g, c, false, null, tree), position, c);
                    idle();
                    return;
                }
        throw new AssertionError("no row " + entry);
    }

    /** The UI theme picked in its list is applied and shown. */
    @Test
    public void uiThemeChoiceIsAppliedAndShown() {
        clickView(page.findViewById(R.id.OptionsTheme_HomeLayout));
        pick(2);
        assertEquals(2, activity.getUiTheme().getTheme());
        assertEquals(activity.getString(EnumKey.UI_THEME.getValueNameIds()[2]),
                ((TextView) page.findViewById(R.id.OptionsTheme_Home)).getText().toString());
    }

    /** The pages already open show the chosen UI theme when shown again, the select page's tabs too. */
    @Test
    public void uiThemeChoiceReachesThePagesBelow() {
        clickView(page.findViewById(R.id.OptionsTheme_HomeLayout));
        pick(2);
        back();
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getCurrentPage().getPageView().getBackground()).getColor());
        back();
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.SelectPage_Tab1_Text)).getCurrentTextColor());
        int textColor = activity.getUiTheme().getTextColor();
        assertEquals(textColor, ((TextView) activity.findViewById(R.id.SelectPage_CreateCustomGame)).getCurrentTextColor());
        for (int tree : new int[]{R.id.SelectPage_Tree, R.id.SelectPage_CustomTree}) {
            Drawable arrow = ReflectionHelpers.getField(activity.findViewById(tree), "mGroupIndicator");
            arrow.setState(new int[]{android.R.attr.state_expanded});
            assertEquals(textColor, ((PorterDuffColorFilter) ((NinePatchDrawable) arrow.getCurrent()).getPaint().getColorFilter()).getColor());
        }
    }

    /** The built-in "old" game theme is loaded, and its elements can't be edited. */
    @Test
    public void builtInGameThemeIsLoadedAndLocked() {
        clickView(page.findViewById(R.id.OptionsTheme_GameLayout));
        pick(1);
        assertEquals(activity.getString(R.string.theme_old), current().getName());
        assertTrue(Theme.OLD_THEME.getBoolean());
        assertEquals(View.INVISIBLE, page.getTreeView().getVisibility());
    }

    /** A new theme is stored under its trimmed, file-safe name and becomes current. */
    @Test
    public void newThemeIsStoredUnderItsCleanedName() {
        createTheme("  Blue/Sky? ");
        assertTrue(file("Blue-Sky_").exists());
        assertEquals("Blue-Sky_", current().getName());
        assertEquals(View.VISIBLE, page.getTreeView().getVisibility());
        assertEquals(3, page.getThemes().size());
    }

    /** A new theme under a name that exists is refused with a message. */
    @Test
    public void themeWithAnExistingNameIsRefused() {
        String name = activity.getString(R.string.theme_default);
        createTheme(name);
        assertEquals(activity.getString(R.string.theme_exists, name), shadowOf(dialog()).getMessage());
        assertFalse(file(name).exists());
        assertEquals(2, page.getThemes().size());
    }

    /** The menu renames the theme's file, then deletes it and falls back to the default. */
    @Test
    public void themeIsRenamedThenDeleted() {
        createTheme("Sky");
        rename("Sea");
        assertFalse(file("Sky").exists());
        assertTrue(file("Sea").exists());
        assertEquals("Sea", current().getName());

        clickView(page.findViewById(R.id.OptionsTheme_Button));
        pick(1);
        clickView(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(file("Sea").exists());
        assertFalse(current().isEditable());
        assertEquals(2, page.getThemes().size());
    }

    /** A rename cleans the name as creating does, and a blank name keeps the theme's. */
    @Test
    public void renamedThemeNameIsCleanedAndNeverBlank() {
        createTheme("Sky");
        rename(" Sea/Sky ");
        assertTrue(file("Sea-Sky").exists());
        rename(" ");
        assertEquals("Sea-Sky", current().getName());
    }

    /** A colour and a size edited from the element tree are stored in the theme file. */
    @Test
    public void editedColourAndSizeAreStored() {
        createTheme("Sky");
        ThemeFile stored = new ThemeFile(activity, "Sky.theme");
        clickEntry(Theme.CARDS_COLOR);
        touch(dialog().findViewById(R.id.ThemeColor_RedComponent), 0);
        dismiss();
        assertTrue(stored.load());
        assertEquals(0xFF00FFFF, Theme.CARDS_COLOR.getColor());

        clickEntry(Theme.POPUP_TEXT_SIZE);
        View bar = dialog().findViewById(R.id.ThemeValue_SeekBar);
        touch(bar, bar.getWidth());
        assertEquals(32f, Theme.POPUP_TEXT_SIZE.getSize(), 0f);
        touch(bar, 0);
        dismiss();
        assertTrue(stored.load());
        assertEquals(8f, Theme.POPUP_TEXT_SIZE.getSize(), 0f);
    }
}
