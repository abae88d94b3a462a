/*
 * Exercises ItemsDatabase on one open instance: first an empty store, then inserts into two feeds,
 * a refused duplicate, per-feed and cross-feed reads, and the read flag. Each assertion relies on
 * the inserts made before it, so the steps cannot be reordered freely.
 */
package it.lannorio.fastnewsreader.Databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.lannorio.fastnewsreader.AppTest;
import it.lannorio.fastnewsreader.Data.FeedItem;

import org.junit.Test;

public class ItemsDatabaseTest extends AppTest {

    @Test
    public void storesEachLinkOncePerFeedAndReadsNewestFirst() {
        ItemsDatabase db = new ItemsDatabase(app, "FEEDSDB", null, 1);
        assertNull(db.readFeed("World"));
        assertEquals(0, db.readLatestEntries(10).length);

        assertTrue(db.insertRecord("World", "Older", "a", null, 100, 1000, "http://x/1", null));
        assertTrue(db.insertRecord("World", "Newer", "b", null, 100, 2000, "http://x/2", "http://x/2.png"));
        // The same link is accepted under Tech, so links are unique per feed, not across feeds;
        // pubDate 0 later reads back as a null date.
        assertTrue(db.insertRecord("Tech", "Undated", "c", null, 100, 0, "http://x/1", null));
        // Same feed and link as the first insert, so it is refused, yet readFeed then reports
        // lastSeen 500, a value only this call passed.
        assertFalse(db.insertRecord("World", "Older", "a", null, 500, 1000, "http://x/1", null));

        ReadFeedResult world = db.readFeed("World");
        assertEquals(500, world.lastSeen);
        assertEquals(2, world.mItems.length);
        assertEquals("Newer", world.mItems[0].getTitle());
        assertEquals(2000, world.mItems[0].getPubDate().getTime());
        assertEquals("http://x/2.png", world.mItems[0].getImg());
        assertNull(db.readFeed("Tech").mItems[0].getPubDate());

        // Asking for 2 across all feeds returns pubDates 2000 and 1000 in that order, so the
        // undated Tech item is left out.
        FeedItem[] latest = db.readLatestEntries(2);
        assertEquals("Newer", latest[0].getTitle());
        assertEquals("Older", latest[1].getTitle());
        assertEquals("World", latest[1].getCategory());

        db.setArticleRead("http://x/2");
        assertTrue(db.readFeed("World").mItems[0].isRead());
        assertFalse(db.readFeed("World").mItems[1].isRead());
        db.close();
    }
}
