/*
 * Handles a broadcast by first reporting a conversion goal to the ad SDK when the MMediaGoalId
 * string resource is non-empty. It then passes the same intent to a newly made analytics
 * CampaignTrackingReceiver, so both trackers see it.
 */
package it.lannorio.fastnewsreader.installtrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.millennialmedia.android.MMAdView;

import it.lannorio.fastnewsreader.R;

public class InstallReceiver extends BroadcastReceiver {
    
    public void onReceive(Context context, Intent intent) {
       
       String MMhashTag = context.getResources().getString(R.string.MMediaGoalId);
       if (MMhashTag != null && !MMhashTag.equals("")) {
         MMAdView.startConversionTrackerWithGoalId(context, MMhashTag);
       }

       
       CampaignTrackingReceiver r = new CampaignTrackingReceiver();
       r.onReceive(context, intent);
       
      }
    
}// END CLASS
