package net.mideren.filemanagerlib.views2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.ListView;

import net.mideren.filemanagerlib.LayoutMetrics;

/**
 * ListView that scrolls itself while a drag hovers within 12dp of its top or bottom edge.
 */
public class AutoScrollListView extends ListView {

    private boolean dragScrolling = false;
    private boolean scrollUp = false;

    private int edgeThreshold;
    private int scrollStep;


    public AutoScrollListView(Context context){
        super(context);
        edgeThreshold = LayoutMetrics.getInstance().dpToPixels(getContext(), 12);
        scrollStep = LayoutMetrics.getInstance().dpToPixels(getContext(), 8);
    }

    public AutoScrollListView (Context context, AttributeSet attrs) {
        super(context, attrs);

        edgeThreshold = LayoutMetrics.getInstance().dpToPixels(getContext(), 12);
        scrollStep = LayoutMetrics.getInstance().dpToPixels(getContext(), 8);
    }

    private void scheduleScroll(){
        // One tick is pending at a time, so the chain never doubles.
        removeCallbacks(scrollRunnable);
        postDelayed(scrollRunnable, 50);
    }

    Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            // Each tick scrolls 8dp over 50 ms. It schedules the next tick only while
            // dragScrolling is still set, so the chain ends one tick after the drag leaves the
            // edge bands.
            smoothScrollBy(scrollUp? -scrollStep: scrollStep, 50);

            if (dragScrolling) {
                scheduleScroll();
            }
        }

    };

    @Override
    public boolean dispatchDragEvent(DragEvent ev)
    {
        // Cleared on every drag event, so any event outside the bands, or of another action, stops
        // the repeat. Only the event that enters a band starts it; later ones leave the ticks
        // running.
        boolean scrolling = dragScrolling;
        dragScrolling = false;
        if (ev.getAction() == DragEvent.ACTION_DRAG_LOCATION)
        {
            // ev.getY() is in this view's coordinates, so 0 is the top edge and getHeight() is the
            // bottom.
            if (ev.getY() < edgeThreshold){
                dragScrolling = true;
                scrollUp = true;
                if (!scrolling)
                    scheduleScroll();
            }
            else if ((getHeight() - ev.getY()) < edgeThreshold)
            {
                dragScrolling = true;
                scrollUp = false;
                if (!scrolling)
                    scheduleScroll();
            }
        }

        return super.dispatchDragEvent(ev);
    }
}
