/*
 * Keeps news items in one SQLite table, where each row is identified by its feed and link.
 * Downloads go through insertRecord, which either refreshes the inserted time of a known link or
 * adds a new row. readFeed and readLatestEntries turn rows into FeedItems through the shared read
 * helper. removeOldestNews prunes by inserted time, so items that later downloads keep bringing
 * survive. Every public method is synchronized on the helper.
 */
package it.lannorio.fastnewsreader.Databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.lannorio.fastnewsreader.Data.FeedItem;

import java.util.ArrayList;

/**
 * The downloaded news of all feeds; inserted is the time, in milliseconds, of the last download
 * that brought the item.
 */
public class ItemsDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "items";
    /**
     * Column order matters: read maps positions 0 to 6 onto the FeedItem constructor's arguments,
     * so this list and that call must change together.
     */
    private static final String COLUMNS = "feed, title, text, link, img, pubdate, read";

    public ItemsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tag and inserted are stored but are not among COLUMNS, so they never reach a FeedItem;
        // read starts at 0 (unread) because insertRecord never sets it.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed TEXT, title TEXT, "
                + "text TEXT, tag TEXT, inserted INTEGER, pubdate INTEGER, link TEXT, img TEXT, read INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true for a link not yet stored for that feed; a stored one only gets the new
     * inserted time.
     */
    public synchronized boolean insertRecord(String feed, String title, String text, String tag,
                                             long inserted, long pubdate, String link, String img) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues seen = new ContentValues();
        seen.put("inserted", inserted);
        // The update runs first: a count above 0 means the link is already stored for this feed,
        // so only its inserted time moves and no duplicate row is added.
        if (db.update(TABLE, seen, "feed = ? AND link = ?", new String[]{feed, link}) > 0)
            return false;

        ContentValues cv = new ContentValues();
        cv.put("feed", feed);
        cv.put("title", title);
        cv.put("text", text);
        cv.put("tag", tag);
        cv.put("inserted", inserted);
        cv.put("pubdate", pubdate);
        cv.put("link", link);
        cv.put("img", img);
        db.insert(TABLE, null, cv);
        return true;
    }

    /**
     * The feed's items, newest first, or null when it has none.
     */
    public synchronized ReadFeedResult readFeed(String feed) {
        FeedItem[] items = read("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE feed = ? ORDER BY pubdate DESC",
                new String[]{feed});
        // Checked before the MAX query, so the cursor below only runs when the feed has at least
        // one row to take a maximum from.
        if (items.length == 0)
            return null;
        Cursor c = getReadableDatabase().rawQuery("SELECT MAX(inserted) FROM " + TABLE + " WHERE feed = ?",
                new String[]{feed});
        try {
            c.moveToFirst();
            return new ReadFeedResult(items, c.getLong(0));
        } finally {
            c.close();
        }
    }

    public synchronized FeedItem[] readLatestEntries(int n) {
        // The limit is bound as a string argument; n of 0 yields an empty array.
        return read("SELECT " + COLUMNS + " FROM " + TABLE + " ORDER BY pubdate DESC LIMIT ?",
                new String[]{Integer.toString(n)});
    }

    public synchronized void setArticleRead(String link) {
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        // Matches by link alone, so an article stored under several feeds is marked read in each
        // of them.
        getWritableDatabase().update(TABLE, cv, "link = ?", new String[]{link});
    }

    /**
     * Deletes the items last downloaded before cutoff, in milliseconds.
     */
    public synchronized void removeOldestNews(long cutoff) {
        getWritableDatabase().delete(TABLE, "inserted < ?", new String[]{Long.toString(cutoff)});
    }

    private FeedItem[] read(String sql, String[] args) {
        ArrayList<FeedItem> items = new ArrayList<FeedItem>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                items.add(new FeedItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getLong(5), c.getInt(6) != 0));
            }
        } finally {
            c.close();
        }
        return items.toArray(new FeedItem[items.size()]);
    }
}
