/*
 * Holds one news item as rebuilt from a database row: fixed text fields, a read flag that can be
 * changed later, and an image slot filled afterwards.
 */
package it.lannorio.fastnewsreader.Data;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One news item as stored in the database; the category is the name of its feed.
 */
public class FeedItem {
    private String category;
    private String title;
    private String content;
    private String link;
    private String img;
    private Date pubDate;
    private boolean read;

    /** Image of the item, filled by the widgets. */
    public Bitmap bmp;

    public FeedItem(String category, String title, String content, String link, String img, long pubdate, boolean read) {
        this.category = category;
        this.title = title;
        this.content = content;
        this.link = link;
        this.img = img;
        // A pubdate of 0 means "no date", and getPubDate then returns null; for example, 0 gives
        // null, while 1000 gives one second after the epoch.
        this.pubDate = pubdate != 0 ? new Date(pubdate) : null;
        this.read = read;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public String getImg() {
        return img;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Changes only this object; the stored row is marked read separately, through
     * ItemsDatabase.setArticleRead.
     */
    public void setRead(boolean read) {
        this.read = read;
    }
}
