// Stand-in for Google Play services' GoogleApiAvailability: reports the services present, so the
// app starts.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static GoogleApiAvailability instance;

    private GoogleApiAvailability() {
    }

    /** The one instance. */
    public static GoogleApiAvailability getInstance() {
        if (instance == null)
            instance = new GoogleApiAvailability();
        return instance;
    }

    /** Whether the services are available: always ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling of the error code; requestCode is unused, as nothing can be resolved. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ")")
                .setPositiveButton("OK", null)
                .create();
    }
}
