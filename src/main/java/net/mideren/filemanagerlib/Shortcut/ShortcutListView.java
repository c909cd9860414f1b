/*
 * Shows the saved shortcuts and serves as a drop target. On attach, reloadShortcuts loads the list
 * from ShortcutStore into a new ShortcutAdapter. Selection is kept in each item's checked flag,
 * and the overridden checked-state methods read and write those flags through the adapter. During
 * a drag, getDropPosition records the insertion slot, and draw paints a line with an arrowhead at
 * each end there while the indicator is shown. Touch events go to an optional TouchListener before
 * normal dispatch.
 */
package net.mideren.filemanagerlib.Shortcut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.views2.AutoScrollListView;
import net.mideren.filemanagerlib.types.Direction;
import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.views.TouchListener;
import net.mideren.filemanagerlib.views.TouchListenerHost;

public class ShortcutListView extends AutoScrollListView implements TouchListenerHost {
	private TouchListener touchListener;
    private PanelState style;
    private View.OnDragListener dragListener;
	private boolean indicatorVisible;
    private int dropPosition;
    private boolean dropBelow;
    private boolean maximized;

    public ShortcutListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDividerHeight(1);
    }

    /**
     * Builds a triangle from anchor C and two points derived from side. With West, anchor (0, 96)
     * and side 8, it runs to (0, 104) and (8, 100), so the tip points inward from the left edge.
     */
    public static Path createArrowPath(Point anchor, int side, Direction direction) {
        Point A, B, C;
        Path path;

        C = anchor;

        if (direction == Direction.North) {
            A = new Point(anchor.x + side, anchor.y);
            B = new Point(anchor.x + side / 2, anchor.y - side);
        } else if (direction == Direction.South) {
            A = new Point(anchor.x + side, anchor.y);
            B = new Point(anchor.x + side / 2, anchor.y + side);
        } else if (direction == Direction.East) {
            A = new Point(anchor.x, anchor.y + side);
            B = new Point(anchor.x - side, anchor.y + side / 2);
        } else if (direction == Direction.West) {
            A = new Point(anchor.x, anchor.y + side);
            B = new Point(anchor.x + side, anchor.y + side / 2);
        } else {
            A = null;
            B = null;
        }

        path = new Path();
        path.moveTo(C.x, C.y);
        path.lineTo(A.x, A.y);
        path.lineTo(B.x, B.y);

        return path;
    }

	public void reloadShortcuts() {
        ArrayList<ShortcutItem> shortcuts = new ShortcutStore().getShortcuts(getContext());
        ShortcutAdapter adapter = new ShortcutAdapter(getContext(), shortcuts);
        // findViewById checks this view's own id first, so the list itself is the match when it
        // carries the WindowShortcuts id.
        ListView shortcutList = (ListView)this.findViewById(R.id.WindowShortcuts);

        shortcutList.setAdapter(adapter);

        // The adapter gets whatever drag listener is set at this moment, so setDragListener must
        // be called before attach or before a reload.
        adapter.setDragListener(this.dragListener);
	}

	public boolean isPointOverItem(float y) {
	    float tolerance;
	    float top;
	    float bottom;

	    for (int visibleItemIndex = this.getFirstVisiblePosition(); visibleItemIndex <= this.getLastVisiblePosition(); visibleItemIndex++) {
	        // Only the middle half of a row counts. A 100 px row at y 200 gets a tolerance of 25
	        // and matches y from 225 to 275, leaving the edge quarters as gaps between rows.
	        tolerance = getChildAt(visibleItemIndex - this.getFirstVisiblePosition()).getHeight() / 4;
	        top = getChildAt(visibleItemIndex - this.getFirstVisiblePosition()).getY();
	        bottom = top + getChildAt(visibleItemIndex - this.getFirstVisiblePosition()).getHeight();

	        if (y >= top + tolerance && y <= bottom - tolerance) {
	            return true;
	        }
	    }

	    return false;
	}
	
	public int getDropPosition(float y) {
		float tolerance;
        float top;
        float bottom;

		// This is cleared first so that only the last-row test below can set it.
		this.dropBelow = false;
		
	    for (int visibleItemIndex = this.getFirstVisiblePosition(); visibleItemIndex <= this.getLastVisiblePosition(); visibleItemIndex++) {
	        top = getChildAt(visibleItemIndex - this.getFirstVisiblePosition()).getY();
	        bottom = top + getChildAt(visibleItemIndex - this.getFirstVisiblePosition()).getHeight();
	        // Half the row height shifts the test window up. A 100 px row from 200 to 300 is
	        // chosen for y from 150 to 250, so a drop above its middle lands before it.
	        tolerance = ((bottom - top) / 2);

	        if (y + tolerance >= top && y + tolerance <= bottom) {
	            this.dropPosition = visibleItemIndex;
	            this.invalidate();
	        }
	        	        
	        // The lower half of the last visible row drops after it. For a row at index 5 spanning
	        // 500 to 600, y 560 gives dropPosition 5, dropBelow true and a result of 6.
	        if (visibleItemIndex == this.getLastVisiblePosition() && y > bottom - tolerance) {
	        	this.dropPosition = visibleItemIndex;
	        	this.dropBelow = true;
	        	this.invalidate();
	        }
	    }

	    // If y matched no row, the previous dropPosition is returned unchanged.
	    return this.dropPosition + (dropBelow ? 1 : 0);
	}
	
	public void showIndicator() {
		this.indicatorVisible = true;
        this.invalidate();
	}
	
	public void hideIndicator() {
		this.indicatorVisible = false;
		this.invalidate();
	}

    @Override
	public void clearChoices() {
		// These choice overrides assume the adapter is a ShortcutAdapter, which reloadShortcuts
		// installs on attach.
		ShortcutAdapter adapter = (ShortcutAdapter)this.getAdapter();
		
		for (int itemIndex = 0; itemIndex < adapter.getCount(); itemIndex++) 
		{
			ShortcutItem item = adapter.getItem(itemIndex);
			item.checked = false;
		}
		
		// Rebinding redraws each row's background from the cleared flags.
		adapter.notifyDataSetChanged();
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.touchListener != null) {
            // The listener sees every event, including ones that children later consume, and
            // dispatch continues regardless.
            this.touchListener.handleTouch(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Rect rect = canvas.getClipBounds();
        // The clip is widened by 10 px on each side and replaced, so the arrowheads at the edges
        // are not cut off.
        rect.inset(-10, -10);
        canvas.clipRect(rect, Region.Op.REPLACE);

        LayoutMetrics layoutMetrics = LayoutMetrics.getInstance();

        //Draw the kickback line. The kickback line is used to show the user exactly what position
        //a file or cloud object will be dropped into.
        if (this.indicatorVisible && this.getCount() > 0 && this.dropPosition - this.getFirstVisiblePosition() >= 0
                && this.dropPosition - this.getFirstVisiblePosition() < this.getChildCount()) {
            // The range check above keeps dropPosition within the visible children, so getChildAt
            // here returns a row.
            float top = getChildAt(this.dropPosition - this.getFirstVisiblePosition()).getY();

            if (this.dropBelow) {
                //Use getChildAt(n).getY() and add the height to it, since using getY on different listview items
                //will return the position of the listview item within the viewport.
                top = top + getChildAt(this.dropPosition - this.getFirstVisiblePosition()).getHeight();
            }

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(layoutMetrics.dpToPixels(getContext(), 2));
            canvas.drawLine(0, top, this.getWidth(), top, paint);

            // The anchor sits 4 dp above the line and the arrow side is 8 dp, so each triangle is
            // centered on the line.
            canvas.drawPath(createArrowPath(new Point(0, (int)top - layoutMetrics.dpToPixels(getContext(), 4)), layoutMetrics.dpToPixels(getContext(), 8), Direction.West), paint);
            canvas.drawPath(createArrowPath(new Point(this.getWidth(), (int)top - layoutMetrics.dpToPixels(getContext(), 4)), layoutMetrics.dpToPixels(getContext(), 8), Direction.East), paint);

            this.getParent().requestLayout();
            this.requestLayout();
        }
    }

	@Override
	public int getCheckedItemCount() {
		ShortcutAdapter adapter = (ShortcutAdapter)this.getAdapter();
		int checkedItems = 0;
		
		for (int itemIndex = 0; itemIndex < adapter.getCount(); itemIndex++) 
		{
			ShortcutItem item = adapter.getItem(itemIndex);
			if (item.checked) {
				checkedItems++;
			}
		}
		
		return checkedItems;
	}

    /**
     * The adapter reads this on each bind; setStyle alone does not redraw rows.
     */
    public PanelState getStyle() {
        return this.style;
    }

    @Override
	public boolean isItemChecked(int position) {
		ShortcutAdapter adapter = (ShortcutAdapter)this.getAdapter();
		ShortcutItem item = adapter.getItem(position);
		
		return item.checked;
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.reloadShortcuts();
    }

    public void setDragListener(View.OnDragListener listener) {
        this.dragListener = listener;
    }

    public void setIsMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    @Override
	public void setItemChecked(int position, boolean state) {
		ShortcutAdapter adapter = (ShortcutAdapter)this.getAdapter();
		ShortcutItem item = adapter.getItem(position);
		
		item.checked = state;
		// notifyDataSetChanged makes the row background follow the new checked state.
		adapter.notifyDataSetChanged();
	}
    
    @Override
    public void setMyTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;		
	}

    @Override
    public void setOnDragListener(View.OnDragListener listener) {
        super.setOnDragListener(listener);
    }

    public void setStyle(PanelState style) {
        this.style = style;
    }
}
