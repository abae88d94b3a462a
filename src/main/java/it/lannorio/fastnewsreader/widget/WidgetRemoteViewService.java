/*
 * Gives the widget host a WidgetListViewFactory for each list adapter request and passes it the
 * request's intent, which carries the widget id.
 */
package it.lannorio.fastnewsreader.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewService extends RemoteViewsService {
	
	public WidgetRemoteViewService() { 
		super();
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListViewFactory(this.getApplicationContext(), intent);
	}
}
