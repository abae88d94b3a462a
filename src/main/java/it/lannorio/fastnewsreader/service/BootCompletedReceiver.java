/*
 * A broadcast receiver whose onReceive returns at once and takes no action.
 */
package it.lannorio.fastnewsreader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
