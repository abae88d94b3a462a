package it.lannorio.fastnewsreader.Databases;

import it.lannorio.fastnewsreader.Data.FeedItem;

/**
 * A feed's stored items, newest first, and the last time any of them was downloaded.
 */
public class ReadFeedResult {
    public FeedItem[] mItems;
    public long lastSeen;

    public ReadFeedResult(FeedItem[] mItems, long lastSeen) {
        this.mItems = mItems;
        this.lastSeen = lastSeen;
    }
}
