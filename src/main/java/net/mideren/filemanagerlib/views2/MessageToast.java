/*
 * Shows one line of white text on a toast background near the bottom of the activity's content
 * area, then hides it after a delay. showMessage sets the text, works out the on-screen rectangle
 * in messageBounds and makes the view visible; getRect returns that rectangle. hide and hideAfter
 * post a delayed hide, which a later showMessage or a later hideAfter cancels through hidePending
 * and hideCount. onLayout makes the text view fill whatever size this group is given.
 */
package net.mideren.filemanagerlib.views2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Task.TaskManager;

public class MessageToast extends ViewGroup {

    private TextView messageView;
    private Rect messageBounds;

    private boolean hidePending;
    /**
     * Counts hide requests; only the runnable carrying the latest count may hide the view.
     */
    private int hideCount;

    public MessageToast (Context context) {
        super(context);

        LayoutMetrics layoutMetrics = LayoutMetrics.getInstance();

		messageView = new TextView(context);
		messageView.setTextColor(0xffffffff);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.f);
		messageView.setBackgroundColor(0x00000000);
		messageView.setEllipsize(TextUtils.TruncateAt.END);
		messageView.setGravity(Gravity.CENTER);
		messageView.setSingleLine(true);

        messageView.setPadding(
            layoutMetrics.dpToPixels(getContext(), 15),
            layoutMetrics.dpToPixels(getContext(), 10),
            layoutMetrics.dpToPixels(getContext(), 15),
            layoutMetrics.dpToPixels(getContext(), 10));

		addView(messageView);

		messageBounds = new Rect();
		
		setWillNotDraw(false);
		setBackgroundResource(R.drawable.toast_background);
    }

    public void hide(){
        hideAfter(100);
    }

    /**
     * The flag is read only when the runnable runs later on the UI thread. A showMessage in
     * between clears it, which turns this pending hide into a no-op; a later hideAfter replaces it.
     */
    public void hideAfter(int delay){
        // With two calls in a row the counts are 1 and 2, so the first runnable later finds
        // hideCount at 2 and does nothing.
        final int hide = ++hideCount;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hidePending && hide == hideCount)
                    setVisibility(View.GONE);
            }
        }, delay);

        hidePending = true;
    }

    public void showMessage (String message) {
        LayoutMetrics layoutMetrics;

        layoutMetrics = LayoutMetrics.getInstance();

        hidePending = false;

        messageView.setText(message);

        // AT_MOST limits the text to 300 by 60 dp; because the view is single-line with END
        // ellipsizing, longer text ends in an ellipsis.
        messageView.measure(
            MeasureSpec.makeMeasureSpec(layoutMetrics.dpToPixels(getContext(), 300), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(layoutMetrics.dpToPixels(getContext(), 60), MeasureSpec.AT_MOST)
        );

        int width = messageView.getMeasuredWidth();
        int height = messageView.getMeasuredHeight();

        // Centres the text horizontally in the screen width: a width of 1080 px and a measured
        // width of 400 px give left 340 and right 740.
        messageBounds.left = (layoutMetrics.widthPixels - width) / 2;
        messageBounds.right = messageBounds.left + width;
        // Puts the top 100 dp above the bottom of the activity's content view. This needs
        // TaskManager to hold a current activity.
        messageBounds.top = TaskManager.getInstance().getActivity().findViewById(android.R.id.content).getBottom() - layoutMetrics.dpToPixels(getContext(), 100);
        messageBounds.bottom = messageBounds.top + height;

        bringToFront();

        setVisibility(View.VISIBLE);
    }

    public Rect getRect () {
        return messageBounds;
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();
    }

    @Override
    public void onDraw (Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // The text view is sized to exactly this group's width and height; messageBounds is not
        // used here.
        messageView.measure(
            MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY)
        );

        messageView.layout(0, 0, messageView.getMeasuredWidth(), messageView.getMeasuredHeight());
    }

}
