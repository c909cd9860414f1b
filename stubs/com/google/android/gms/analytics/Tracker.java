// Stand-in for Google Analytics' Tracker: its options are ignored and nothing is recorded or sent.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    /** A tracking option; ignored. */
    public void a(boolean value) {
    }

    /** A tracking option; ignored. */
    public void b(boolean value) {
    }

    /** A tracking option; ignored. */
    public void c(boolean value) {
    }
}
