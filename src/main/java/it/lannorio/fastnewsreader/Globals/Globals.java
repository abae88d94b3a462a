/*
 * Holds one lazily created instance whose public fields are state shared across the process. These
 * include the bound service and messenger, the database, and per-feed maps keyed by feed name. It
 * also holds the main screen's views and adapters, plus helpers such as fonts, the image loader
 * and the date formatter. Fields start as null or zero and are filled by their users, so each
 * reader depends on the order in which they were set.
 */
package it.lannorio.fastnewsreader.Globals;

import android.graphics.Typeface;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.ocpsoft.pretty.time.PrettyTime;
import com.viewpagerindicator.TitlePageIndicator;

import it.lannorio.fastnewsreader.CustomWebComponents.CustomChromeClient;
import it.lannorio.fastnewsreader.CustomWebComponents.CustomWebViewClient;
import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Data.FeedState;
import it.lannorio.fastnewsreader.Databases.ItemsDatabase;
import it.lannorio.fastnewsreader.FeedsPagerAdapter;
import it.lannorio.fastnewsreader.Images.ImageLoader;
import it.lannorio.fastnewsreader.SingleFeedAdapter;
import it.lannorio.fastnewsreader.service.BackgroundService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide state shared by the activity, the services and the widgets.
 */
public class Globals {

    /**
     * Tests reset this to null through reflection to start from a fresh state.
     */
    private static Globals instance;

    public BackgroundService bgService;
    public boolean mBound;
    public Messenger mMessenger;
    public ItemsDatabase db;

    public ArrayList<String> FeedsOrder;
    public HashMap<String, String> FeedUrls;
    public HashMap<String, String> FeedDescs;
    public HashMap<String, FeedItem[]> Items;
    /**
     * Filled by FeedsPagerAdapter with the list adapter of each loaded page, keyed by feed name.
     */
    public HashMap<String, SingleFeedAdapter> FeedAdapters;
    public HashMap<String, FeedState> FeedsState;

    public FeedItem[] filist;
    public long filistLastTimeFetched;

    public ViewPager viewPager;
    public TitlePageIndicator indicator;
    public FeedsPagerAdapter feedsAdapter;
    public ActionBar actionBar;
    public ProgressBar gpb;
    public CustomChromeClient chromeClient;
    public CustomWebViewClient cwvc;

    public int appState;
    public String currentUrl;
    public String currentTitle;
    public String currentContent;
    public String imagesLoad;

    public float scale;
    public ImageLoader imageloader;
    public PrettyTime prettyTime;
    public Typeface fontNormal;
    public Typeface fontBold;

    /**
     * Synchronized so that threads racing on the first call still share one instance.
     */
    public static synchronized Globals getInstance() {
        if (instance == null)
            instance = new Globals();
        return instance;
    }
}
