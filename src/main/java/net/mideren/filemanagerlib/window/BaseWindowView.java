/*
 * A window frame on the DesktopView that can be moved, resized and activated by touch.
 * onAttachedToWindow finds the desktop and wires the title-bar buttons; touch, layout and drawing
 * all read the desktop, so they depend on that step. A press schedules a long-press runnable that
 * hands the window to desktop.beginResize and hides it. Move events stream offsets to the desktop,
 * and beyond the touch slop they mark a drag. On release, a drag commits the desktop's drag rect
 * as the new position; a long press with no drag opens a WindowResizeOverlay instead.
 */
package net.mideren.filemanagerlib.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Task.TaskView;
import net.mideren.filemanagerlib.types.WindowListMode;

public class BaseWindowView extends ViewGroup {
	/**
	 * Null until setWindowPosition is first called. getWindowPosition returns this live Rect,
	 * which WindowResizeOverlay edits in place while resizing.
	 */
	private Rect windowPosition;
	private DesktopView desktop;
	/**
	 * 5dp converted to pixels on attach. Movement past it on either axis turns a long press into a
	 * drag.
	 */
	private int touchSlop;
	private Paint paint = new Paint();
	private float downX;
	private float downY;
	private boolean dragging;
	private boolean focused;
	/**
	 * Set only when the long-press runnable has fired. Release and cancel act on the desktop only
	 * when it is true.
	 */
	private boolean moved;
	private WindowListMode windowType;
	// Fired after a long press: hands the window over to the desktop for dragging
	Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            moved = true;
            SizeFormatter.playClickSound(getContext());
            desktop.beginResize(self);
            // Hidden until ACTION_UP or ACTION_CANCEL makes it visible again.
            self.setVisibility(View.INVISIBLE);
        }
    };
	/**
	 * Last down point in this window's coordinates. It is recorded in dispatchTouchEvent so
	 * touches on children count too, and it anchors the drag shadow.
	 */
	private Point touchPoint = new Point();
	private Handler handler = new Handler();
	/**
	 * Read only in onAttachedToWindow, so subclasses must set these before the view is attached.
	 */
	protected boolean hasMenu;
	protected boolean hasMaximize;
	private BaseWindowView self = this;

	/**
	 * Hook run after a drag, a resize commit or a platform drag end changes the window. It is
	 * empty here for subclasses to override.
	 */
	public void onDragFinished() {
		
	}

	public BaseWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Shows the title bar full width minus padding on both sides, at the fixed title-bar height,
	 * inset by the padding. For example, width 400 and padding 8 give a 384-wide bar placed at
	 * (8,8). When the desktop is maximized it is hidden, except in a TaskView.
	 */
	protected void layoutTitleBar(int l, int t, int r, int b) {
		View title = this.findViewById(R.id.WindowTitle);
		
		if (!desktop.getIsMaximized() || this instanceof TaskView) {
		
			title.setVisibility(View.VISIBLE);
			
			int padding = LayoutMetrics.getInstance().windowPadding;
			
			View view = this.findViewById(R.id.WindowTitle);
			view.measure(MeasureSpec.makeMeasureSpec(getWidth() - padding * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)this.getResources().getDimension(R.dimen.window_titlebar_height), MeasureSpec.EXACTLY));
			view.layout(padding, padding, padding + view.getMeasuredWidth(), padding + view.getMeasuredHeight());
		} else {
			if (desktop.getIsMaximized()) {
				title.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Allocates a new Rect each time, so a Rect obtained earlier from getWindowPosition stops
	 * tracking the window.
	 */
	public void setWindowPosition(int l, int t, int r, int b) {
		windowPosition = new Rect(l, t, r, b);		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before any child sees the event, so tapping anywhere in the window, including its
		// buttons, makes it the active window.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			desktop.setActiveWindow(this);
			touchPoint.set((int)ev.getX(), (int)ev.getY());
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void draw(Canvas canvas) {
		// The child content is drawn first by super.draw, then a black border is stroked over it,
		// inset by the window padding. The border is skipped when maximized, except in a TaskView.
		Paint paint = new Paint();
		
		int padding = LayoutMetrics.getInstance().windowPadding;
		RectF rect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);

		super.draw(canvas);
		
		if (!desktop.getIsMaximized() || this instanceof TaskView) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(LayoutMetrics.getInstance().borderWidth);
			paint.setColor(Color.BLACK);
			
			canvas.drawRect(rect, paint);
		}
	}

	public DesktopView getDesktop() {
		return desktop;
	}

	public String getTitle() {
		return ((TextView)this.findViewById(R.id.WindowTitleText)).getText().toString();
	}

	public Rect getWindowPosition() {
		return windowPosition;
	}

	public WindowListMode getWindowType() {
		return windowType;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		touchSlop = LayoutMetrics.getInstance().dpToPixels(getContext(), 5);
		// The desktop is looked up through the activity's views, which requires the context to be
		// a BaseBrowserActivity.
		desktop = (DesktopView)((BaseBrowserActivity)getContext()).findViewById(R.id.DesktopView);
		
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				view.setVisibility(View.INVISIBLE);
				// The platform drag carries this view as its local state, and its shadow is
				// anchored at the last down point.
				view.startDrag(null, new WindowDragShadow(view, touchPoint), view, 0);
				view.setOnDragListener(new View.OnDragListener() {
					@Override
					public boolean onDrag(View v, DragEvent event) {
						if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
							onDragFinished();
						}
						
						return false;
					}});
	            return false;
	         }
	      });
		
		View maximize = findViewById(R.id.WindowMaximize);
		
		maximize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maximizing is requested by view id, so each window needs a distinct id.
				desktop.setMaximized(BaseWindowView.this.getId(), true);
			}
		});
		
		final BaseWindowView window = this;
		View close = findViewById(R.id.WindowClose);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				desktop.closeWindow(window);
			}
		});
		
		// The maximize and menu buttons are removed from layout unless the subclass enabled them.
		if (!hasMaximize) {
			maximize.setVisibility(View.GONE);
		}
		
		if (!hasMenu) {
			findViewById(R.id.WindowMenu).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the title bar is positioned; this class gives other children no layout.
		layoutTitleBar(l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Clears any pending long press before posting, so repeated down events never
				// leave two runnables queued.
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
				
				// The drawing cache is kept on while pressed so a bitmap of the window is
				// available (WindowDragPreview.show reads it). Up and cancel turn it off.
				setDrawingCacheEnabled(true);

				downX = ev.getX();
				downY = ev.getY();
				
				moved = false;
				dragging = false;
				
				// Consuming the down event keeps the move and up events coming to this view.
				return true;
			}
			
			case MotionEvent.ACTION_UP:
			{
				// A release before the long-press timeout cancels it, so a plain tap changes
				// nothing here.
				handler.removeCallbacks(longPressRunnable);
				
				if (moved) {
					
					Rect dragRect = desktop.getDragRect();
					
					if (dragging) {
						LayoutMetrics metrics = LayoutMetrics.getInstance();
						// Shrinks the desktop's drag rect by paddingSmall on each side. For
						// example, a drag rect of (100,100,500,400) with paddingSmall 4 gives the
						// position (104,104,496,396).
						Rect insetRect = new Rect(dragRect.left + metrics.paddingSmall, dragRect.top + metrics.paddingSmall, 
													dragRect.right - metrics.paddingSmall, dragRect.bottom - metrics.paddingSmall);
	
						this.setWindowPosition(insetRect.left, insetRect.top, insetRect.right, insetRect.bottom);
						this.onDragFinished();
						
						// Only plain windows record their rect as the desktop's last window rect.
						if (this.getWindowType() == WindowListMode.Window) {
							desktop.setLastWindowRect(insetRect);
						}
					}
					else {
						// Long press without movement opens the resize overlay
						desktop.addView(new WindowResizeOverlay(getContext(), self, self.getWindowPosition()));
						desktop.requestLayout();						
					}
				}

				// Undoes the hiding done by the long-press runnable.
				self.setVisibility(View.VISIBLE);
				setDrawingCacheEnabled(false);
				
				break;
			}
			
			case MotionEvent.ACTION_CANCEL:
			{
				// A cancelled press neither moves nor resizes: a pending long press is dropped, and
				// the drag frame of one that already fired is hidden (getDragRect hides it).
				handler.removeCallbacks(longPressRunnable);
				
				if (moved) {
					desktop.getDragRect();
				}
				
				self.setVisibility(View.VISIBLE);
				setDrawingCacheEnabled(false);
				
				break;
			}
			
			case MotionEvent.ACTION_MOVE: {
				// The offset is measured from the down point, not the previous move, so the
				// desktop gets the total displacement. Exceeding the slop does not cancel a
				// pending long press.
				Point offset = new Point((int)(ev.getX() - downX), (int)(ev.getY() - downY));
				desktop.applyWindowOffset(offset.x, offset.y);
				
				// For example, with a 10px slop, down at (50,20) and a move to (58,21) gives
				// offset (8,1), which is not yet a drag.
				if (Math.abs(offset.x) > touchSlop || Math.abs(offset.y) > touchSlop) {
					dragging = true;
				}
				
			}
		}
		
		// super.onTouchEvent also runs for every event, which lets the long-click listener set on
		// attach fire alongside the handler-based long press.
		return super.onTouchEvent(ev);
	}

	public void setFocus(boolean value) {
		focused = value;
		
		View titlebarView = findViewById(R.id.WindowTitle);
		
		// The focused window gets the darker title-bar shade.
		if (focused) {
			titlebarView.setBackgroundColor(Color.parseColor("#444444"));
		} else {
			titlebarView.setBackgroundColor(Color.parseColor("#999999"));
		}
	}

	public void setTitle(String title) {
		((TextView)this.findViewById(R.id.WindowTitleText)).setText(title);
	}

	public void setWindowType(WindowListMode type) {
		windowType = type;
	}

}
