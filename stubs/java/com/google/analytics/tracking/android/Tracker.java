// Stand-in for the Google Analytics SDK's Tracker: it keeps the hits until EasyTracker dispatches.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private List<String> hits = new ArrayList<String>();

    /** The stand-in has no tracking id. */
    public String getTrackingId() {
        return null;
    }

    public synchronized void sendEvent(String category, String action, String label, Long value) {
        hits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void sendView(String view) {
        hits.add("view " + view);
    }

    synchronized List<String> takeHits() {
        List<String> taken = hits;
        hits = new ArrayList<String>();
        return taken;
    }
}
