/*
 * Rebuilds shortcut widgets whenever the system asks for an update. onUpdate opens the widget
 * preferences once and passes each id to updateWidget, which sets the label, attaches the tap
 * intent and pushes the views. Subclasses choose the activity that a tap opens.
 */
package com.telsafen.android.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

/**
 * Home-screen shortcut to one game. Each widget shows the game name stored for its id, and a tap
 * sends the launch activity the AUTO_START action with the widget id, from which the activity finds
 * the stored game.
 */
public class ShortcutWidgetBase extends AppWidgetProvider {
    private final Class<? extends Activity> mLaunchActivity;

    /**
     * Subclasses pass the activity class that the shortcut's tap launches.
     */
    protected ShortcutWidgetBase(Class<? extends Activity> launchActivity) {
        mLaunchActivity = launchActivity;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(BaseActivity.WIDGET_PREF, Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, prefs, appWidgetId);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int appWidgetId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.shortcut);

        // The key is the prefix plus the decimal id, so widget 7 reads WIDGET_GAME_NAME + "7"; if
        // no name is stored, the layout's own label stays.
        String name = prefs.getString(BaseActivity.WIDGET_GAME_NAME + String.valueOf(appWidgetId), null);
        if (name != null)
            view.setTextViewText(R.id.ShortcutLabel, name);

        Intent launchIntent = new Intent(context, mLaunchActivity);
        launchIntent.setAction("com.telsafen.android.AUTO_START");
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each widget gets a distinct PendingIntent that
        // keeps its own id extra. From Android S a mutability flag is required.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE);

        view.setOnClickPendingIntent(R.id.ShortcutLayout, pendingIntent);
        // Replaces the views of this widget id only.
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }
}
