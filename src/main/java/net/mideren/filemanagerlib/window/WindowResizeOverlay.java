/*
 * An overlay on the desktop that resizes a window by dragging one edge. It draws a blue frame with
 * four handle dots, inset by the window padding. A down event picks the nearest edge within 20dp,
 * checking left, right, top, then bottom. Each move places that edge under the finger, clamped to
 * a margin from the overlay's sides and to the minimum window size. Releasing after an edge drag
 * commits the bounds to the window and leaves the overlay up, while a release after touching no
 * edge removes the overlay.
 */
package net.mideren.filemanagerlib.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.types.WindowListMode;

public class WindowResizeOverlay extends ViewGroup {
	private BaseWindowView baseWindow;
	/**
	 * The Rect handed in (BaseWindowView passes its live position), edited in place on every move.
	 */
	private Rect bounds;
	// 0 = none, 1 = left, 2 = right, 3 = top, 4 = bottom edge
	private int dragHandle;
	/**
	 * Copied at each down, so the edge arithmetic during moves starts from fixed values.
	 */
	private Rect startBounds;
	private Context context;

	public WindowResizeOverlay(Context context, BaseWindowView baseWindow, Rect bounds) {
		super(context);
		
		// A ViewGroup skips onDraw by default; this turns drawing back on so the frame shows.
		this.setWillNotDraw(false);
		
		this.baseWindow = baseWindow;
		this.bounds = bounds;
		this.context = context;
	}
	
	private void removeFromDesktop() {
		DesktopView desktop = (DesktopView)((BaseBrowserActivity)context).findViewById(R.id.DesktopView);
		desktop.removeView(this);
	}

	public BaseWindowView getBaseWindowView() {
		return baseWindow;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		LayoutMetrics metrics = LayoutMetrics.getInstance();

		int padding = metrics.windowPadding;

		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(metrics.dpToPixels(this.getContext(), 4));
		p.setColor(Color.parseColor("#00a3d7"));
		
		// The frame is inset by the same padding as the window's own border, so it traces the
		// visible edge.
		canvas.drawRect(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding, p);
		
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(metrics.dpToPixels(this.getContext(), 1));
		
		// The dots sit at the midpoints of the top, left, bottom and right lines, with a 6dp
		// radius.
		canvas.drawCircle(bounds.left + (bounds.width() / 2), bounds.top + padding, metrics.dpToPixels(this.getContext(), 6), p);
		canvas.drawCircle(bounds.left + padding, bounds.top + (bounds.height() / 2), metrics.dpToPixels(this.getContext(), 6), p);
		canvas.drawCircle(bounds.left + (bounds.width() / 2), bounds.bottom - padding, metrics.dpToPixels(this.getContext(), 6), p);
		canvas.drawCircle(bounds.right - padding, bounds.top + (bounds.height() / 2), metrics.dpToPixels(this.getContext(), 6), p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LayoutMetrics metrics = LayoutMetrics.getInstance();
		int action = event.getAction();
		int dragRangeTolerance = metrics.dpToPixels(getContext(), 20);
		int edgeMargin = metrics.dpToPixels(getContext(), 6);
		int padding = metrics.windowPadding;
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				
				int x = (int)event.getX();
				int y = (int)event.getY();

				startBounds = new Rect(bounds);
				
				// Only x is tested for the side edges, so any height in the band counts. Because
				// left and right are checked first, they win over top and bottom near corners. For
				// example, with left 100, padding 8 and a 40px tolerance, x in (68,148) picks the
				// left edge.
				if (x > bounds.left + padding - dragRangeTolerance && x < bounds.left + padding + dragRangeTolerance) {
					dragHandle = 1;
					break;
				}
				
				if (x > bounds.right - padding - dragRangeTolerance && x < bounds.right - padding + dragRangeTolerance) {
					dragHandle = 2;
					break;
				}
				
				if (y > bounds.top + padding - dragRangeTolerance && y < bounds.top + padding + dragRangeTolerance) {
					dragHandle = 3;
					break;
				}
				
				if (y > bounds.bottom - padding - dragRangeTolerance && y < bounds.bottom - padding + dragRangeTolerance) {
					dragHandle = 4;
					break;
				}

				dragHandle = 0;
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				switch (dragHandle) {
					case 1: {
						// This reduces to finger x minus padding, so the drawn line (left plus
						// padding) sits under the finger. For example, finger x 150 with padding 8
						// gives left 142.
						bounds.left = (startBounds.left - padding) + ((int)event.getX() - startBounds.left);
						
						// Keeps the drawn line at least edgeMargin from the overlay's left side.
						if (bounds.left + padding < edgeMargin) {
							bounds.left = edgeMargin - padding;
						}
						
						// Pulls the edge back to keep the minimum width. For example, with right
						// 500 and a minimum of 200, left can be at most 300.
						if (bounds.width() < metrics.minWindowWidth) {
							bounds.left = bounds.right - metrics.minWindowWidth;
						}
						
						invalidate();
						
						break;
					}
					
					case 2: {
						// Reduces to finger x plus padding, and the right limit uses the overlay's
						// own width.
						bounds.right = (startBounds.right + padding) + ((int)event.getX() - startBounds.right);
						
						if (bounds.right - padding > getWidth() - edgeMargin) {
							bounds.right = getWidth() + padding - edgeMargin;
						}
						
						if (bounds.width() < metrics.minWindowWidth) {
							bounds.right = bounds.left + metrics.minWindowWidth;
						}

						invalidate();
						
						break;
					}
					
					case 3: {
						bounds.top = (startBounds.top - padding) + ((int)event.getY() - startBounds.top);

						if (bounds.top + padding < edgeMargin) {
							bounds.top = edgeMargin - padding;
						}
						
						// The minimum height uses minWindowHeight.
						if (bounds.height() < metrics.minWindowHeight) {
							bounds.top = bounds.bottom - metrics.minWindowHeight;
						}
						
						invalidate();
						
						break;
					}

					case 4: {
						// Reduces to finger y plus padding, clamped below by the overlay's height
						// minus the margin.
						bounds.bottom = (startBounds.bottom + padding) + ((int)event.getY() - startBounds.bottom);

						if (bounds.bottom - padding > getHeight() - edgeMargin) {
							bounds.bottom = getHeight() + padding - edgeMargin;
						}
						
						if (bounds.height() < metrics.minWindowHeight) {
							bounds.bottom = bounds.top + metrics.minWindowHeight;
						}
						
						invalidate();
						
						break;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// The window gets a fresh Rect copy, but the desktop's last window rect receives
				// this overlay's own bounds object.
				if (dragHandle != 0) {
					baseWindow.setWindowPosition(bounds.left, bounds.top, bounds.right, bounds.bottom);
					baseWindow.requestLayout();
					baseWindow.onDragFinished();
					
					if (baseWindow.getWindowType() == WindowListMode.Window) {
						DesktopView desktop = (DesktopView)((BaseBrowserActivity)context).findViewById(R.id.DesktopView);
						desktop.setLastWindowRect(bounds);
					}
				}
				else {
					removeFromDesktop();
				}
				
				break;
		}
		
		// Consumes every touch that reaches the overlay, so nothing beneath it reacts while
		// resizing.
		return true;
	}
}
