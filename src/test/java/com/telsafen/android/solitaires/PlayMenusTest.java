/*
 * Checks the play page's commands and menus: toolbar menus, redeal, shuffle, customization,
 * per-game autoplay, leaving a game, rules, FAQ, About and the options page. Each test starts a
 * built-in game with play(), then issues commands or opens menus and picks rows. It uses
 * PlayTestBase helpers that read the popup's private item list by reflection and touch the row's
 * position. Questions are read with message() and confirmed with yes(). Settings changed in one
 * step, such as a customization mask or a flag, are read by later steps of the same test, so the
 * order of steps matters.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.select.SelectPage;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.CustomizationPage;
import com.telsafen.android.ui.options.OptionsMainPage;
import com.telsafen.android.ui.popup.MenuPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Redeal, shuffle, customization, per-game autoplay, the menus, leaving, rules and the other pages. */
@RunWith(RobolectricTestRunner.class)
public class PlayMenusTest extends PlayTestBase {

    /**
     * The game menu of an uncustomized game, compared as a list, so the order counts; a redeal
     * customization adds REDEAL.
     */
    private static final Command[] GAME_MENU = {Command.START, Command.RESTART, Command.STATISTICS,
            Command.CUSTOMIZATION, Command.AUTOPLAY_SETTINGS};

    @Test
    public void toolbarMenusListTheirCommandsAndRunOnlyEnabledOnes() throws Exception {
        play(KLONDIKE);
        // The toolbar: undo, redo, game menu, move menu, hint, more menu.
        tapToolbar(2);
        assertEquals(Arrays.asList(GAME_MENU), menuCommands());
        // Restart only asks first; nothing is restarted until the question is answered.
        pick(Command.RESTART);
        assertEquals(activity.getString(R.string.restart_question), message());

        // Button 3 opens the move menu.
        tapToolbar(3);
        assertEquals(Arrays.asList(Command.QUICK_UNDO_REDO, Command.SET_BOOKMARK, Command.BACK_BOOKMARK), menuCommands());
        MenuPopup moves = menu();
        // With no bookmark, going back to one is offered disabled and does nothing.
        assertFalse(isEnabled(Command.BACK_BOOKMARK));
        pick(Command.BACK_BOOKMARK);
        // Picking a disabled row leaves the same menu open.
        assertSame(moves, activity.getPopupLayer().getContent());

        tapToolbar(5);
        // Only checks that these commands are present, not the full list or its order.
        assertTrue(menuCommands().containsAll(Arrays.asList(Command.SELECT_GAME, Command.START_RANDOM, Command.DEMO,
                Command.RULES, Command.OPTIONS, Command.FAQ, Command.ABOUT)));
        // Back fades the open menu out, then hides it and frees the back key; the game stays.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Just after back, the layer is still visible while the menu fades.
        assertEquals(View.VISIBLE, activity.getPopupLayer().getVisibility());
        // Advancing the looper by one second lets the fade finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, activity.getPopupLayer().getVisibility());
        // With nothing open, onBackKey returns false, leaving the key to the page.
        assertFalse(activity.getPopupLayer().onBackKey());
        assertSame(game, shownGame());

        // Combining the game and move menus, as the toolbar options page does, changes the open page.
        activity.getSettings().set(Flag.COMBINE_GAME_AND_MOVES, true);
        // The flag is applied only when the layout is rebuilt.
        activity.updatePlayPageLayout();
        tapToolbar(2);
        // Combined, button 2's menu now also lists the bookmark commands.
        assertTrue(menuCommands().contains(Command.SET_BOOKMARK));
    }

    @Test
    public void redealAsksAndStopsWhenNoneIsLeft() throws Exception {
        play(KLONDIKE);
        // Without a redeal customization, REDEAL only reports that redeal is disabled.
        command(Command.REDEAL);
        assertEquals(activity.getString(R.string.disable_redeal), message());

        // Klondike customized with two redeals offers the redeal in its game menu.
        activity.setCustomization(KLONDIKE, Customization.TWO_REDEAL.getMask());
        // Restarting Klondike picks up the new mask.
        play(KLONDIKE);
        command(Command.GAME_MENU);
        assertTrue(menuCommands().contains(Command.REDEAL));
        // Each redeal asks first, then counts up: 1 after the first and 2 after the second; the
        // menu is reopened each round because picking a row closes it.
        for (int redeal = 1; redeal <= 2; redeal++) {
            pick(Command.REDEAL);
            assertEquals(activity.getString(R.string.redeal_question), message());
            yes();
            assertEquals(redeal, game.getRedealCurrent());
            command(Command.GAME_MENU);
        }
        // A third try only says no redeal is left, and the count stays at 2.
        pick(Command.REDEAL);
        assertEquals(activity.getString(R.string.no_more_redeal), message());
        assertEquals(2, game.getRedealCurrent());
    }

