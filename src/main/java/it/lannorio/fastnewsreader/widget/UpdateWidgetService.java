package it.lannorio.fastnewsreader.widget;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import it.lannorio.fastnewsreader.service.BackgroundService;

/**
 * base class for services to update app widgets
 *
 */
public abstract class UpdateWidgetService extends Service {

	protected static final String LOG = "FASTNEWS";
	protected BackgroundService bgService;
	protected ServiceConnection mConnection;
	
	/**
	 * simple connector object to get the bgService / ask it to do stuff
	 */
	public class MyServiceConnection implements ServiceConnection {
		UpdateWidgetService uws;
	    public MyServiceConnection(UpdateWidgetService uws) {
			this.uws = uws;
		}
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
	        uws.bgService = binder.getService();
	    }
		@Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    }
	};
    
    /**
     * fetches the enabled feeds in the Settings<br> 
     * Preferences
     * @return {@link String} array containing the enabled Feeds 
     */
    public String[] fetchEnabledFeeds() { 
    	// Throws a NullPointerException when the "RSSFEEDS" preference has never been set, since
    	// split is called on null.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String urllist = prefs.getString("RSSFEEDS", null);
		int cnt=0;
		String ret[] = urllist.split(",");
		//clear the not enabled RSS feeds
		for (int i=0;i<ret.length;i++) { 
			if (! prefs.getBoolean(ret[i], true)) { 
				ret[i] = "";
			} else { 
				cnt++;
			}
		}
		// The result is sized by the enabled count, e.g. "a,b,c" with b disabled gives a length of
		// 2.
		String[] retval = new String[cnt];
		cnt = 0;
		for (int i=0;i<ret.length; i++) { 
			// Disabled entries were blanked to "" above, so both kinds of empty slot are skipped
			// when compacting.
			if (ret[i] == null)
				continue;
			if (ret[i].equals(""))
				continue;
			retval[cnt] = ret[i];
			cnt++;
		}
	    return retval;
    }
    
	@Override
	public abstract void onStart(Intent intent, int startId);
	
	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}
	
}
