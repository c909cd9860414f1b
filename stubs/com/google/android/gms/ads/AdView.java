// Stand-in for Google Mobile Ads' AdView: a plain view that shows where the banner would be; no
// ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad placeholder");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setGravity(Gravity.CENTER);
    }

    /** Takes the banner's size, so the placeholder covers the place the banner would take. */
    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.widthDp * density));
        setMinimumHeight((int) (size.heightDp * density));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Would load an ad; the placeholder shows its text instead. */
    public void a(AdRequest request) {
    }
}
