package com.telsafen.android.ui.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The options list and the pages that change how the play page behaves and is arranged. */
@RunWith(RobolectricTestRunner.class)
public class PlayOptionsPagesTest extends OptionsTestBase {

    /** The list offers the pages, the ads page only without premium; back returns to play. */
    @Test
    public void optionsListOpensItsPagesAndLeavesToThePlayPage() {
        GamePlay game = startGame();
        VictoryStylePage victory = open(VictoryStylePage.class);
        back();
        ListView list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        assertTrue(list.getItemAtPosition(list.getCount() - 1) instanceof AdsPage);
        assertArrayEquals(new Command[]{Command.ABOUT}, victory.getMenu());
        back();
        assertSame(game.getPage(), activity.getCurrentPage());

        activity.getSettings().set(Flag.PREMIUM, true);
        activity.showOptionsPage();
        idle();
        list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        for (int i = 0; i < list.getCount(); i++)
            assertFalse(list.getItemAtPosition(i) instanceof AdsPage);
    }

    /** Orientation applies at once; a mirrored layout moves the pack on the play page. */
    @Test
    public void gameStyleRowsTurnTheScreenAndMirrorThePlayPage() throws Exception {
        GamePlay game = startGame();
        int packLeft = game.getPack().getBounds().left;
        open(GameStylePage.class);
        clickRow(EnumKey.ORIENTATION.getKey());
        pick(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        clickRow(Flag.MIRROR_LAYOUT.getKey());
        assertTrue(activity.getSettings().get(Flag.MIRROR_LAYOUT));
        // With auto pause off, the play page's clock goes on.
        clickRow(EnumKey.AUTO_PAUSE_DELAY.getKey());
        pick(0);
        back();
        back();
        assertNotEquals(packLeft, game.getPack().getBounds().left);
        // A touch starts the clock again after the options.
        game.touchDown(0, 0);
        int shown = timer(game);
        // The clock reads the real time, so the test waits for the next second.
        for (long end = System.currentTimeMillis() + 5000; timer(game) == shown && System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(timer(game) > shown);

        // The turned screen's size places the cards at once, on the thread that draws them.
        View view = game.getGameView();
        Rect pack = new Rect(game.getPack().getBounds());
        view.layout(0, 0, view.getHeight(), view.getWidth());
        assertEquals(view.getWidth(), game.getScreen().width());
        assertNotEquals(pack, game.getPack().getBounds());
    }

    private static int timer(GamePlay game) throws ReflectiveOperationException {
        Field timer = Title.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return timer.getInt(((GamePage) game.getPage()).getTitleView());
    }

    /** With "don't ask" set on the page, a restart on the play page asks nothing. */
    @Test
    public void confirmationRowStopsTheRestartQuestion() {
        GamePlay game = startGame();
        open(ConfirmationListPage.class);
        clickRow(Flag.DONT_ASK_RESTART.getKey());
        assertTrue(activity.getSettings().get(Flag.DONT_ASK_RESTART));
        back();
        back();
        game.doCommand(Command.RESTART, null);
        idle();
        assertTrue(dialog() == null || dialog().findViewById(R.id.Question_Text) == null);
    }

    /** The ads page toggles its flags. */
    @Test
    public void adsPageTogglesAdSound() {
        boolean sound = activity.getSettings().get(Flag.ENABLE_ADS_SOUND);
        open(AdsPage.class);
        clickRow(Flag.ENABLE_ADS_SOUND.getKey());
        assertEquals(!sound, activity.getSettings().get(Flag.ENABLE_ADS_SOUND));
    }

    /** The toolbar page moves the play page's toolbar. */
    @Test
    public void toolbarPageMovesThePlayPageToolbar() {
        GamePlay game = startGame();
        GamePage page = (GamePage) game.getPage();
        int top = page.getToolbar().getTop();
        open(ToolbarPage.class);
        clickRow(EnumKey.PORTRAIT_TOOLBAR.getKey());
        int current = activity.getSettings().get(EnumKey.PORTRAIT_TOOLBAR);
        pick(current == 0 ? 1 : 0);
        back();
        back();
        assertNotEquals(top, page.getToolbar().getTop());

        // A toolbar on top lies below the full-width title, and the game area below both.
        open(ToolbarPage.class);
        clickRow(EnumKey.PORTRAIT_TOOLBAR.getKey());
        pick(2);
        back();
        back();
        assertTrue(page.getToolbar().getTop() >= page.getTitleView().getBottom());
        assertTrue(page.getGameView().getTop() >= page.getToolbar().getBottom());
    }
}
