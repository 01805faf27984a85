/*
 * Checks that values written through one Settings reach the stored preferences, so a new Settings
 * built on the same activity reads them back. It also checks that rejected or malformed stored
 * values read back as defaults or null. Each test works on a LaunchActivity started by
 * FoundationTestSupport. The last test saves swipe gestures by command id, clears them and reloads
 * them through a new Settings.
 */
package com.telsafen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.FoundationTestSupport;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.SwipeGesture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private LaunchActivity activity;

    @Before
    public void setUp() {
        activity = FoundationTestSupport.launch().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        FoundationTestSupport.joinLoaders();
    }

    @Test
    public void eachKeyTypeIsKeptAcrossANewSettings() {
        Settings settings = activity.getSettings();
        settings.set(Flag.DEAL_ANIMATION, false);
        settings.set(IntKey.SOUND_LEVEL, 7);
        settings.set(EnumKey.ANIMATION_SPEED, 3);
        settings.set(ColorKey.SUIT2, 0xff123456);
        settings.set(TextKey.CARDBACK_IMAGE, "back.png");
        settings.setAutoplay(5, Settings.Autoplay.ONE);

        // A second instance sees only what was persisted, so each assertion below proves a write
        // rather than a value held by the first instance.
        Settings again = new Settings(activity);
        assertFalse(again.get(Flag.DEAL_ANIMATION));
        assertEquals(7, again.get(IntKey.SOUND_LEVEL));
        assertEquals(3, again.get(EnumKey.ANIMATION_SPEED));
        assertEquals(0xff123456, again.get(ColorKey.SUIT2));
        // The text key is stored under a preference name other than its own, so the raw stored
        // string is checked separately from the typed read.
        assertEquals("back.png", again.getPreferences().getString("CARDBACK_IMAGE_FILE", null));
        assertEquals("back.png", again.get(TextKey.CARDBACK_IMAGE));
        assertEquals(Settings.Autoplay.ONE, again.getAutoplay(5));
    }

    @Test
    public void badValuesAreNotKeptAndReadAsDefaults() {
        Settings settings = activity.getSettings();
        // A sound level of 11 is refused: set returns false and the level reads back as the
        // default.
        assertFalse(settings.set(IntKey.SOUND_LEVEL, 11));
        // Whether or not set keeps index 5, it reads back as the key's default.
        settings.set(EnumKey.ANIMATION_SPEED, 5);
        settings.set(TextKey.LANGUAGE, "de");
        // The empty string after "de" makes the language read as null.
        settings.set(TextKey.LANGUAGE, "");
        // This writes a non-number under the colour's key without going through set; it reads back
        // as 0xff000000.
        settings.getPreferences().edit().putString(ColorKey.SUIT0.getKey(), "red").apply();

        Settings again = new Settings(activity);
        assertEquals(IntKey.SOUND_LEVEL.getDefaultValue(), again.get(IntKey.SOUND_LEVEL));
        assertEquals(EnumKey.ANIMATION_SPEED.getDefaultValue(), again.get(EnumKey.ANIMATION_SPEED));
        assertNull(again.get(TextKey.LANGUAGE));
        assertEquals(0xff000000, again.get(ColorKey.SUIT0));
    }

    @Test
    public void everyCommandIdLeadsBackToItsCommand() {
        for (Command command : Command.values())
            assertSame(command, Command.Companion.getById(command.getId()));

        // Gestures are stored by command id, so both former holders of 153 must survive a reload.
        activity.getGestures().put(SwipeGesture.LEFT_TO_RIGHT2, Command.SHARE_GAME);
        activity.getGestures().put(SwipeGesture.LEFT_TO_RIGHT3, Command.MOVE_NO_COLLECT_AVAILABLE_MENU);
        activity.getSettings().saveGestures(activity);
        // The map is cleared first so the checks below can only pass on reloaded entries.
        activity.getGestures().clear();
        new Settings(activity).loadGestures(activity);
        assertSame(Command.SHARE_GAME, activity.getGestures().get(SwipeGesture.LEFT_TO_RIGHT2));
        assertSame(Command.MOVE_NO_COLLECT_AVAILABLE_MENU, activity.getGestures().get(SwipeGesture.LEFT_TO_RIGHT3));
    }
}
