/*
 * Owns the feed database and the download logic, and shares both through the Globals singleton.
 * Clients bind and call methods on the instance returned by LocalBinder; onCreate opens the
 * database into Globals.db and onDestroy closes it. readFeedSettings builds the ordered list of
 * enabled feeds, with their URLs and descriptions, from preferences and the bundled feedsInfo
 * array. GetFeed downloads a feed's JSON, and GetFeedJSON inserts its entries and then calls
 * fetchDataFromDB. That method loads the stored entries into Globals.Items and messages the
 * caller's Messenger. updateAllActiveFeeds runs GetFeed over the leading feeds for the periodic
 * refresh.
 */
package it.lannorio.fastnewsreader.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Databases.ItemsDatabase;
import it.lannorio.fastnewsreader.Databases.ReadFeedResult;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackgroundService extends Service {

    // Binder given to clients
    private IBinder mBinder = new LocalBinder();

    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Globals globals = Globals.getInstance();
        Utils.disableConnectionReuseIfNecessary();
        // Database name FEEDSDB, no cursor factory, version 1; every place that reopens the
        // database passes these same arguments.
        globals.db = new ItemsDatabase(
                getApplicationContext(),
                "FEEDSDB",
                null,
                1);

    }


    @Override
    public void onDestroy() {
        Globals globals = Globals.getInstance();
        if (globals.db != null) {
            // Close it
            globals.db.close();
            globals.db = null;
        }
        mBinder = null;
    }

    /**
     * Writes the read flag on a new thread so the caller is not blocked, then updates the
     * in-memory copy. Only the feed of the page shown in the view pager is searched, and only the
     * first item whose link equals url is marked.
     */
    public void setArticleRead(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Globals globals = Globals.getInstance();
                globals.db.setArticleRead(url);
                int idx = globals.viewPager.getCurrentItem();
                String fn = globals.FeedsOrder.get(idx);
                FeedItem[] items = globals.Items.get(fn);
                if (items != null) {
                    for (FeedItem fi : items) {
                        if (fi.getLink().equals(url)) {
                            Log.d("BKGSRV", "Set read: " + fi.getTitle());
                            fi.setRead(true);
                            break;
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * time counts download attempts within one chain of calls; a feed with nothing stored is
     * downloaded only while time is below 1. When a Messenger is given, a message with what code
     * 71 carries FeedName and LastSeen (the stored last-viewed time) back to the caller.
     */
    public void fetchDataFromDB(String feedName, Messenger mMessenger, int time) {
        Globals globals = Globals.getInstance();
        Log.d("FASTNEWS  fetchDataFromDB: ", feedName);

        // Globals.db is null after onDestroy, so the database is reopened on demand.
        if (globals.db == null) {
            // Create it
            globals.db = new ItemsDatabase(
                    getApplicationContext(),
                    "FEEDSDB",
                    null,
                    1);

        }


        /*
        Read the feed from the DB and save it in the Items map;
        on the first pass with nothing stored, download it first
        */

        ReadFeedResult res = globals.db.readFeed(feedName);
        // Trace for a feed with nothing stored: readFeed gives null with time 0, so GetFeed runs
        // with time 1. GetFeedJSON's closing call to fetchDataFromDB, still with time 1, stores
        // the items and sends the message. That nested call cannot download again, which ends the
        // recursion.
        if (res == null && time < 1) {
            Log.d("FASTNEWS  fetchDataFromDB: ", "Primo giro res = null");
            GetFeed(feedName, globals.FeedUrls.get(feedName), mMessenger, time + 1);
            res = globals.db.readFeed(feedName);
            assert res != null;
        } else if (res != null && globals.Items != null) {
            globals.Items.put(feedName, res.mItems);
            if (mMessenger != null) {
                Message message = Message.obtain(null, 71);
                // Pass the date of "last viewed" to the activity
                Bundle data = new Bundle();
                data.putString("FeedName", feedName);
                data.putLong("LastSeen", res.lastSeen);
                Log.d("DBSERVICE ", "fn: " + feedName + " last seen on " + Long.toString(res.lastSeen));
                message.setData(data);
                try {
                    mMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns whether any new entry was inserted; a network or parse failure is logged and yields
     * false.
     */
    public boolean GetFeed(String feedName, String url, Messenger mMessenger, int time) {
        boolean res = false;
        Log.d("FASTNEWS GetFeed : ", feedName + " " + url);

        try {
            String JSONData = Utils.GetUrl(url);
            res = GetFeedJSON(feedName, JSONData, mMessenger, time);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return res;
    }

    /**
     * Expects a JSON object whose feed array holds entries with a required title and link and an
     * optional pubdate, img, summary, content and tag. An exception stops the loop at that entry,
     * entries already inserted stay, and fetchDataFromDB still runs afterwards.
     */
    public boolean GetFeedJSON(String feedName, String JSONData, Messenger mMessenger, int time) {
        Globals globals = Globals.getInstance();
        boolean newItems = false;

        try {

            if (globals.db == null) {
                globals.db = new ItemsDatabase(
                        getApplicationContext(),
                        "FEEDSDB",
                        null,
                        1);
            }

            JSONObject object = (JSONObject) new JSONTokener(JSONData).nextValue();

            JSONArray jsonArray = object.getJSONArray("feed");

            // pubdate is given in seconds since the epoch, "0" when missing
            Date now = new Date();
            // All entries from one call share the single download time taken just above.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                Date d = null;
                if (obj.has("pubdate")) {
                    if (!obj.getString("pubdate").equals("0")) {
                        // Example: a pubdate of "1500000000" seconds becomes 1,500,000,000,000 ms.
                        d = new Date(Long.valueOf(obj.getString("pubdate")) * 1000);
                    }
                }

                String title = obj.getString("title");
                String link = obj.getString("link");
                String img = null;
                if (obj.has("img"))
                    img = obj.getString("img");
                String text = null;
                if (obj.has("summary"))
                    text = obj.getString("summary");
                // When both are present, content replaces summary.
                if (obj.has("content"))
                    text = obj.getString("content");
                String tag = null;
                if (obj.has("tag"))
                    tag = obj.getString("tag");

                /*
                Insert the item inside the DB
                 */
                if (globals.db == null) {
                    globals.db = new ItemsDatabase(
                            getApplicationContext(), // context
                            "FEEDSDB", // DBName
                            null, // CursorFactory
                            1); // DBVersion
                }
                // An entry with no usable pubdate is stored with 0; a true result from
                // insertRecord counts as a new item.
                if (globals.db.insertRecord(feedName, title, text, tag, now.getTime(), d != null ? d.getTime() : 0, link, img))
                    newItems = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a failed parse, so the caller still gets whatever the database holds.
        fetchDataFromDB(feedName, mMessenger, time);


        return newItems;
    }


    /**
     * Settings are reread first so newly enabled feeds are included. A max of 0 means all feeds,
     * and a max beyond the list is clipped: with 15 enabled feeds and max 10, the first 10 in
     * FeedsOrder are refreshed; with 4 feeds, all 4 are. The null Messenger means no message is
     * sent.
     */
    public boolean updateAllActiveFeeds(int max) {
        Globals globals = Globals.getInstance();
        readFeedSettings(true);
        boolean newItems = false;

        if (max == 0 || max > globals.FeedsOrder.size())
            max = globals.FeedsOrder.size();

        for (int i = 0; i < max; i++) {
            if (GetFeed(globals.FeedsOrder.get(i), globals.FeedUrls.get(globals.FeedsOrder.get(i)), null, 0))
                newItems = true;
        }
        return newItems;
    }

    @SuppressWarnings("deprecation")
    public void readFeedSettings(boolean update) {
        Globals globals = Globals.getInstance();
        if (update || globals.FeedsOrder == null || globals.FeedUrls == null || globals.FeedDescs == null) {
            globals.FeedsOrder = new ArrayList<>();
            globals.FeedUrls = new HashMap<String, String>();
            globals.FeedDescs = new HashMap<String, String>();

            // Read preference data telling us which feeds to read
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            String feedKeys = prefs.getString("RSSFEEDS", null);

            int identifier = getResources().getIdentifier("feedsInfo", "array", getPackageName());
            String[] FeedInfo = getResources().getStringArray(identifier); // Fill the basic info about feeds
            SharedPreferences.Editor editor = prefs.edit();
            // First run: every bundled feed is listed in order, stored in RSSFEEDS and enabled.
            if (feedKeys == null) {
                Log.d("FASTNEWS", "feedKeys null");
                // Example: with six entries, the keys at indexes 0 and 3 are joined as
                // "first,second" and both are enabled.
                feedKeys = FeedInfo[0];
                globals.FeedsOrder.add(feedKeys);
                editor.putBoolean(feedKeys, true);
                for (int i = 3; i < FeedInfo.length; i += 3) {
                    feedKeys = feedKeys + "," + FeedInfo[i];
                    globals.FeedsOrder.add(FeedInfo[i]);
                    editor.putBoolean(FeedInfo[i], true);
                }
                editor.putString("RSSFEEDS", feedKeys);
                editor.commit();
            } else {
                // A bundled feed whose flag key is not yet stored is appended to RSSFEEDS and
                // enabled, so new feedsInfo entries show up on the next read.
                for (int i = 0; i < FeedInfo.length; i += 3) {
                    if (!prefs.contains(FeedInfo[i])) {
                        feedKeys = feedKeys + "," + FeedInfo[i];
                        editor.putBoolean(FeedInfo[i], true);
                        editor.putString("RSSFEEDS", feedKeys);
                        editor.commit();
                    }
                }
                Log.d("FASTNEWS", "feedKeys not null " + feedKeys);
                String[] ss = feedKeys.split(",");
                for (String f : ss) {
                    // A feed with no stored flag counts as enabled; a key listed twice, or that
                    // feedsInfo no longer holds, gets no page.
                    if (prefs.getBoolean(f, true) && !globals.FeedsOrder.contains(f) && Arrays.asList(FeedInfo).contains(f))
                        globals.FeedsOrder.add(f);
                }
            }

            // URLs and descriptions cover every bundled feed, enabled or not, so any key in
            // FeedsOrder can be looked up in FeedUrls.
            for (int i = 0; i < FeedInfo.length; i += 3) {
                globals.FeedUrls.put(FeedInfo[i], FeedInfo[i + 2]);
                globals.FeedDescs.put(FeedInfo[i], FeedInfo[i + 1]);
            }
        }

        // These maps are created once and are kept across settings reloads.
        if (globals.FeedAdapters == null)
            globals.FeedAdapters = new HashMap<>();

        if (globals.Items == null)
            globals.Items = new HashMap<String, FeedItem[]>();


    }

    /*
    This class allows clients to access the public methods
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, which works only for clients in the same process.
         */
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }
}