    @Test
    public void shuffleMixesTheLayoutAndClearsUndo() throws Exception {
        // The shuffle command is offered for Golf only with the SHUFFLE customization.
        activity.setCustomization(GOLF, Customization.SHUFFLE.getMask());
        play(GOLF);
        Pile[] piles = game.getPiles();
        // Tapping the pack makes one move, so there is something to undo before the shuffle.
        tap(game.getGameView(), game.getPack().getBounds().centerX(), game.getPack().getBounds().centerY());
        assertTrue(game.getMoves().isUndoAvailable());
        String before = game.createSnapshotV2();
        int[] sizes = Arrays.stream(piles).mapToInt(Pile::getSize).toArray();

        command(Command.GAME_MENU);
        assertTrue(isEnabled(Command.SHUFFLE));
        pick(Command.SHUFFLE);
        assertEquals(activity.getString(R.string.shuffle_question), message());
        yes();
        // The layout changes, each pile keeps its card count, and the undo history is cleared.
        assertNotEquals(before, game.createSnapshotV2());
        assertTrue(Arrays.equals(sizes, Arrays.stream(piles).mapToInt(Pile::getSize).toArray()));
        assertFalse(game.getMoves().isUndoAvailable());
    }

    @Test
    public void customizationIsSavedAndAppliedOnConfirmation() {
        play(KLONDIKE);
        command(Command.CUSTOMIZATION);
        CustomizationPage page = (CustomizationPage) activity.getCurrentPage();
        ListView list = page.getPageView().findViewById(R.id.ListPage_List);
        int mask = Customization.TWO_REDEAL.getMask();
        // Clicks the row whose item id equals the mask, passing the mask as the id as a real click
        // would.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == mask)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, mask);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("0," + mask + ";", activity.getSettings().getCustomizationData());
        assertEquals(activity.getString(R.string.customize_apply_question), message());
        yes();
        // Applying keeps the same GamePlay object and gives it the new mask, which turns redeal
        // on.
        assertSame(game, shownGame());
        assertEquals(mask, game.getCustomization());
        assertTrue(game.isEnableRedeal());
        // The title adds the customization's title in parentheses.
        assertEquals("Klondike (" + activity.getString(R.string.customize_2_redeal_title) + ")",
                ((PlayPage) activity.getCurrentPage()).getTitleView().getText());
    }

    @Test
    public void autoplaySettingOverridesTheGame() {
        play(KLONDIKE);
        command(Command.AUTOPLAY_SETTINGS);
        // The rows follow Autoplay's ordinal order, so OFF.ordinal() is the row for off; row 0 is
        // checked at first.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        clickItem(Settings.Autoplay.OFF.ordinal());
        assertEquals(Settings.Autoplay.OFF, activity.getSettings().getAutoplay(KLONDIKE));
        // The setting reaches the running game at once as AUTOPLAY_DISABLED.
        assertEquals(Game.AUTOPLAY_DISABLED, game.getAutoplayType());
    }

    @Test
    public void leavingSavesTheGameForARandomOneOrTheList() {
        GamePlay left = play(KLONDIKE);
        command(Command.START_RANDOM);
        // Starting a random game first stores the game being left under puzzle number -1.
        assertTrue(activity.getStorage().hasStoreStateV2(KLONDIKE, -1));
        game = shownGame();
        assertNotSame(left, game);

        command(Command.SELECT_GAME);
        assertTrue(activity.getCurrentPage() instanceof SelectPage);
        // On the list, no game is current, shown as id -1.
        assertEquals(-1, activity.getSettings().getCurrentGameID());
    }

    @Test
    public void rulesPageShowsTheGamesRules() throws Exception {
        play(KLONDIKE);
        command(Command.MORE_MENU);
        pick(Command.RULES);
        View page = activity.getCurrentPage().getPageView();
        assertEquals(game.getGameInfo().getPurpose(activity),
                ((TextView) page.findViewById(R.id.RulesPage_PurposeText)).getText().toString());
        // Only checks that the rules text has a known phrase, not the whole text.
        assertTrue(((TextView) page.findViewById(R.id.RulesPage_Text)).getText().toString().contains("4 foundation piles"));
        // The author line is hidden for Klondike's rules.
        assertEquals(View.GONE, page.findViewById(R.id.RulesPage_Author).getVisibility());
    }

    @Test
    public void screenHeightFaqAboutAndOptions() throws Exception {
        // This flag puts the portrait height commands into the More menu.
        activity.getSettings().set(Flag.PORTRAIT_HEIGHT_IN_MENU, true);
        play(KLONDIKE);
        command(Command.MORE_MENU);
        pick(Command.PORTRAIT_HEIGHT_2_3);
        assertTrue(activity.getSettings().get(Flag.PORTRAIT_HEIGHT_2_3));
        command(Command.MORE_MENU);
        pick(Command.PORTRAIT_HEIGHT_FULL);
        // The full-height command clears the flag that the 2/3 command set.
        assertFalse(activity.getSettings().get(Flag.PORTRAIT_HEIGHT_2_3));

        command(Command.FAQ);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        // FAQ starts a VIEW intent for the address in the faq_url string.
        assertEquals(activity.getString(R.string.faq_url), faq.getDataString());

        command(Command.ABOUT);
        assertTrue(message().startsWith(activity.getString(R.string.app_name)));

        command(Command.OPTIONS);
        // Idles so the options page is shown before it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentPage() instanceof OptionsMainPage);
    }
}
