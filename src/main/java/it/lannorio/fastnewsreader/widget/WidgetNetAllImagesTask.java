/*
 * Downloads, off the main thread, every missing bitmap in the shared Globals item list and stores
 * each on its item. When at least one download succeeded it asks for the big widgets to be
 * redrawn, so their list rows can show the new images.
 */
package it.lannorio.fastnewsreader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.service.FetchDataAndUpdateWidgetsTask;

public class WidgetNetAllImagesTask extends AsyncTask<Integer, Void, Boolean> {
	private Context ctx;
	private int widgetId;
	ImageLoader imageLoader;
	
	@Override
	protected Boolean doInBackground(Integer... i) {
		// fetch the missing images of the items in the global list
		Globals globals = Globals.getInstance();
		// Becomes true after the first successful download and is the value onPostExecute
		// receives.
		boolean alreadyOne = false;
		if (globals.filist != null) { 
			for (int pos=0 ; pos<globals.filist.length; pos++) { 
	    		if (globals.filist[pos].getImg() == null) {
	    			continue;
	    		 }
	    		if (globals.filist[pos].bmp != null) {
	    			continue;
	    		 }
	    		Bitmap bmp = imageLoader.GetImage(globals.filist[pos].getImg());
	    		// A failed fetch stores null, leaving that item eligible for another attempt on a
	    		// later run.
	    		globals.filist[pos].bmp = bmp;
	    		if (bmp != null) { 
	    			Log.d("FASTNEWSREADER widget imgcheck", "IMG found null i="+Integer.toString(pos) + " " +
	    					globals.filist[pos].getImg());
	    			Log.d("FASTNEWSREADER widget imgcheck", bmp.toString());
	    			alreadyOne = true;
	    		} else {  
	    			Log.d("FASTNEWSREADER widget imgcheck", "ERROR FETCHING IMG found null i="+
	    					Integer.toString(pos) + " " + globals.filist[pos].getImg());
	    		}
			}
		}
		return alreadyOne;
	}
	
	public WidgetNetAllImagesTask(Context ctx, int widgetId,
			ImageLoader imageLoader) {
		this.ctx = ctx;
		this.widgetId = widgetId;
		this.imageLoader = imageLoader;
	}
	
	@Override
	protected void onPostExecute(Boolean changed) {
		// Only a successful fetch triggers FetchDataAndUpdateWidgetsTask.updateBigWidgets;
		// otherwise the widgets stay as they are.
		if (changed) { 
			Log.d("FASTNEWSREADER Widget", "Updated wdgt after fetching images");
			FetchDataAndUpdateWidgetsTask.updateBigWidgets(ctx);
		}
	}

}
