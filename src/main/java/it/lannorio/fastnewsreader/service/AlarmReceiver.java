/*
 * Receives the repeating alarm broadcast set up by AlarmUpdateService.setAlarm and starts
 * AlarmUpdateService to run one refresh.
 */
package it.lannorio.fastnewsreader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, AlarmUpdateService.class);
        context.startService(myIntent);
    }
}
