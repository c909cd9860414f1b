/*
 * A ListView that sizes itself to its menu rows. It measures every adapter row with no limit,
 * takes the widest row as its width and the summed row heights as its height, and caps that height
 * at the height it is offered.
 */
package net.mideren.filemanagerlib.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.mideren.filemanagerlib.LayoutMetrics;

public class MenuListView extends ListView {
    public MenuListView(Context context) {
        super(context);

        // ListView properties that should be set in code
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setFooterDividersEnabled(false);

        // Apply an adapter to the list
        setAdapter(new MenuAdapter(getContext(), 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Determine the size that the individual menu items will be
	    View adapterView;
	    int adapterWidth = 0;
	    // Starting one dp below zero and adding one dp per row counts a divider between rows but
	    // not after the last one. Three 48px rows at one pixel per dp give -1 + 3 × 49 = 146.
	    int adapterHeight = LayoutMetrics.getInstance().dpToPixels(getContext(), -1);
	    ListAdapter listAdapter = getAdapter();

	    if(listAdapter != null) {
		    for (int i = 0; i < listAdapter.getCount(); i++) {
			    adapterView = listAdapter.getView(i, null, this);
			    adapterView.measure(
					    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			    );
			    adapterHeight += adapterView.getMeasuredHeight() + LayoutMetrics.getInstance().dpToPixels(getContext(), 1);
			    adapterWidth = Math.max(adapterWidth, adapterView.getMeasuredWidth());
		    }
	    }

	    // Size down if the height is greater than the max height
	    int height = (adapterHeight > View.MeasureSpec.getSize(heightMeasureSpec)) ? View.MeasureSpec.getSize(heightMeasureSpec) : adapterHeight;
	    // The cap uses the spec's size whatever its mode, so 146 against a limit of 100 gives 100
	    // and the rows scroll.
	    setMeasuredDimension(adapterWidth, height);
    }
}
