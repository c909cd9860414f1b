// Stand-in for Firebase Analytics' FirebaseAnalytics: events are dropped; nothing is recorded or
// sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /** The one instance. */
    public static FirebaseAnalytics a(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /** Would turn collection on or off; ignored. */
    public void a(boolean enabled) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
