// Stand-in for the AdMob ads SDK's AdRequest: it only keeps what the app sets.
package com.google.ads;

import android.location.Location;

import java.util.Set;

public class AdRequest {

    Location location;
    Set<String> keywords;

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }
}
