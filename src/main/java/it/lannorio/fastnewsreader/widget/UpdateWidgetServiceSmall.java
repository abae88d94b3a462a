/*
 * Refreshes every small single-item widget by binding to BackgroundService. All work happens in
 * onServiceConnected: it reads as many latest entries as there are small widgets and gives each
 * widget one entry's title, category and relative date. It also adds a click intent carrying that
 * entry's fields and starts a WidgetNetTask to add the image later. It then unbinds. The ids in
 * the start intent only gate the call and get logged; the widgets updated are the ones
 * AppWidgetManager reports for FastNewsWidgetSmall.
 */
package it.lannorio.fastnewsreader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.ocpsoft.pretty.time.PrettyTime;

import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Databases.ItemsDatabase;
import it.lannorio.fastnewsreader.FastNewsReaderActivity;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.service.BackgroundService;

public class UpdateWidgetServiceSmall extends UpdateWidgetService {

		
	@Override
	public void onStart(Intent intent, int startId) { 
    	Log.i(LOG, "onStart Widget Called");
    	Context ctx = getApplicationContext();
    	if (intent==null) { 
    		return;
    	}
    	int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    	if ((allWidgetIds==null) || (allWidgetIds.length==0)) { 
    		return;
    	}
    	
    	// Stored in the shared field so the same connection object is the one bound below and
    	// unbound at the end of its own callback.
    	mConnection = new ServiceConnection() { 
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Globals globals = Globals.getInstance();
				PrettyTime pt = new PrettyTime();
		        BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
		        bgService = binder.getService();
		        // Marks the shared Globals as bound.
		        globals.mBound = true;
		        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx); 
		        ComponentName thisWidget = new ComponentName(getApplicationContext(), FastNewsWidgetSmall.class);
		        // These ids, not the ones from the intent, decide which widgets are rendered.
		        int[] directWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		        Log.w(LOG ,"From Intent: " + String.valueOf(allWidgetIds.length));
		        Log.w(LOG , "Direct: " + String.valueOf(directWidgetIds.length));
		        int i=0;
		        
		        ImageLoader imageLoader = 
		        		new ImageLoader(getApplicationContext(), R.drawable.icon, R.drawable.icon, 
		        					 (int) (100 * getResources().getDisplayMetrics().density));
		        if (globals.db == null) { 
		    		globals.db = new ItemsDatabase(getApplicationContext(),
						"FEEDSDB", null, 1);
		    	}
		        // Asks for one entry per widget, so a widget list of 3 requests at most 3 rows.
		        FeedItem[] filist = globals.db.readLatestEntries(directWidgetIds.length);
				for (int widgetId : directWidgetIds) { 
					
		        	// Wraps the index when there are more widgets than stored entries; with none
		        	// stored yet the widgets keep what they show.
		        	if (filist.length == 0)
		        		break;
		        	// Example: 3 widgets and 2 entries give indexes 0, 1, then 2 wraps to 0.
		        	if (i >= filist.length) { 
		        		i = i - filist.length;
		        	}
		        	Log.w(LOG , "Widget Id " + Integer.toString(widgetId));
				    FeedItem fi = filist[i];
				    RemoteViews remoteViews;
			        remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_layout_small);
			        remoteViews.setTextViewText(R.id.widgetItemTitleSmall, fi.getTitle());
			        Log.w(LOG ,"title" + fi.getTitle());
			        String img = fi.getImg();
			        Log.d(LOG, "Img: " + img);
			        remoteViews.setTextViewText(R.id.widgetItemCategorySmall, fi.getCategory());
			        // Without a publication date the date view keeps whatever the layout holds.
			        if (fi.getPubDate() != null) { 
			        	remoteViews.setTextViewText(R.id.widgetItemDateSmall, pt.format(fi.getPubDate()));
			        } 
			        
			        Intent clickIntent = new Intent(ctx, FastNewsReaderActivity.class);
			        clickIntent.setAction("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK");
			        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        Log.d("widget", "startLink : " + fi.getLink() + " startTitle " + fi.getTitle());
			        clickIntent.putExtra("it.lannorio.fastnewsreader.feedname", fi.getCategory())
			        .putExtra("it.lannorio.fastnewsreader.link", fi.getLink())
			        .putExtra("it.lannorio.fastnewsreader.content", fi.getContent())
			        .putExtra("it.lannorio.fastnewsreader.title", fi.getTitle())
			        .putExtra("it.lannorio.fastnewsreader.intentsource", "WidgetSmall");
			        // The widget id as request code gives each widget its own PendingIntent, so
			        // their differing extras are not shared.
			        PendingIntent pendingIntent =
			        		PendingIntent.getActivity(ctx, widgetId, clickIntent,
			        				PendingIntent.FLAG_CANCEL_CURRENT);
			        remoteViews.setOnClickPendingIntent(R.id.layoutRowSmall, pendingIntent);
			        
			        // The image arrives asynchronously; WidgetNetTask pushes this same RemoteViews
			        // again once the bitmap is loaded.
			        if (img != null) { 
			        	WidgetNetTask task;
			            task = new WidgetNetTask(ctx, widgetId, R.id.widgetItemImageSmall, remoteViews, imageLoader);
			            task.execute(img);
			        }
			        
			        // Published now without the image so text appears immediately.
			        appWidgetManager.updateAppWidget(widgetId, remoteViews);
			        i++;
			        
				}
				// Unbinds once every widget has been sent its views.
				unbindService(this);
			}
		};	
		Intent srvintent = new Intent(this, BackgroundService.class);
		// BIND_AUTO_CREATE starts BackgroundService if it is not already running; the update work
		// waits for the connection callback.
		bindService(srvintent, mConnection, Context.BIND_AUTO_CREATE);
    }

}
