// Stand-in for Google Mobile Ads' AdSize: only the banner size the app asks for, in dp.
package com.google.android.gms.ads;

public class AdSize {

    /** The banner size the app uses: 320 x 50 dp. */
    public static final AdSize g = new AdSize(320, 50);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
