// Stand-in for Millennial Media's MMAdView (an ad service, not rebuilt here): the conversion
// tracker only logs its goal id.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMAdView {
    public static void startConversionTrackerWithGoalId(Context context, String goalId) {
        Log.i("MillennialStandIn", "conversion goal " + goalId);
    }
}
