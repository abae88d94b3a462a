/*
 * Refreshes the small widgets through FetchDataAndUpdateWidgetsTask whenever the system asks,
 * passing only the context and not the widget ids.
 */
package it.lannorio.fastnewsreader.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import it.lannorio.fastnewsreader.service.FetchDataAndUpdateWidgetsTask;

/**
 * The small widget: UpdateWidgetServiceSmall fills it with the latest item.
 */
public class FastNewsWidgetSmall extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FetchDataAndUpdateWidgetsTask.updateSmallWidgets(context);
	}
}
