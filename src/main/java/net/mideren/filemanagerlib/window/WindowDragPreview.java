/*
 * Shows a bitmap snapshot of a window, enlarged by moveSlop on every side. show builds an
 * ImageView from the window's drawing cache, adds it and raises this view above its siblings.
 * onLayout stretches the image to the stored size, and hidePreview hides the view and discards the
 * image.
 */
package net.mideren.filemanagerlib.window;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class WindowDragPreview extends ViewGroup {
	private int width;
	private int height;
	private ImageView preview;

	public WindowDragPreview(Context context) {
		super(context);
	}
	
	public void hidePreview() {
		setVisibility(View.GONE);
		this.removeAllViews();
		preview = null;
	}
	
	public void show(Context context, BaseWindowView window, int moveSlop) {
		// For example, a 300x200 window with moveSlop 10 gives a 320x220 preview.
		height = window.getHeight() + moveSlop * 2;
		width = window.getWidth() + moveSlop * 2;
		
		preview = new ImageView(context);
		// Depends on the window's drawing cache being enabled, which BaseWindowView turns on
		// during a press.
		BitmapDrawable d = new BitmapDrawable(context.getResources(), window.getDrawingCache(true));
		
		preview.setImageDrawable(d);
		
		this.addView(preview);
		this.bringToFront();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (preview != null) {
			preview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			preview.layout(0, 0, preview.getMeasuredWidth(), preview.getMeasuredHeight());
		}
	}

}
