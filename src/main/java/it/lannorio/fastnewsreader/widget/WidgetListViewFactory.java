/*
 * Supplies the rows of the large widget's list from the shared Globals item list. The constructor
 * loads the latest 10 items into Globals when no list exists yet. getCount and getViewAt then read
 * that array directly, so any refresh by the big-widget service or bitmaps filled in by
 * WidgetNetAllImagesTask show up on the next row build. Each row carries a fill-in intent that
 * completes the click template set by UpdateWidgetServiceBig.
 */
package it.lannorio.fastnewsreader.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ocpsoft.pretty.time.PrettyTime;

import it.lannorio.fastnewsreader.Databases.ItemsDatabase;
import it.lannorio.fastnewsreader.FastNewsReaderActivity;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.R;

import java.text.SimpleDateFormat;

/**
 * This class is the remote view factory that lets u see
 * a proper listview for the widget (for big widgets API>=14)
 *
 */
public class WidgetListViewFactory implements RemoteViewsService.RemoteViewsFactory{

	/**
	 * Application context handed in by WidgetRemoteViewService, used to build rows and intents.
	 */
	protected Context ctxt;
	Globals globals;
	private int widgetId;
	/**Link to a {@link PrettyTime} object (for date/time formatting)*/
	private PrettyTime pt;
	/**Link to an {@link ImageLoader} object (for local image manipulation)*/
	private ImageLoader imageLoader;
	Intent intnt;
	
	/**
	 * base constructor
	 * @param ctxt base context
	 * @param intnt identifying intent
	 */
	public WidgetListViewFactory(Context ctxt, Intent intnt) {
		this.ctxt = ctxt;
		this.intnt = intnt;
		
		pt = new PrettyTime();
		// Set by UpdateWidgetServiceBig; if the extra is missing it falls back to
		// INVALID_APPWIDGET_ID and is only used for logging and the row URI.
		widgetId = intnt.getIntExtra("it.lannorio.fastnewsreader.WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		
    	globals = Globals.getInstance();
    	// Unlike the widget services, the size argument here is a fixed 100, not scaled by
    	// density.
    	imageLoader = 
    			new ImageLoader(ctxt, R.drawable.icon, R.drawable.icon, 100);
    	
    	globals.mBound = true;
		// Only fills an absent list; an existing list is not reloaded here regardless of age.
		if (globals.filist == null) {
			if (globals.db == null) {
				globals.db = new ItemsDatabase(ctxt, "FEEDSDB", null, 1);
			}
			globals.filist = globals.db.readLatestEntries(10);
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// A null list yields an empty widget list rather than rows.
		if (globals.filist == null) { 
			return 0; 
		} else { 
			String logTag = "FASTNEWS " + "Widget id " + Integer.toString(widgetId);
			Log.d(logTag, "ViewsFactory length " + Integer.toString(globals.filist.length));
			return globals.filist.length; 
		}
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// The position indexes globals.filist directly and relies on the list still holding at
		// least getCount items.
		String logTag = "FASTNEWS " + "Widget id " + Integer.toString(widgetId);
		Log.d(logTag, "ViewsFactory get view at " + Integer.toString(position));
		
		RemoteViews row = null;
	
		row = new RemoteViews(ctxt.getPackageName(), R.layout.widget_list_item); 
	
		// Widget list view item with images 
		row.setTextViewText(R.id.widgetItemTitleBig, globals.filist[position].getTitle());
		row.setTextViewText(R.id.widgetItemCategoryBig, globals.filist[position].getCategory());
		// Uses the default locale's date-time format, whereas the small widget shows a relative
		// time.
		if (globals.filist[position].getPubDate() != null) {
			row.setTextViewText(R.id.widgetItemDateBig, 
					SimpleDateFormat.getDateTimeInstance(
							).format(
					globals.filist[position].getPubDate()
					)
			);
		}
		
		  Intent clickIntent = new Intent(ctxt, FastNewsReaderActivity.class);
		  
		  // The data URI combines widget id and item link, so each row's intent differs.
		  Uri data = Uri.parse(
		            "pinenutswidget://widget/id/" + String.valueOf(widgetId) 
		            + "/" + globals.filist[position].getLink());
		          clickIntent.setData(data);
		  // unique action per click so the fill-in intents are not merged
		  clickIntent.setAction("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK:" 
		  						+ Long.toString(System.currentTimeMillis()));
		  clickIntent.putExtra("it.lannorio.fastnewsreader.feedname", globals.filist[position].getCategory())
	        .putExtra("it.lannorio.fastnewsreader.link", globals.filist[position].getLink())
	        .putExtra("it.lannorio.fastnewsreader.content", globals.filist[position].getContent()) 
	        .putExtra("it.lannorio.fastnewsreader.title", globals.filist[position].getTitle())
	        .putExtra("it.lannorio.fastnewsreader.intentsource", "WidgetBig");
         
		  // The image view changes only once a bitmap has been stored on the item, typically by
		  // WidgetNetAllImagesTask.
		  if (globals.filist[position].bmp != null) {
			  row.setImageViewBitmap(R.id.widgetItemImageBig, globals.filist[position].bmp);
			  row.setViewVisibility(R.id.widgetItemImageBig, View.VISIBLE);
		  }
          
		  // Merged into the template PendingIntent from UpdateWidgetServiceBig when this row is
		  // tapped.
		  row.setOnClickFillInIntent(R.id.listItemRowBig, clickIntent);
		
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, which hasStableIds then declares stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
}
