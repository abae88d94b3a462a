package it.lannorio.fastnewsreader.Data;

/**
 * What the main screen knows of one feed: when it was last downloaded, whether its page must be
 * built again, and whether a download is running.
 */
public class FeedState {
    public long lastSeen;
    public boolean isChanged;
    public boolean updating;

    public FeedState(long lastSeen, boolean isChanged, boolean updating) {
        this.lastSeen = lastSeen;
        this.isChanged = isChanged;
        this.updating = updating;
    }
}
