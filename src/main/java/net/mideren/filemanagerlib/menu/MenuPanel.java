/*
 * Wraps a MenuListView in a panel with a background and padding. onMeasure sizes the list and adds
 * the padding on every side. onLayout then places the list inset by that padding, using the size
 * onMeasure stored.
 */
package net.mideren.filemanagerlib.menu;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AdapterView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;

public class MenuPanel extends ViewGroup {
    private MenuListView list;
    /**
     * Set only by onMeasure and read by onLayout, so layout relies on a measure pass having run
     * first.
     */
    private int width;
    private int height;

    public MenuPanel(Context context) {
        super(context);

        list = new MenuListView(context);
        list.setDividerHeight(LayoutMetrics.getInstance().dpToPixels(getContext(), 1));
        // Turns back on the vertical scrollbar that MenuListView's constructor disables.
        list.setVerticalScrollBarEnabled(true);

        addView(list);

        // Panel background
        setBackgroundResource(R.drawable.background_menu);
    }

    public MenuAdapter getAdapter() {
        return (MenuAdapter)list.getAdapter();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutMetrics.getInstance().paddingMedium;

        // With EXACTLY, the height cap in MenuListView.onMeasure equals the stored height, so a
        // list that was clipped in onMeasure keeps that clipped height here.
        list.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        // With padding 16 and a 200x300 list, the list spans 16..216 across and 16..316 down
        // inside the 232x332 panel.
        list.layout(padding, padding, width + padding, height + padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int padding = LayoutMetrics.getInstance().paddingMedium;
        // Width is unconstrained and height takes the caller's spec less the padding. A 200x300
        // list with padding 16 gives a 232x332 panel.
        list.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - padding * 2), MeasureSpec.getMode(heightMeasureSpec))
        );
        width = list.getMeasuredWidth();
        height = list.getMeasuredHeight();

        setMeasuredDimension(width + (padding * 2), height + (padding * 2));
    }

    /**
     * CascadingMenu calls this to show a clicked item's submenu adapter in its sub panel.
     */
    public void setAdapter(MenuAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        list.setOnItemClickListener(clickListener);
    }
}
