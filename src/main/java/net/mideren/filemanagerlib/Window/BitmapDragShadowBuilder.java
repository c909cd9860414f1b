/*
 * Builds a drag shadow from the dragged view's drawing cache bitmap. The bitmap is scaled into a
 * square whose side is 50 dp times the layout font scale, and the touch point sits at the square's
 * centre.
 */
package net.mideren.filemanagerlib.Window;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.mideren.filemanagerlib.LayoutMetrics;

public class BitmapDragShadowBuilder extends View.DragShadowBuilder {
    private Drawable drawable;

    public BitmapDragShadowBuilder(View v) {
        super(v);

        // The bitmap is taken once, when the builder is created, so the shadow shows the view as
        // it was drawn at that moment.
        drawable = new BitmapDrawable(v.getResources(), v.getDrawingCache(true));
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        drawable.draw(canvas);

    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // The shadow is a fixed-size square
        LayoutMetrics tp = LayoutMetrics.getInstance();

        int width = tp.dpToPixels(getView().getContext(), (int) (tp.fontScale * 50.0));
        int height = tp.dpToPixels(getView().getContext(), (int) (tp.fontScale * 50.0));

        // Bounds are set here because the drag framework asks for metrics before it calls
        // onDrawShadow, so draw() scales the bitmap into this square.
        drawable.setBounds(0, 0, width, height);

        // Set the x and y to img_width/2, img_height/2 (center of image)
        size.set(width, height);
        touch.set(width / 2, height / 2);
    }

}
