/*
 * Fetches one image in the background and adds it to a small widget. onPostExecute puts the bitmap
 * into the RemoteViews the caller already built, makes the image view visible, and republishes
 * those views for the widget id.
 */
package it.lannorio.fastnewsreader.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import it.lannorio.fastnewsreader.Images.ImageLoader;

public class WidgetNetTask extends AsyncTask<String, Void, Bitmap> {
	RemoteViews remoteViews;
	private Context ctx;
	private int widgetId;
	private int imageId;
	ImageLoader imageLoader;
	
	@Override
	protected Bitmap doInBackground(String... remotePathBmp) {
		// Only the first argument is used; callers pass a single image URL.
		return imageLoader.GetImage(remotePathBmp[0]);
	}
	
	public WidgetNetTask(Context ctx, int widgetId, int imageId, RemoteViews remoteViews,
			ImageLoader imageLoader) {
		this.ctx = ctx;
		this.widgetId = widgetId;
		this.remoteViews = remoteViews;
		this.imageLoader = imageLoader;
		this.imageId = imageId;
	}
	
	@Override
	protected void onPostExecute(Bitmap bmp) {
        // On a failed fetch the widget keeps the text-only views already published.
        if (bmp != null) { 
            Log.d("FASTNEWS", "Img not null");
            remoteViews.setImageViewBitmap(imageId, bmp);
            
            remoteViews.setViewVisibility(imageId, View.VISIBLE);
            // Sends the whole RemoteViews again, now including the bitmap.
            AppWidgetManager.getInstance(ctx).updateAppWidget(widgetId, remoteViews);
        } else { 
        	Log.d("FASTNEWS", "Img null");
        }
	}

}
