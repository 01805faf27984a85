/*
 * Drives each look page with the helpers of `OptionsTestBase`. Rows are clicked by setting key,
 * dialog entries are picked by index, and the title's back button leaves each page. Tests that
 * call `startGame` first leave a play page under the options, so that going back shows whether the
 * change reached that game.
 */
package com.telsafen.android.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.TextKey;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitairelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The pages for the background, cards, card back and victory panel, and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class LookOptionsPagesTest extends OptionsTestBase {

    private AdapterView<?> list(int id) {
        // Looks in the current page's view, since each `open` or `back` changes the current page.
        return activity.getCurrentPage().getPageView().findViewById(id);
    }

    /** The type swaps the gradient rows (both colours) for the image rows; the play page follows. */
    @Test
    public void backgroundTypeSwapsItsRowsAndTheGameBackground() {
        startGame();
        open(BackgroundPage.class);
        // Each colour row opens the picker, which is dismissed unchanged. `clickRow` fails if a
        // row is missing, so this proves both gradient colours are shown.
        clickRow(ColorKey.BACKGROUND_COLOR1.getKey());
        dismiss();
        clickRow(ColorKey.BACKGROUND_COLOR2.getKey());
        dismiss();
        clickRow(Flag.BACKGROUND_TYPE.getKey());
        // Entry 0 sets the background type flag to false, the image type, which brings in the
        // tiled-image row.
        pick(0);
        assertFalse(activity.getSettings().get(Flag.BACKGROUND_TYPE));
        clickRow(Flag.TILED_IMAGE.getKey());
        assertTrue(activity.getSettings().get(Flag.TILED_IMAGE));
        back();
        // Back on the play page, the background has followed the image type.
        assertFalse(activity.getBackground().isGradient());
    }

    /** The gallery's image is stored as background.jpg, subsampled to the display. */
    @Test
    public void pickedImageIsStoredScaledToTheDisplay() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1600×1200 image is expected to be stored at 800×600, half of each side, for the test
        // display.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these PNG bytes for the gallery URI.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Image type first, so the background-image row is present to click.
        activity.getSettings().set(Flag.BACKGROUND_TYPE, false);
        open(BackgroundPage.class);
        clickRow(TextKey.BACKGROUND_IMAGE.getKey());
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The row asks for any image type from the gallery.
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        String path = activity.getSettings().get(TextKey.BACKGROUND_IMAGE);
        assertTrue(path, path.endsWith("/background.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the stored image's dimensions, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(800, bounds.outWidth);
        assertEquals(600, bounds.outHeight);
    }

    /** A custom type shows its rows (no frame colour without a frame); a grid pick reaches the play page. */
    @Test
    public void cardBackPickedInTheGridReachesThePlayPage() {
        GamePlay game = startGame();
        open(CardBackPage.class);
        clickRow(R.id.CardBack_List, EnumKey.CARDBACK_TYPE.getKey());
        // Type 1 shows five rows and type 0 only one.
        pick(1);
        assertEquals(5, list(R.id.CardBack_List).getCount());
        clickRow(R.id.CardBack_List, EnumKey.CARDBACK_TYPE.getKey());
        pick(0);
        assertEquals(1, list(R.id.CardBack_List).getCount());
        // The grid position becomes the stored card back number, here 2.
        click(list(R.id.CardBack_Grid), 2);
        assertEquals(2, (int) activity.getSettings().get(IntKey.CARD_BACK));
        back();
        // Two backs leave the card back page and then the options list, returning to the play
        // page.
        back();
        assertEquals(2, game.getCardData().getBackNumber());
    }

    /** Custom colours add their rows, the rank size bar stores the size, the play page gets new cards. */
    @Test
    public void cardsPageStoresRankSizeAndRebuildsThePlayCards() {
        GamePlay game = startGame();
        CardData cards = game.getCardData();
        open(CardsPage.class);
        AdapterView<?> rows = list(R.id.OptionsCards_List);
        int count = rows.getCount();
        clickRow(R.id.OptionsCards_List, Flag.CUSTOM_CARD_COLORS.getKey());
        // Turning on custom colours adds rows to the list.
        assertTrue(rows.getCount() > count);
        for (int i = 0; i < rows.getCount(); i++)
            if (((OptionsItem) rows.getItemAtPosition(i)).getKey().equals(IntKey.CARD_RANK_SIZE.getKey()))
                ((SeekBar) rows.getAdapter().getView(i, null, rows).findViewById(R.id.OptionsItem_SeekBar)).setProgress(10);
        assertEquals(25, activity.getSettings().getCardRankSize());
        back();
        back();
        // The play page holds a new `CardData` object after the cards page closes.
        assertNotSame(cards, game.getCardData());
    }

    /** The victory page's popup and flag rows. */
    @Test
    public void victoryStyleRowsChangeTheirSettings() {
        open(VictoryStylePage.class);
        clickRow(EnumKey.VICTORY_LEFT_BUTTON.getKey());
        // The picked entry index is stored as the button setting.
        pick(1);
        assertEquals(1, (int) activity.getSettings().get(EnumKey.VICTORY_LEFT_BUTTON));
        clickRow(Flag.VICTORY_FULLSCREEN.getKey());
        assertTrue(activity.getSettings().get(Flag.VICTORY_FULLSCREEN));
    }

    /** A grid colour confirmed with OK is stored and kept among the recent colours. */
    @Test
    public void colourPickerStoresTheChosenColour() {
        open(BackgroundPage.class);
        clickRow(ColorKey.BACKGROUND_COLOR2.getKey());
        // Grid cell 8 is red; OK stores it.
        click(dialog().findViewById(R.id.ColorSelect_ColorGrid), 8);
        clickView(dialog().findViewById(R.id.ColorSelect_OK));
        assertEquals(Color.RED, (int) activity.getSettings().get(ColorKey.BACKGROUND_COLOR2));
        // The recent colours are kept as integers, each followed by ';'.
        assertTrue(activity.getSettings().get(TextKey.USER_COLORS).contains(Color.RED + ";"));
    }
}
