/*
 * Calls BackgroundService directly after binding it. readFeedSettings builds Globals.FeedsOrder
 * and FeedDescs from the RSSFEEDS preference and the per-feed switches, while GetFeedJSON and
 * GetFeed store items and report whether anything new arrived.
 */
package it.lannorio.fastnewsreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.lannorio.fastnewsreader.AppTest;
import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.Globals.Globals;

import org.junit.Test;

import java.util.Arrays;

public class BackgroundServiceTest extends AppTest {

    @Test
    public void feedSettingsKeepTheStoredOrderSkipDisabledAndAppendNewFeeds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        BackgroundService service = bindService();
        // Called twice to show that a repeat run adds nothing: the full list is written once when
        // none is stored.
        service.readFeedSettings(true);
        service.readFeedSettings(true);
        assertEquals("World,Tech,Sport", prefs.getString("RSSFEEDS", null));

        // Tech is off and Sport is missing from the stored list, which also has a duplicate and an
        // unknown key.
        prefs.edit().clear().putString("RSSFEEDS", "Tech,World,Gone,World").putBoolean("Tech", false).putBoolean("World", true).commit();
        service.readFeedSettings(true);
        assertEquals(Arrays.asList("World", "Sport"), Globals.getInstance().FeedsOrder);
        // The stored string keeps its order, duplicate and unknown key, with only Sport appended,
        // while FeedsOrder lists each enabled feed once.
        assertEquals("Tech,World,Gone,World,Sport", prefs.getString("RSSFEEDS", null));
        assertEquals("Technology news", Globals.getInstance().FeedDescs.get("Tech"));
    }

    @Test
    public void downloadReportsOnlyNewItemsAndFailsOnAnUnknownFeed() {
        BackgroundService service = bindService();
        service.readFeedSettings(false);
        String json = "{\"feed\":[{\"title\":\"T\",\"link\":\"http://x/1\",\"pubdate\":\"1000\","
                + "\"summary\":\"short\",\"content\":\"full\"}]}";
        // The first parse stores the item and returns true; the same JSON again finds nothing new
        // and returns false.
        assertTrue(service.GetFeedJSON("World", json, null, 0));
        assertFalse(service.GetFeedJSON("World", json, null, 0));
        FeedItem item = Globals.getInstance().Items.get("World")[0];
        assertEquals("full", item.getContent());
        // pubdate "1000" becomes 1,000,000 ms, so the field is read as seconds.
        assertEquals(1000000, item.getPubDate().getTime());

        // A feed the local server does not know makes GetFeed return false.
        assertFalse(service.GetFeed("Nope", "http://localhost:8765/Nope", null, 1));
        assertTrue(service.GetFeed("Sport", "http://localhost:8765/Sport", null, 0));
    }
}
