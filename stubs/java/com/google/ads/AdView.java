// Stand-in for the AdMob ads SDK's AdView (an ad service, not rebuilt here): a plain empty view
// that logs the requests it is given and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdMobStandIn", "ad requested, keywords " + request.keywords + ", location " + request.location);
    }
}
