/*
 * Refreshes the large list widgets named in the start intent. It makes sure the shared Globals
 * database and latest-items list exist, reloading the list when it is over a minute old. If the
 * list is empty it starts the alarm update service and stops. Otherwise it gives each widget a
 * RemoteViews whose list is filled by WidgetRemoteViewService, with one click template. If any
 * item still lacks its bitmap, it starts a WidgetNetAllImagesTask to fetch the missing images.
 */
package it.lannorio.fastnewsreader.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import it.lannorio.fastnewsreader.Databases.ItemsDatabase;
import it.lannorio.fastnewsreader.FastNewsReaderActivity;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.service.AlarmUpdateService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UpdateWidgetServiceBig extends UpdateWidgetService {

		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The platform's default onStartCommand calls onStart, so all the work below still runs
		// through this path.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onStart(Intent intent, int startId) { 
    	Log.i(LOG, "onStart Widget Big Called");
    	Context ctx = getApplicationContext();
    	if (intent == null) { 
    		return;
    	}
    	int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    	if ((allWidgetIds==null) || (allWidgetIds.length==0)) { 
    		return;
    	}
    	
    	// The last argument is 100 scaled by screen density and truncated, e.g. 200 at density
    	// 2.0.
    	ImageLoader imageLoader = 
    		new ImageLoader(getApplicationContext(), R.drawable.icon, R.drawable.icon, 
					 (int) (100 * getResources().getDisplayMetrics().density));
    	
    	Globals globals = Globals.getInstance();
    	if (globals.db == null) { 
    		globals.db = new ItemsDatabase(getApplicationContext(), "FEEDSDB", null, 1);
    	}
    	// reload the latest entries if missing or older than a minute
    	if ((globals.filist == null) || ((System.currentTimeMillis() - globals.filistLastTimeFetched) > 60000)) { 
    		// Reads the 10 newest entries and stamps the time, which later calls compare against
    		// the 60000 ms limit.
    		globals.filist = globals.db.readLatestEntries(10);
    		globals.filistLastTimeFetched = System.currentTimeMillis();
    	}
    	
    	// Nothing to show yet: instead of touching the widgets, the update service is started and
    	// this call ends.
    	if ((globals.filist == null) || (globals.filist.length <= 0)) { 
    		Intent srvintent = new Intent(ctx, AlarmUpdateService.class);
			ctx.startService(srvintent);
    		return;
    	}
    	
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx); 
		ComponentName thisWidget = new ComponentName(getApplicationContext(), FastNewsWidgetSmall.class);
		int[] directWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Log.d(LOG , "From Intent: " + String.valueOf(allWidgetIds.length));
		Log.d(LOG ,"Direct: " + String.valueOf(directWidgetIds.length));
		for (int widgetId : allWidgetIds) { 
			
			// The widget id extra is read back by the WidgetListViewFactory constructor to tag its
			// log output and row links.
			Intent svcIntent=new Intent(ctx, WidgetRemoteViewService.class);
			svcIntent.putExtra("it.lannorio.fastnewsreader.WidgetId", widgetId);
		    Log.d(LOG, "Widget Id " + Integer.toString(widgetId));	
		    
			RemoteViews remoteViews;
	        remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout_big);
	        remoteViews.setRemoteAdapter(R.id.widgetItemListBig, svcIntent);
	        
	        Intent clickIntent = new Intent(ctx, FastNewsReaderActivity.class);
	        
	        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // Using the widget id as request code keeps one PendingIntent per widget, and
	        // FLAG_CANCEL_CURRENT replaces any earlier one for that id.
	        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, widgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        // Each row's fill-in intent from WidgetListViewFactory is merged into this template
	        // when a row is tapped.
	        remoteViews.setPendingIntentTemplate(R.id.widgetItemListBig, pendingIntent);
		  
		  appWidgetManager.updateAppWidget(widgetId, remoteViews);
		  
		  // True when at least one item has an image URL but no bitmap loaded yet.
		  boolean haveToFetchImg = false;
		  if (globals.filist != null) { 
			  for (int i=0 ; i<globals.filist.length; i++) { 
	    		 if (globals.filist[i].getImg() != null) { 
		    		 if (globals.filist[i].bmp == null) { 
		    			 haveToFetchImg = true;
		    		 } 
	    		 }
			  }
		  }
		  
		  if (haveToFetchImg) { 
	  		WidgetNetAllImagesTask task;
	  		task = new WidgetNetAllImagesTask(ctx, widgetId, imageLoader);
	  		// fetch and update all images in the list
	  		task.execute(0);
		  }
		  
		}
    }
}
