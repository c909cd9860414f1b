/*
 * Grid of file icons that keeps selection on each ProviderFile instead of in GridView's own
 * checked-item tracking. The checked-item methods cast the adapter to FileListAdapter, read or set
 * isSelected on its items, and call notifyDataSetChanged so rows redraw their highlight. Each
 * dispatched touch event goes to an optional TouchListener before the grid handles it.
 */
package net.mideren.filemanagerlib.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.GridView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.VolumeList;

public class FileGridView extends GridView implements TouchListenerHost {
    private TouchListener touchListener;
    private String path;

    /**
     * Columns take the icon-width dimension, with as many as fit laid out 8dp apart both ways.
     */
    public FileGridView(Context context) {
        super(context);
        LayoutMetrics layoutMetrics = LayoutMetrics.getInstance();
        setColumnWidth(getResources().getDimensionPixelSize(R.dimen.window_icon_width));
        setHorizontalSpacing(layoutMetrics.dpToPixels(getContext(), 8));
        setVerticalSpacing(layoutMetrics.dpToPixels(getContext(), 8));
        setNumColumns(GridView.AUTO_FIT);
    }

    @Override
    public void clearChoices() {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        for (int x = 0; x < adapter.getCount(); x++) {
            ((ProviderFile) adapter.getItem(x)).setSelected(false);
        }
        // Every row is rebuilt without its selection highlight.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        // The listener only observes; it cannot consume the event, and the grid still processes it
        // afterwards.
        if (touchListener != null) {
            touchListener.handleTouch(m);
        }

        return super.dispatchTouchEvent(m);
    }

    @Override
    public int getCheckedItemCount() {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        int count = 0;
        // The count comes from scanning every item, so it costs one pass over the adapter.
        for (int x = 0; x < adapter.getCount(); x++) {
            if (((ProviderFile) adapter.getItem(x)).isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isItemChecked(int position) {
        // -1 is AdapterView.INVALID_POSITION and is answered as unchecked without touching the
        // adapter.
        if (position == -1) {
            return false;
        }
        return ((ProviderFile) ((FileListAdapter) getAdapter()).getItem(position)).isSelected();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshed from VolumeList each time the view is attached.
        path = VolumeList.getInstance().getExternalStorageDirectory().getPath();
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        ((ProviderFile) adapter.getItem(position)).setSelected(value);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setMyTouchListener(TouchListener l) {
        this.touchListener = l;
    }
}
