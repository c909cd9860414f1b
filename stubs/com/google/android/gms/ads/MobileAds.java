// Stand-in for Google Mobile Ads' MobileAds: initialising does nothing, since no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** Would initialise the ads SDK. */
    public static void a(Context context) {
    }
}
