package com.telsafen.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.telsafen.android.select.AllGamesListAdapter;
import com.telsafen.android.select.GameInfo;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

import java.util.Vector;

/**
 * Configure activity of the shortcut widget: lists every game by name, the built-in and the custom
 * games sorted together as in the "All games" list. A tap stores the game for the widget id, has
 * the widget's provider update that widget and returns RESULT_OK; back leaves RESULT_CANCELED, so
 * the home screen drops the widget.
 */
public class ShortcutWidgetConfigure extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, result);

        final Vector<GameInfo> games = AllGamesListAdapter.sortedGames(this);
        String[] names = new String[games.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = games.get(i).getName();

        setContentView(R.layout.list_page);
        ListView list = findViewById(R.id.ListPage_List);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.game_list_item, R.id.GameItem_Title, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            GameInfo game = games.get(position);
            getSharedPreferences(WIDGET_PREF, MODE_PRIVATE).edit()
                    .putString(WIDGET_GAME_NAME + appWidgetId, game.getName())
                    .putInt(WIDGET_GAME_ID + appWidgetId, game.getId()).apply();
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(getPackageName())
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    // ---- BaseActivity hooks this activity does not use

    @Override
    public void showKeyboard(View view) {
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public boolean isGooglePlayServicesAvailable() {
        return false;
    }

    @Override
    public boolean isFixedFavorites() {
        return false;
    }

    @Override
    public int[] getDefaultFavoritesIds() {
        return new int[0];
    }

    @NonNull
    @Override
    public String getBackupFolderName() {
        return "";
    }
}
