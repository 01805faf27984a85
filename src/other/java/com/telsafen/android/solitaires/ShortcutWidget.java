/*
 * Builds the home-screen shortcut widget: it shows the game name saved for the widget's id and,
 * when tapped, starts LaunchActivity with an auto-start action and that id. The instance override
 * only forwards to the static method with the arguments reordered.
 */
package com.telsafen.android.solitaires;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.telsafen.android.ui.LaunchActivity;

public class ShortcutWidget extends ShortcutWidgetBase {

    @Override
    protected void updateWidget(Context context, int appWidgetId, AppWidgetManager appWidgetManager, SharedPreferences prefs) {
        updateWidget(context, appWidgetManager, prefs, appWidgetId);
    }

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int appWidgetId) {        
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.shortcut);

		// The saved name is keyed by the widget id; when none is stored, the label keeps the
		// layout's text.
		String name = prefs.getString("widget_game_name" + String.valueOf(appWidgetId), null);
		if (name != null) 
			view.setTextViewText(R.id.ShortcutLabel, name);
		
        Intent launchIntent = new Intent(context, LaunchActivity.class);
        launchIntent.setAction("com.telsafen.android.AUTO_START");
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	// Using the widget id as request code keeps each widget's PendingIntent separate, since
    	// intents differing only in extras would otherwise share one. From Android 12 a mutability
    	// flag is required.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_MUTABLE);

    	view.setOnClickPendingIntent(R.id.ShortcutLayout, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, view);
	}	
}
