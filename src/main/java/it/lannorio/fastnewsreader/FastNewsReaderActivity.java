/*
 * Runs the reader's single screen: a swipeable pager of feeds whose article list opens an article
 * in a WebView on the second child of a ViewFlipper. Nearly all state sits in the Globals
 * singleton: the bound BackgroundService, the pager and indicator, the cached feed items and the
 * appState value (81 for the feed list, 82 for an open article), which decides the menu and the
 * Back key. onCreate shows a loading layout, onStart binds the service, and only the bind callback
 * runs initApp to build the real UI. Page adapters and the service talk back through a Messenger
 * wrapping IncomingHandler.
 */
package it.lannorio.fastnewsreader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.ocpsoft.pretty.time.PrettyTime;
import com.viewpagerindicator.TitlePageIndicator;

import it.lannorio.fastnewsreader.CustomWebComponents.CustomChromeClient;
import it.lannorio.fastnewsreader.CustomWebComponents.CustomWebViewClient;
import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Data.FeedState;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.Images.PhotoLoaded;
import it.lannorio.fastnewsreader.preferences.Preferences;
import it.lannorio.fastnewsreader.service.AlarmUpdateService;
import it.lannorio.fastnewsreader.service.BackgroundService;
import it.lannorio.fastnewsreader.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FastNewsReaderActivity extends SherlockActivity {

	/**
	 * Article view and the flipper holding the feed pager (child 0) and the article (child 1);
	 * both are set only in initApp.
	 */
	private WebView wv;
	private ViewFlipper vf;
	/**
	 * Counts Back presses on the feed list when exit confirmation is off; reset only in onCreate,
	 * so after the first toast every later Back finishes.
	 */
	private int timesBack;
	
	/**
	 * Article passed in by a widget click intent; read in onCreate, used once by initApp, then
	 * cleared.
	 */
	protected String startLink;
	protected String startFeed;
	protected String startTitle;
	protected String startContent;
	
	/**
	 * Menu item ids for onPrepareOptionsMenu and onOptionsItemSelected; only uniqueness matters,
	 * not order.
	 */
	static final int MENU_SETTINGS = 3;
	static final int MENU_SHARE = 4;
	static final int MENU_HOME = 5;
	static final int MENU_EXIT = 7;
	static final int MENU_FEEDBACK = 8;
	static final int MENU_ABOUT = 9;
	static final int MENU_LOADIMAGE = 10;
	static final int MENU_CHANGELOG = 11;
	static final int MENU_REFRESH = 6;
	static final int MENU_FEEDS = 20;
	
	
	//**************************************************************************
	//								Activity States
	//**************************************************************************

	private ServiceConnection mConnection = new ServiceConnection() {
        // Runs after each successful bind, so every onStart/onStop cycle calls initApp(false)
        // again and rebuilds the whole layout.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to BackgroundService: keep its instance and build the UI
            Log.d("FASTNEWS ", "Service Connected");
            Globals g = Globals.getInstance();
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
            g.bgService = binder.getService();
            g.mBound = true;
            initApp(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Globals g = Globals.getInstance();
            g.mBound = false;
        }
    };
	
    /**
     * Builds the main UI and needs g.bgService to be set already, which is why only
     * onServiceConnected and the settings result call it. forceUpdate goes to the service's
     * readFeedSettings before the layout exists. If a widget article is pending it opens that
     * article at once, otherwise it shows the feed list.
     */
    public void initApp(boolean forceUpdate) {
    	Globals g = Globals.getInstance();
    	
    	g.bgService.readFeedSettings(forceUpdate);
        setContentView(R.layout.main);
        
		initAds();
        
        g.gpb = (ProgressBar) findViewById(R.id.wvProgressBar);
        
        wv = (WebView) findViewById(R.id.webview);
        vf = (ViewFlipper) findViewById(R.id.flipper);
        
		// Replaces the Messenger made in onCreate with one whose handler holds the real WebView
		// and flipper, so SHOW_NEWS messages can reach them.
		g.mMessenger = new Messenger(new IncomingHandler(this, wv, vf));
        
        // The adapter gets the Messenger, so its pages can post messages back to IncomingHandler.
        g.feedsAdapter = new FeedsPagerAdapter(getApplicationContext(), g.mMessenger);
        
        g.viewPager = (ViewPager) findViewById(R.id.viewpager);
		g.viewPager.setAdapter(g.feedsAdapter);

		g.indicator = new TitlePageIndicator(getApplicationContext());
		g.indicator.setViewPager(g.viewPager);
		g.indicator.setTextColor(Color.BLACK);
		g.indicator.setSelectedColor(Color.rgb(0x33, 0xb5, 0xe5));
		g.indicator.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
		g.indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		// Footer height is 10 dp converted to pixels: at density 2.0 it is 20 px.
		g.indicator.setFooterIndicatorHeight(10.0f*getResources().getDisplayMetrics().density);
		g.indicator.setTypeface(g.fontNormal);
		g.indicator.setEnabled(true);

		g.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				Globals g = Globals.getInstance();
				
				if(position > 1) {					
					String fn = g.FeedsOrder.get(position-2);
					
					g.Items.remove(fn);
					g.FeedAdapters.remove(fn);
					Log.d("CLEAN", "removed: " + Integer.toString(position-2));
					
				}
				
				if(position < g.FeedsOrder.size()-2) {					
					String fn = g.FeedsOrder.get(position+2);
					
					g.Items.remove(fn);
					g.FeedAdapters.remove(fn);
					Log.d("CLEAN", "removed: " + Integer.toString(position+2));
					
				}	
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		g.actionBar = getSupportActionBar();
		g.actionBar.setCustomView(g.indicator);
		g.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
		g.actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.bg_gray));
        
        g.chromeClient = new CustomChromeClient();
        wv.setWebChromeClient(g.chromeClient);                
        wv.setWebViewClient(g.cwvc);
        
		// Widget path: hide the bar, mark SHOW NEWS and show the article straight away.
		if(startLink != null) {
			g.actionBar.hide();
			g.appState = 82;
			
			g.currentUrl = startLink;
			g.currentTitle = startTitle;					
			
			g.gpb.setVisibility(View.VISIBLE);
			
			// Cleared before loading so a later initApp, such as after a settings change, falls
			// back to the feed list instead of reopening this article.
			startLink = null;
			
			// Inline content from the intent is wrapped by formatFeedContent; without content the
			// link itself is loaded from the web.
			if(startContent != null) {
				startContent = formatFeedContent(getApplicationContext(),
						startContent,
						g.currentTitle,
						g.currentUrl,
						startFeed);
				wv.loadDataWithBaseURL(null, startContent, "text/html", "utf-8", null);
				startContent = null;				
			} else {
				wv.loadUrl(g.currentUrl);
			}
			
			// Marks the article read in the service and flips to the article view.
			g.bgService.setArticleRead(g.currentUrl);		
			vf.setDisplayedChild(1);
			
		} else {
			
			g.appState = 81;
			g.actionBar.show();
		}
    }
    
    /**
     * Builds an ad request with the last network location and the keywords from the AdMobKeywords
     * resource. The keyword list is split on commas into a set, so repeated keywords collapse. If
     * the resource is missing the request goes out without keywords.
     */
    public void initAds() {
    	// Begin ad code
		AdView av =(AdView) findViewById(R.id.admob_layout);
		AdRequest adr = new AdRequest();
		
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if( lm != null ) {
			// getLastKnownLocation may return null when no fix is cached; the request then has no
			// location.
			adr.setLocation(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		
		try {
			String kwl[] = this.getResources().getString(R.string.AdMobKeywords).split(",");
			Set <String> hkw = new HashSet<String>();
			
			for (String keyword : kwl) {
				hkw.add(keyword);
			}
			adr.setKeywords(hkw);
		} catch (Resources.NotFoundException e) {
		}
		
		av.loadAd(adr);
		// end ad code
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A placeholder layout is shown until the service binds and initApp replaces it.
        this.setContentView(R.layout.loading);
        
        Log.d("FASTNEWS ", "onCreate");
        
        Globals g = Globals.getInstance();
        
        Utils.disableConnectionReuseIfNecessary();
        
        timesBack = 0;

        // First Messenger has no views; initApp replaces it once the WebView and flipper exist.
        g.mMessenger = new Messenger(new IncomingHandler(this, null, null));
		
		g.scale = getResources().getDisplayMetrics().density;
		
		// Passes the icon drawable twice and a size of 100 dp in pixels (200 px at density 2.0).
		g.imageloader = new ImageLoader(this,
				R.drawable.icon, R.drawable.icon,
				(int)(100*g.scale));    
        
        g.chromeClient = new CustomChromeClient();
        g.prettyTime = new PrettyTime();
        
        g.cwvc = new CustomWebViewClient(this);
        
        g.fontBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-BoldCondensed.ttf");
        
        g.fontNormal = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Condensed.ttf");
        EasyTracker.getInstance().setContext(this);
        // Image download mode: "Y", "N" or "W" as tested elsewhere in this class; defaults to "Y".
        g.imagesLoad = PreferenceManager.getDefaultSharedPreferences(this).getString("ImagesDownload","Y"); 
        
		EasyTracker.getInstance().setContext(this);
		Log.d("FASTNEWSREADER", "ANALITICS " + EasyTracker.getTracker().getTrackingId());
		
        Intent mainIntent = getIntent();
        EasyTracker.getInstance().setContext(this);
        
        // Widget clicks carry an action with this prefix plus extras for the article; other
        // launches clear the start fields so initApp shows the feed list.
        if (mainIntent.getAction().startsWith("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK")) {
			startLink = mainIntent.getStringExtra("it.lannorio.fastnewsreader.link");
			startFeed = mainIntent.getStringExtra("it.lannorio.fastnewsreader.feedname");
			startTitle = mainIntent.getStringExtra("it.lannorio.fastnewsreader.title");
			startContent = mainIntent.getStringExtra("it.lannorio.fastnewsreader.content");
			
			String intentSource = mainIntent.getStringExtra("it.lannorio.fastnewsreader.intentsource");
			// A missing source extra is sent to analytics as an empty label.
			if(intentSource == null)
				intentSource = "";
			EasyTracker.getTracker().sendEvent("Start","Intent",intentSource,0L);
			Log.d("FASTNEWS", "OnCreate startLink : " + startLink + " startTitle " + startTitle);
		} else {
			startLink = null;
			startFeed = null;
			startTitle = null;
			startContent = null;
			EasyTracker.getTracker().sendEvent("Start","Standalone","",0L);
		}
		EasyTracker.getInstance().dispatch();
		
		
		
		// Schedules the periodic background update at each creation.
		AlarmUpdateService.setAlarm(this);
    }
    
    	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		
		menu.clear();
		Globals g = Globals.getInstance();
		
		MenuItem fbItem = null;
	    
	    fbItem = menu.add(1, MENU_FEEDBACK, 0, R.string.MenuFeedback);
    	fbItem.setIcon(android.R.drawable.ic_menu_send);
	    
	    MenuItem closeItem = null;	    	    
	    closeItem = menu.add(0, MENU_EXIT, 0, R.string.exitButton);
    	closeItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
	    
	    switch(g.appState) {
	    	case 82: // SHOW NEWS
	    		MenuItem homeItem = menu.add(0, MENU_HOME, 0, R.string.MenuHome);
	    		homeItem.setIcon(R.drawable.ic_menu_home);
	    		
	    		MenuItem shareItem = menu.add(0, MENU_SHARE, 0, R.string.ShareNews);
	    		shareItem.setIcon(R.drawable.ic_menu_share);
	    		
	    		boolean shouldDisplayItem = true;
	    		
	    		// Mirrors the image decision in SHOW_NEWS: "N" never loads images, "W" loads only
	    		// on a connected Wi-Fi network, any other value loads them. Load Images is offered
	    		// only when that decision is false.
	    		if(g.imagesLoad.equals("N")) {
	    			shouldDisplayItem = false;
	    		} else if(g.imagesLoad.equals("W")) {
	    			ConnectivityManager cm = 
	    					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    			
	    			NetworkInfo networkInfo = null;
	    			if(cm != null) {
	    				networkInfo =
	    					    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    			}
	    			
	    			if( networkInfo == null )
	    				shouldDisplayItem = false;
	    			else
	    				shouldDisplayItem = networkInfo.isConnected();	    				
	    		}
	    		
	    		if(!shouldDisplayItem) {
	        		MenuItem loadImagesItem = menu.add(0, MENU_LOADIMAGE, 0, "Load Images");
	        		loadImagesItem.setIcon(android.R.drawable.ic_menu_camera);
	    		}
	    		break;
	    		
	    	case 81: // FEEDS
	    		MenuItem settingsItem = null;	    	    			    	
	    		settingsItem = menu.add(0, MENU_SETTINGS, 0, R.string.MenuSettings);
	    		settingsItem.setIcon(android.R.drawable.ic_menu_preferences);
	    		
	    		MenuItem refreshItem = menu.add(0, MENU_REFRESH, 0, R.string.MenuRefresh);
	    		refreshItem.setIcon(R.drawable.ic_menu_refresh);
	    		
	    		MenuItem clogItem = null;
	    		// getIdentifier returns 0 when no raw resource named changelog exists, and the
	    		// item is then left out.
	    		int chId = getResources().getIdentifier("changelog", "raw", getPackageName());
	    		if( chId != 0 ) {
			    	clogItem = menu.add(0, MENU_CHANGELOG, 0, R.string.MenuChangelog);
			    	clogItem.setIcon(android.R.drawable.ic_menu_recent_history);	
	    		}
	    		break;
	    }
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Globals g = Globals.getInstance();
		
		switch (item.getItemId()) {
		// Opens the current article URL in an outside viewer; the toast is built first so it can
		// be shown if no activity handles the URL.
		case MENU_HOME:
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(g.currentUrl));

            Toast errorToast = Toast.makeText(this, getString(R.string.errorActivityNotFoundMessage, Uri.parse(g.currentUrl)), Toast.LENGTH_SHORT);
            try {
                 startActivity(i);
            }
            catch (ActivityNotFoundException e) {
                 // Analytics errors are swallowed so the toast still appears.
                 try {
					EasyTracker.getTracker().sendView("ActivityNotFound_"+Uri.parse(g.currentUrl));
					EasyTracker.getInstance().dispatch();
				} catch (Exception eX) {
					
				}
                 errorToast.show();
            }
            
			return true;
		case MENU_REFRESH:
			// Refreshes whichever feed page is showing.
			refreshFeed(g.viewPager.getCurrentItem());
			return true;
		case MENU_EXIT:
			finish();
			return true;
		case MENU_SHARE:
			share(g.currentTitle, g.currentUrl);
			return true;
		case MENU_SETTINGS:
			// Request code 5 is matched in onActivityResult to apply changed settings.
			startActivityForResult(new Intent(this, Preferences.class), 5);
			break;
		case MENU_FEEDBACK:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			String mail = "feedback@newsreader.example";
			
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mail});
			try {
				// The subject adds the app label read from the package info; if that lookup fails
				// the subject is left out.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact form for " +
						this.getString(this.getPackageManager().getPackageInfo(this.getPackageName(),
								0).applicationInfo.labelRes));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			emailIntent.setType("message/rfc822");
	    	Intent sapp = Intent.createChooser(emailIntent, getString(R.string.mail_sender_list_title));
	    	startActivity(sapp);
			return true;	
		case MENU_LOADIMAGE:
			// When the WebView shows local data (no URL, or an about: URL), turning images on
			// needs the stored content loaded again; reload alone would not bring back
			// g.currentContent. Otherwise the remote page is reloaded with images on.
			if(g.currentContent != null &&
					(wv.getUrl() == null ||
					wv.getUrl().startsWith("about:"))) {
				wv.getSettings().setLoadsImagesAutomatically(true);
				wv.loadDataWithBaseURL(null, g.currentContent, "text/html", "utf-8", null);
			} else {
				wv.getSettings().setLoadsImagesAutomatically(true);
				wv.reload();
			}
				
						
			break;
			
	     }

		return false;
	}
	
    /**
     * Sends title as subject and URL plus a share message as text through a chooser, logging a
     * share view first.
     */
    public void share(String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        EasyTracker.getTracker().sendView(getString(R.string.TrackerShare));
		EasyTracker.getInstance().dispatch();
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url + "\n\n" + getString(R.string.shareMessage));
        startActivity(Intent.createChooser(intent, getString(R.string.ShareNews)));
     }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Globals g = Globals.getInstance();
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	 
			switch(g.appState) {
		 		case 81: // FEEDS
		 			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 			if(prefs.getBoolean("ExitConfirmation", true)) {
		      	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	        builder.setMessage(R.string.CloseMessage).setCancelable(false)
		    	        	.setPositiveButton(R.string.exitButton, new DialogInterface.OnClickListener() {
		    	        		public void onClick(DialogInterface dialog, int id) {
		    	        			finish();
		    	        		}
		    	        	})
		    	        	.setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
		    	        		public void onClick(DialogInterface dialog, int id) {
		    	        			dialog.cancel();
		    	        		}
		    	        	});
		    	        AlertDialog alert = builder.create();
		    	        alert.show();
		    		    // Returning false leaves the dialog to decide; its Exit button finishes
		    		    // the activity.
		    		    return false;
		 			} else {
		 				if(timesBack == 0) {
		 					timesBack++;
			 				Toast toast = Toast.makeText(this, R.string.exitConfirmationToast, Toast.LENGTH_SHORT);
							toast.show();
							// Consumes the first press so only the toast appears.
							return true;
		 				} else {
		 					finish();
		 				}
		 				finish();
		 			}
		 			// falls through: reset to the feed list as well
		 		
		 		case 82: // SHOW NEWS
		 			// Clears the current URL and fades back to the feed pager. The indicator is
		 			// set as the custom view again because hideActionBar may have swapped it for a
		 			// title view.
		 			g.appState = 81;
		 			g.currentUrl = "";
		 			
		 			vf.setAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), android.R.anim.fade_in));
					vf.setDisplayedChild(0);
					g.actionBar.show();
					g.actionBar.setCustomView(g.indicator);
		 			
		 			return false;
		 	}
	    }
	 
	 
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		EasyTracker.getInstance().activityStart(this);
		
		Intent intent = new Intent(this, BackgroundService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then builds the UI.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
	  super.onStop();
	  
	  EasyTracker.getInstance().activityStop(this);
	  
	  Globals g = Globals.getInstance();
	  
	  // Unbinds only if still bound, and resets the flag so a second onStop does not unbind twice.
	  if(g.mBound) {
		  unbindService(mConnection);
          g.mBound = false;
	  }
		  
	}

    @Override
	protected void onResume() {
	    super.onResume();
	}
    
    @Override
    protected void onDestroy() {
    	
    	Globals g = Globals.getInstance();
    	
    	if(g.db != null) {
    		Date now = new Date();
    		// 1209600000 ms is 14 × 24 × 3600 × 1000, so stored news older than fourteen days is
    		// removed.
    		g.db.removeOldestNews(now.getTime()-1209600000L);
    	}
    	
    	g.bgService = null;
    	
    	super.onDestroy();
    }
    
    /**
     * Receives messages through g.mMessenger on the thread whose looper it was created on, which
     * is the main thread here, so it may touch views. Its context and views are fixed when it is
     * built.
     */
    static class IncomingHandler extends Handler {
    	Context ctxt;
    	WebView wv;
    	ViewFlipper vf;
    	
    	public IncomingHandler(Context _ctxt, WebView _wv, ViewFlipper _vf) {
    		ctxt = _ctxt;
    		wv = _wv;
    		vf = _vf;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		
    		Globals g = Globals.getInstance();
    		
    		switch(msg.what) {
			
			// Shows a loaded bitmap with a 500 ms fade-in, but only when the image loader reports
			// the target view was not reused for another image. A null bitmap still makes the view
			// visible and fades it in.
			case 77: // UPDATE_IMAGE
				Log.d("MESSAGERECEIVED", "UPDATE_IMAGE");
				
				PhotoLoaded tag = (PhotoLoaded) msg.obj;
				
				Log.i("IMG", "BitmapDisplayer " + tag.photoToLoad.imageView.getTag());
				
				if (!g.imageloader.imageViewReused(tag.photoToLoad)) {
					if(tag.bitmap != null) {
						Log.i("FASTNEWS IMG",
								Integer.toString(tag.bitmap.getWidth()) + " x " +
								Integer.toString(tag.bitmap.getHeight()));

						tag.photoToLoad.imageView.setImageBitmap(tag.bitmap);
					} else {
						Log.d("FASTNEWS IMG UI", "Should set stub2");
					}
					
					tag.photoToLoad.imageView.setVisibility(View.VISIBLE);
					
					final Animation anim_fade_in = new AlphaAnimation(0.0f, 1.0f);
                    anim_fade_in.setDuration(500);
                    anim_fade_in.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						
						@Override
						public void onAnimationEnd(Animation arg0) {
							// Requests garbage collection once the fade ends; any exception is
							// ignored.
							try {
								System.gc();
							}
							catch(Exception e) {}
						}
					});
                    
                    tag.photoToLoad.imageView.startAnimation(anim_fade_in);
				}
				
				break;
					
			// Opens one article. The bundle holds the feed name and the item's index, sent as a
			// long and cast to int, into that feed's cached item array. The item's link, title and
			// content become the current article state before the view is loaded.
			case 72: // SHOW_NEWS
			
				Log.d("MESSAGERECEIVED", "SHOW_NEWS");
				
				g.appState = 82;
				
				String mFn = msg.getData().getString("FeedName");
				int position = (int) msg.getData().getLong("Position");
				FeedItem fi = g.Items.get(mFn)[position];	        	
				g.currentUrl = fi.getLink();	        	
				g.currentTitle = fi.getTitle();
				
				g.currentContent = fi.getContent();
				
				boolean shouldLoadImages = true;
				
				// "Y" and any unknown value load images, "N" never does, and "W" needs a connected
				// Wi-Fi network. Example: "W" with Wi-Fi off gives isConnected false, so images
				// stay off until Load Images is used.
				if(g.imagesLoad.equals("Y")) {
	    			shouldLoadImages = true;
	    		} else if(g.imagesLoad.equals("N")) {
	    			shouldLoadImages = false;
	    		} else if(g.imagesLoad.equals("W")) {
	    			ConnectivityManager cm = 
	    					(ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
	    			
	    			NetworkInfo networkInfo = null;
	    			if(cm != null) {
	    				networkInfo =
	    					    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    			}
	    			
	    			if( networkInfo == null )
	    				shouldLoadImages = false;
	    			else
	    				shouldLoadImages = networkInfo.isConnected();	    				
	    		}

				wv.getSettings().setLoadsImagesAutomatically(shouldLoadImages);
				
				String content = fi.getContent();
				
				Log.d("FASTNEWS  SHOWNEWS", "Content: " + content);
				
				/*
				 * Clear the view with an empty page first, then load the real content.
				 */
				wv.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);				
				wv.clearView();
				
				// Scrolls to the top so the new article does not open at the previous one's scroll
				// position.
				wv.scrollTo(0, 0);	        	
				
				g.gpb.setVisibility(View.VISIBLE);
				
				// Inline content is wrapped in the styled page; without content the link is loaded
				// from the web.
				if(content != null) {
					String tItemContent = formatFeedContent(ctxt, content, g.currentTitle, g.currentUrl, mFn);
					wv.loadDataWithBaseURL(null, tItemContent, "text/html", "utf-8", null);
				} else {
					wv.loadUrl(g.currentUrl);
				}
				
				hideActionBar(g, ctxt);
				
				vf.setAnimation(AnimationUtils.loadAnimation(ctxt, android.R.anim.fade_in));
				vf.setDisplayedChild(1);
				
				// Marks the article read after the view switch, using the URL just stored.
				g.bgService.setArticleRead(g.currentUrl);
				break;
				
			// A feed's data has changed. Its adapter and the indicator are refreshed and its
			// last-seen time is stored. Data older than ten minutes (600000 ms) triggers a new
			// download when the network is available. Example: LastSeen eleven minutes ago gives
			// 660000 > 600000, so refreshFeed runs. Otherwise the feed is only flagged as changed.
			case 71: // BG_SERVICE_FEED_UPDATED
				Log.d("MESSAGERECEIVED", "BG_SERVICE_FEED_UPDATED");
				
				String fn = (String) msg.getData().get("FeedName");
				
	    		SingleFeedAdapter sfa = g.FeedAdapters.get(fn);
	    		    		
	    		if( sfa != null )
	    			sfa.notifyDataSetChanged();
				
				g.indicator.notifyDataSetChanged();
				
				int idx = g.FeedsOrder.indexOf(fn);
				
				Log.d("FASTNEWS Incoming Handler", "Service updated feed " + fn + " " + Integer.toString(idx));
				
				Date now = new Date();
				
				long LastSeen = msg.getData().getLong("LastSeen");
				
				if(g.FeedsState == null)
					g.FeedsState = new HashMap<String, FeedState>();
				
				// A new FeedState replaces any earlier one, clearing its updating flag.
				g.FeedsState.put(fn, new FeedState(LastSeen, false, false));
				
				if(Utils.isNetworkAvailable(ctxt) &&
						now.getTime() - LastSeen > 1000*60*10) {
					
					Log.d("FASTNEWS IncomingHandler","Feed " + Integer.toString(idx) + " timed out, starting refresh");
					
					refreshFeed(fn);
				} else {				
					g.FeedsState.get(fn).isChanged = true;					
					g.viewPager.getAdapter().notifyDataSetChanged();
				}
				break;
				
			default:
				super.handleMessage(msg);
    	}
    }
	
    }
    
    /**
     * Both lookups resolve the missing half of (name, index) from g.FeedsOrder before calling the
     * main overload.
     */
    static void refreshFeed(String fn) {
    	Globals g = Globals.getInstance();
    	int idx = g.FeedsOrder.indexOf(fn);
    	refreshFeed(fn, idx);
    }
    
    static void refreshFeed(int idx) {
    	Globals g = Globals.getInstance();
    	String fn = g.FeedsOrder.get(idx);
    	refreshFeed(fn, idx);
    }
    
    /**
     * Flags the feed as updating when a state exists and shows the progress bar on its page. The
     * download runs on a new thread, so the calling (main) thread is not blocked. The shared
     * Messenger goes with the request so the service can post back to IncomingHandler.
     */
    static void refreshFeed(final String fn, int idx) {
    	Globals g = Globals.getInstance();
    	
    	if(g.FeedsState != null && g.FeedsState.get(fn) != null)
    		g.FeedsState.get(fn).updating = true;
    	
		FeedsPagerAdapter pa = ((FeedsPagerAdapter) g.viewPager.getAdapter());
		View container = pa.getViewAt(idx);
		
		ProgressBar pb = (ProgressBar) container.findViewById(R.id.progressBar);
		pb.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
	        public void run() {
	        	Globals g = Globals.getInstance();
	        	g.bgService.GetFeed(fn, g.FeedUrls.get(fn), g.mMessenger, 0);
	        }
	    }).start();
   	
    }
    
    /**
     * From Honeycomb up, where the device is below Ice Cream Sandwich or has no permanent menu
     * key, the bar stays visible. Its custom view becomes a single text with the current feed
     * name. On other devices the bar is hidden. The Back handler restores the indicator
     * afterwards.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void hideActionBar(Globals g, Context ctxt) {
		//hide the action bar
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
				 !ViewConfiguration.get(ctxt).hasPermanentMenuKey())) {
			
			LayoutInflater inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.action_bar_single_text, null);
			TextView tv = (TextView) v.findViewById(R.id.action_bar_single_textview);
			
			tv.setText(g.FeedsOrder.get(g.viewPager.getCurrentItem()));
	        
			g.actionBar.setCustomView(v);
		} else {
			g.actionBar.hide();
		}
    }
    
    /**
     * String.valueOf turns a null into the text "null" before HTML-escaping, so null inputs never
     * reach htmlEncode.
     */
    private static String htmlText(String s) {
    	return TextUtils.htmlEncode(String.valueOf(s));
    }
    
    /**
     * Wraps article HTML in a page with an asset font, centred headings and images scaled to 98%
     * width. The URL, title and feed name are HTML-escaped, while content is inserted as given.
     * Title and source link both point at the article URL, and a closing link reads it on the
     * site.
     */
    public static String formatFeedContent(Context ctxt, String content, String title, String url, String currentFeed) {
    	String urlText = htmlText(url);
    	return "<html><head>" +
    	"<style type=\"text/css\">@font-face { font-family: MyFont; src: url"+
    	"(\"file:///android_asset/Roboto-Regular.ttf\")"+
    	"\t}a {color: #dd4b39;}"+
    	"img {display: block; margin: auto;"+
    	"max-width:98%;"+
    	"height:auto;}"+   
    	"h2 {text-align: center;"+
    	"max-width:98%;"+
    	"height:auto;}"+
    	"h3 {text-align: center;"+
    	"max-width:98%;"+
    	"height:auto;}"+
    	"body {"+
    	"font-family: 'MyFont';"+
    	"text-align: justify;"+
    	"padding: 4px;;}"+
    	"</style>"+
    	"</head><body>"+
    	"<h2><a href=\"" + urlText + "\">" + htmlText(title) + "</a></h2>" +
    	"<h3>" + ctxt.getString(R.string.Source) + ": <a href=\"" + urlText + "\">" + htmlText(currentFeed) + "</a></h3>" +
    	content + "<br>" +
    	"<center><a href=\"" + urlText + "\">" + ctxt.getString(R.string.ReadOnSite) + "</a></center>" +
    	"<br><br><br></body></html>";
	}
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	Globals g = Globals.getInstance();
    	
    	Log.d("FASTNEWSREADER","req " + Integer.toString(requestCode) + " res " + Integer.toString(resultCode));
    	// Only request 5 (Settings) is handled. Result 1 reloads the image mode and result 10
    	// rebuilds the UI with a forced feed update. Any other result goes to the superclass.
    	if( requestCode == 5 )
    		switch (resultCode) {
    		case 1: // Images changed
    			g.imagesLoad = PreferenceManager.getDefaultSharedPreferences(this).getString("ImagesDownload","Y");
    			return;
    		case 10: // Feeds changed
    			this.initApp(true);
    			return;
    		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
