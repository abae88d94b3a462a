// Stand-in for the Google Analytics SDK's EasyTracker: hits are kept by the Tracker and logged on
// dispatch; nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static EasyTracker instance;
    private static Tracker tracker = new Tracker();

    public static synchronized EasyTracker getInstance() {
        if (instance == null)
            instance = new EasyTracker();
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void setContext(Context ctx) {
    }

    public void activityStart(Activity activity) {
        tracker.sendView(activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
    }

    public void dispatch() {
        for (String hit : tracker.takeHits())
            Log.i("AnalyticsStandIn", "hit " + hit);
    }
}
