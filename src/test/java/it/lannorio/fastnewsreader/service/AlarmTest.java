/*
 * Tests AlarmUpdateService's scheduling and one run of its periodic task. tick reproduces what
 * Android does when the alarm fires: schedule, send the PendingIntent, build the service from the
 * intent it starts, then wait until the task asks for the big widget update. The second test runs
 * tick twice to check downloads, pruning of old items, and that a second notification within a day
 * is held back.
 */
package it.lannorio.fastnewsreader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.lannorio.fastnewsreader.AppTest;
import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.R;
import it.lannorio.fastnewsreader.widget.FastNewsWidgetSmall;
import it.lannorio.fastnewsreader.widget.UpdateWidgetServiceBig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class AlarmTest extends AppTest {

    /**
     * 86,400,000 ms; the long literal makes every product with it, such as 15 * DAY, long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires the scheduled alarm and runs the service it starts, as Android would. */
    private void tick() throws Exception {
        // Rescheduling first makes sure an alarm exists and matches the current preferences.
        AlarmUpdateService.setAlarm(app);
        PendingIntent alarm = alarms().get(0).operation;
        alarm.send();
        // Sending the PendingIntent only records a started service in the shadow application; the
        // service is then created and started by hand.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmUpdateService.class, started).create().startCommand(0, 1);
        // the task ends by updating the widgets
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && next.getComponent().getClassName().equals(UpdateWidgetServiceBig.class.getName());
        });
        // Seeing the widget request is not the end of the run: a short sleep and an idle wait let
        // the remaining work finish before results are read.
        Thread.sleep(300);
        waitFor(() -> true);
    }

    @Test
    public void alarmFollowsTheWidgetsAndTheNotificationSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AlarmUpdateService.setAlarm(app);
        // With the defaults the alarm repeats every 4 hours (14,400,000 ms).
        assertEquals(4 * 3600 * 1000L, alarms().get(0).interval);

        prefs.edit().putBoolean("NotificationsEnabled", false).commit();
        AlarmUpdateService.setAlarm(app);
        // With notifications off and no widget, no alarm is set at all.
        assertTrue(alarms().isEmpty());

        prefs.edit().putString("WidgetUpdateTime", "3600000").commit();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(FastNewsWidgetSmall.class, R.layout.widget_layout_small);
        AlarmUpdateService.setAlarm(app);
        // A widget keeps the alarm even with notifications off, and its interval then comes from
        // WidgetUpdateTime, here one hour.
        assertEquals(3600000L, alarms().get(0).interval);
    }

    @Test
    public void tickDownloadsPrunesAndNotifiesWithinTheRateLimit() throws Exception {
        bindService();
        Globals g = Globals.getInstance();
        long now = System.currentTimeMillis();
        // Last seen a day ago versus 15 days ago: after the tick World holds the three downloaded
        // items plus Yesterday, last by its pubDate 1000, while Long ago is pruned.
        g.db.insertRecord("World", "Yesterday", "", null, now - DAY, 1000, "http://news.example/yesterday", null);
        g.db.insertRecord("World", "Long ago", "", null, now - 15 * DAY, 1000, "http://news.example/long-ago", null);

        tick();
        assertEquals(4, g.db.readFeed("World").mItems.length);
        assertEquals("Yesterday", g.db.readFeed("World").mItems[3].getTitle());
        assertEquals(3, g.db.readFeed("Tech").mItems.length);
        assertEquals(2, g.db.readFeed("Sport").mItems.length);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 778899 is the id the notification is posted under; it names the Tech feed and its
        // battery headline.
        Notification posted = shadowOf(nm).getNotification(778899);
        assertEquals("Tech", shadowOf(posted).getContentTitle());
        assertEquals("A phone that lasts a week on one charge", shadowOf(posted).getContentText());

        // everything is new again, but a day has not passed since the last notification
        nm.cancelAll();
        // Long.MAX_VALUE as the limit empties the store, so the next tick finds every item new
        // again.
        g.db.removeOldestNews(Long.MAX_VALUE);
        tick();
        assertEquals(3, g.db.readFeed("Tech").mItems.length);
        // New items arrive, yet nothing is posted, since less than a day has passed since the
        // first notification.
        assertNull(shadowOf(nm).getNotification(778899));
        // The run must end with every service connection released.
        waitFor(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
