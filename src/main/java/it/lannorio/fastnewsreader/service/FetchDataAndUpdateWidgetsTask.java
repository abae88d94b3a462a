/*
 * Runs one background refresh cycle off the main thread. doInBackground uses the bound
 * BackgroundService to download the first ten enabled feeds, prunes old entries from the shared
 * database, and asks the small and big widget update services to redraw every placed widget. When
 * new entries arrived and notifications are enabled, it shows one notification for the latest
 * entry, rate-limited by the HowManyNotifications preference and the stored LastNotificationDate.
 * The result is always true; AlarmUpdateService overrides onPostExecute to unbind once the cycle
 * ends.
 */
package it.lannorio.fastnewsreader.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import it.lannorio.fastnewsreader.Data.FeedItem;
import it.lannorio.fastnewsreader.FastNewsReaderActivity;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.widget.FastNewsWidgetBig;
import it.lannorio.fastnewsreader.widget.FastNewsWidgetSmall;
import it.lannorio.fastnewsreader.widget.UpdateWidgetServiceBig;
import it.lannorio.fastnewsreader.widget.UpdateWidgetServiceSmall;

import java.util.Date;

public class FetchDataAndUpdateWidgetsTask extends AsyncTask<FetchDataAndUpdateWidgetsParams, Void, Boolean> {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void updateBigWidgets(Context ctxt) {
        @SuppressWarnings("rawtypes")
        Class wc = FastNewsWidgetBig.class;
        ComponentName wdgt = new ComponentName(ctxt, wc);
        int[] allWidgetIds = AppWidgetManager.getInstance(ctxt).getAppWidgetIds(wdgt);
        Intent intent = new Intent(ctxt, UpdateWidgetServiceBig.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        ctxt.startService(intent);
    }

    /**
     * Same as updateBigWidgets, for the small widget and without the API level restriction.
     */
    public static void updateSmallWidgets(Context ctxt) {
        @SuppressWarnings("rawtypes")
        Class wc = FastNewsWidgetSmall.class;
        ComponentName wdgt = new ComponentName(ctxt, wc);
        int[] allWidgetIds = AppWidgetManager.getInstance(ctxt).getAppWidgetIds(wdgt);
        Intent intent = new Intent(ctxt, UpdateWidgetServiceSmall.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        ctxt.startService(intent);
    }

    @Override
    protected Boolean doInBackground(FetchDataAndUpdateWidgetsParams... params) {
        // Only the first parameter set is used.
        Context ctxt = params[0].ctxt;
        Globals globals = Globals.getInstance();
        BackgroundService bgService = params[0].bgService;
        boolean newItems = bgService.updateAllActiveFeeds(10);
        if (globals.db != null) {
            // News last downloaded more than fourteen days (1209600000 ms) ago goes.
            globals.db.removeOldestNews(new Date().getTime() - 1209600000L);
        }
        updateSmallWidgets(ctxt);
        // Big widgets are refreshed only from API level 14 (Ice Cream Sandwich) on, matching the
        // TargetApi on updateBigWidgets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateBigWidgets(ctxt);
        }
        if (newItems) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
            boolean s = prefs.getBoolean("NotificationsEnabled", true);
            if (s) {
                // HowManyNotifications is a count per day stored as a string, and the minimum gap
                // is computed in whole hours: 2 gives 24 / 2 = 12 hours (43,200,000 ms), and 5
                // gives 24 / 5 = 4 hours. A value of 0 short-circuits before the division and
                // removes the limit, as does a missing LastNotificationDate.
                int manyTimes = Integer.parseInt(prefs.getString("HowManyNotifications", "1"));
                long lastDate = prefs.getLong("LastNotificationDate", 0);
                long currentDate = (new Date()).getTime();
                if (manyTimes == 0 || lastDate == 0 || (currentDate - lastDate) > (24 / manyTimes) * 60 * 60 * 1000) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The time is saved before the notification is built, so the next gap counts
                    // from this attempt.
                    editor.putLong("LastNotificationDate", currentDate);
                    editor.commit();
                    // Only the newest stored entry is shown, and its category serves as both the
                    // title and the feed name.
                    FeedItem[] news = globals.db.readLatestEntries(1);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctxt)
                            .setSmallIcon(R.drawable.icon)
                            .setContentText(news[0].getTitle())
                            .setContentTitle(news[0].getCategory());
                    // Tapping the notification opens FastNewsReaderActivity in a cleared task with
                    // the entry's feed, link, content and title, marked as coming from a
                    // notification.
                    Intent clickIntent = new Intent(ctxt, FastNewsReaderActivity.class);
                    clickIntent.setAction("it.lannorio.fastnewsreader.LANNORIO_WIDGET_CLICK");
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    clickIntent.putExtra("it.lannorio.fastnewsreader.feedname", news[0].getCategory())
                            .putExtra("it.lannorio.fastnewsreader.link", news[0].getLink())
                            .putExtra("it.lannorio.fastnewsreader.content", news[0].getContent())
                            .putExtra("it.lannorio.fastnewsreader.title", news[0].getTitle())
                            .putExtra("it.lannorio.fastnewsreader.intentsource", "Notification");
                    // FLAG_CANCEL_CURRENT replaces the extras of any earlier pending intent with
                    // this request code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, 778899, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                    NotificationManager mNotificationManager =
                            (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id lets a later notification replace this one.
                    Notification not = new NotificationCompat.BigTextStyle(mBuilder)
                            .bigText(news[0].getTitle()).build();
                    // Auto-cancel dismisses the notification when it is tapped.
                    not.flags |= Notification.FLAG_AUTO_CANCEL;
                    mNotificationManager.notify(778899, not);
                }
            }
        }
        return true;
    }
}
