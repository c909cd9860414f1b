/*
 * Builds the platform drag shadow as a plain light-grey box 20dp larger than the view in each
 * dimension. The touch anchor is shifted by 10dp on each axis so the box extends 10dp past the
 * view on every side. shadowDrawable is static, so each new builder replaces the drawable that
 * every instance draws.
 */
package net.mideren.filemanagerlib.window;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class WindowDragShadow extends View.DragShadowBuilder {
	private static Drawable shadowDrawable;
	private Point touchOffset;
	private float density;

	public WindowDragShadow(View view, Point touchOffset) {
		super(view);
		
		density = view.getResources().getDisplayMetrics().density;

		this.touchOffset = touchOffset;
		shadowDrawable = new ColorDrawable(Color.LTGRAY);
	}
	
	public int dpToPx(int dp) {
	    return (int) (dp * density);
	}

	@Override
	public void onDrawShadow(Canvas canvas) {
		shadowDrawable.draw(canvas);
	}

	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
		int width = getView().getWidth() + dpToPx(20);
		int height = getView().getHeight() + dpToPx(20);

		shadowDrawable.setBounds(0, 0, width, height);

		size.set(width, height);
		// For example, at density 2 a 300x200 view gives a 340x240 shadow, and a touch at (50,30)
		// becomes (70,50).
		touch.set(touchOffset.x + dpToPx(10), touchOffset.y + dpToPx(10));
	}
}
