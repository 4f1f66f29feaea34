/*
 * Draws every home-screen widget from the stored widgetIconId and makes a tap on it start
 * MainActivity. onUpdate reads the setting from the application object, turns that grid position
 * into a marker drawable through ImageAdapter, and passes each widget id to updateAppWidget. Other
 * code can also call updateAppWidget directly with a drawable of its choice.
 */
package org.melvoBex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen widget: the chosen icon, which opens the app.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int iconId = ((ApplicationContext) context.getApplicationContext()).widgetIconId;
		for (int appWidgetId : appWidgetIds) {
			// widgetIconId is an ImageAdapter position: 2 gives the marker of action 3, and the
			// default 0 gives the marker of action 1.
			updateAppWidget(context, appWidgetManager, appWidgetId, ImageAdapter.getDrawableId(iconId));
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			int drawableId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setImageViewResource(R.id.widget_icon, drawableId);
		Intent intent = new Intent(context, MainActivity.class);
		views.setOnClickPendingIntent(R.id.widget_icon,
				PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
