// Stand-in for Google Analytics' GoogleAnalytics: hands out a tracker and records nothing; nothing
// is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /** The one instance. */
    public static GoogleAnalytics a(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** An analytics option; ignored. */
    public void a(boolean value) {
    }

    /** A tracker for the given tracking id. */
    public Tracker a(String trackingId) {
        return new Tracker();
    }

    /** Would report the activity's start. */
    public void a(Activity activity) {
    }

    /** Would report the activity's stop. */
    public void c(Activity activity) {
    }
}
