/*
 * Schedules and runs the periodic background refresh. setAlarm registers an inexact repeating
 * wall-clock (RTC) alarm that fires AlarmReceiver; such an alarm does not wake a sleeping device.
 * The interval depends on whether a home-screen widget of either size is placed. Each time the
 * alarm fires, onStartCommand binds BackgroundService and, once bound, hands it to a
 * FetchDataAndUpdateWidgetsTask, which downloads feeds and updates widgets and notifications off
 * the main thread. The task's onPostExecute releases the binding, while this service stops itself
 * right after launching the task.
 */
package it.lannorio.fastnewsreader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import it.lannorio.fastnewsreader.Globals.Globals;
import it.lannorio.fastnewsreader.widget.FastNewsWidgetBig;
import it.lannorio.fastnewsreader.widget.FastNewsWidgetSmall;

@SuppressWarnings("deprecation")
public class AlarmUpdateService extends Service {
    private ServiceConnection mConnection;

    public AlarmUpdateService() {
    }

    /**
     * True when at least one small widget is placed; an empty id array means none are.
     */
    public static boolean anySmallWidgetPresent(Context ctxt) {
        @SuppressWarnings("rawtypes")
        Class wc = FastNewsWidgetSmall.class;
        ComponentName wdgt = new ComponentName(ctxt, wc);
        int[] allWidgetIds = AppWidgetManager.getInstance(ctxt).getAppWidgetIds(wdgt);
        return (allWidgetIds.length > 0);
    }

    /**
     * Same check as anySmallWidgetPresent, for the big widget.
     */
    public static boolean anyBigWidgetPresent(Context ctxt) {
        @SuppressWarnings("rawtypes")
        Class wc = FastNewsWidgetBig.class;
        ComponentName wdgt = new ComponentName(ctxt, wc);
        int[] allWidgetIds = AppWidgetManager.getInstance(ctxt).getAppWidgetIds(wdgt);
        return (allWidgetIds.length > 0);
    }

    public static void setAlarm(Context ctxt) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);

        Intent intent = new Intent(ctxt, AlarmReceiver.class);
        // The fixed request code plus FLAG_CANCEL_CURRENT make every call address the same
        // PendingIntent, so a new schedule replaces the old one and cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        // With no widget placed, the alarm only serves notifications: it repeats every 4 hours (4
        // * 1000 * 3600 = 14,400,000 ms) when they are enabled, and is cancelled otherwise.
        if ((!anySmallWidgetPresent(ctxt)) && (!anyBigWidgetPresent(ctxt))) {
            boolean s = prefs.getBoolean("NotificationsEnabled", true);
            if (s) {
                am.setInexactRepeating(AlarmManager.RTC,
                        System.currentTimeMillis() + 4 * 1000 * 3600,
                        4 * 1000 * 3600,
                        pendingIntent);

            } else
                am.cancel(pendingIntent);
        } else {
            // With any widget placed, the interval comes from the WidgetUpdateTime preference, a
            // string of milliseconds; the default 43200000 is 12 hours. The notification setting
            // is not consulted on this branch.
            long interval = Long.parseLong(prefs.getString("WidgetUpdateTime", "43200000"));
            am.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + interval,
                    interval,
                    pendingIntent);
            Log.d("FASTNEWSREADER", "Alarm set " + Long.toString(interval));
        }
    }

    /**
     * Runs on each alarm. Binding to BackgroundService, rather than starting it, gives direct
     * access to its methods through LocalBinder; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("FASTNEWSREADER", "AlarmUpdateService onStartCommand");
        final Context ctxt = getApplicationContext();
        mConnection = new ServiceConnection() {
            private BackgroundService bgService;

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final Globals globals = Globals.getInstance();
                BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
                bgService = binder.getService();
                // Records in the shared Globals that a binding to BackgroundService exists.
                globals.mBound = true;
                FetchDataAndUpdateWidgetsParams prms = new FetchDataAndUpdateWidgetsParams();
                prms.ctxt = ctxt;
                prms.bgService = bgService;
                final ServiceConnection connection = this;
                // onPostExecute runs on the main thread after doInBackground and releases this
                // binding, so BackgroundService can be destroyed if nothing else is bound to it.
                FetchDataAndUpdateWidgetsTask ftask = new FetchDataAndUpdateWidgetsTask() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        ctxt.unbindService(connection);
                    }
                };
                ftask.execute(prms);
                // The task holds its own reference to bgService, so this service can stop as soon
                // as the task is launched; the binding is released when the task ends.
                stopSelf();
            }
        };
        Intent srvintent = new Intent(ctxt, BackgroundService.class);
        ctxt.bindService(srvintent, mConnection, Context.BIND_AUTO_CREATE);
        // With START_NOT_STICKY the system does not recreate this service if its process is
        // killed; the next alarm starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Clients cannot bind to this service; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
