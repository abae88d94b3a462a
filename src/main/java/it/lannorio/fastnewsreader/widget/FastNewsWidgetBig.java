package it.lannorio.fastnewsreader.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import it.lannorio.fastnewsreader.service.FetchDataAndUpdateWidgetsTask;

/**
 * The big widget: UpdateWidgetServiceBig gives it the list of the latest items.
 */
public class FastNewsWidgetBig extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FetchDataAndUpdateWidgetsTask.updateBigWidgets(context);
	}
}
