package com.telsafen.android.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared setup of the ads, backup and widget tests: a started program whose deals and moves
 * finish at once, a custom game made as the editor saves it, and a stored game one move from its
 * end, which the program resumes like any stored game.
 */
public final class PlayFixture {
    /** A Freecell deal with every card on its foundation but the king of the first suit. */
    private static final String NEARLY_WON = "F0:ABCDEFGHIJKL,F1:NOPQRSTUVWXYZ,F2:abcdefghijklm,F3:nopqrstuvwxyz,T0:M";

    private PlayFixture() {
    }

    /** Stores flags before the program starts, as a previous run would have left them. */
    public static void presetFlags(Flag... flags) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (Flag flag : flags)
            editor.putBoolean(flag.getKey(), true);
        editor.commit();
    }

    public static LaunchActivity launch() {
        return launch(LaunchActivity.class);
    }

    public static <T extends GameActivity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        activity.getSettings().set(Flag.DEAL_ANIMATION, false);
        activity.getSettings().set(Flag.ANIMATION, false);
        activity.getSettings().set(Flag.CARDS_SETTINGS_SHOWN, true);
        return activity;
    }

    /** A new Freecell game saved as the custom game editor saves it. */
    public static CustomGameInfo newGame(GameActivity activity) {
        CustomGameInfo info = new CustomGameInfo(activity, CustomGameType.FREECELL_TYPE);
        info.getGame().setName("Evening Freecell");
        info.getGame().save();
        return info;
    }

    /** Resumes the game from a stored state one move from the end. */
    public static GamePlay startNearlyWon(GameActivity activity, CustomGameInfo info) {
        activity.getStorage().storeStateV2(info.getId(), -1,
                "time:5000\nstart:" + NEARLY_WON + "\nsnapshot:" + NEARLY_WON + "\n");
        activity.startGame(info, true, false);
        ShadowLooper.idleMainLooper();
        return (GamePlay) ((GamePage) activity.getCurrentPage()).getGame();
    }

    /** Plays the last move: the collect command puts the king on its foundation. */
    public static GamePlay win(GameActivity activity, CustomGameInfo info) {
        GamePlay game = startNearlyWon(activity, info);
        game.doCommand(Command.COLLECT, null);
        ShadowLooper.idleMainLooper();
        return game;
    }

    /** Clicks the row of the current page's list that shows the text. */
    public static void clickRow(GameActivity activity, int textId) {
        ListView list = activity.getCurrentPage().getPageView().findViewById(R.id.ListPage_List);
        int position = shadowOf(list).findIndexOfItemContainingText(activity.getString(textId));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }
}
