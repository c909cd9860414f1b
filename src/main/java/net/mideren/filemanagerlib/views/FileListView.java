/*
 * Scrolling list of files that keeps selection on each ProviderFile, the same way the grid view
 * does: checked-item queries and updates go through the FileListAdapter items and then refresh the
 * rows. Touch events go to an optional TouchListener first.
 */
package net.mideren.filemanagerlib.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.views2.AutoScrollListView;

public class FileListView extends AutoScrollListView implements TouchListenerHost {
    private TouchListener touchListener;

    public FileListView(Context context) {
        super(context);

        // Rows get opaque light-grey dividers one pixel high, and long clicks are enabled.
        setDivider(new ColorDrawable(0xffeeeeee));
        setDividerHeight(1);
        setLongClickable(true);
        setSelector(R.drawable.listview_selector);
    }

    @Override
    public void clearChoices() {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        for (int x = 0; x < adapter.getCount(); x++) {
            ((ProviderFile) adapter.getItem(x)).setSelected(false);
        }
        // Every row is rebuilt without its highlight.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        // Observes each event without being able to stop the list from handling it.
        if (touchListener != null) {
            touchListener.handleTouch(m);
        }
        return super.dispatchTouchEvent(m);
    }

    @Override
    public int getCheckedItemCount() {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        int count = 0;
        for (int x = 0; x < adapter.getCount(); x++) {
            if (((ProviderFile) adapter.getItem(x)).isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isItemChecked(int position) {
        // Reads the item's own flag; position must be a valid adapter index.
        return ((ProviderFile) ((FileListAdapter) getAdapter()).getItem(position)).isSelected();
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        FileListAdapter adapter = (FileListAdapter) getAdapter();
        ((ProviderFile) adapter.getItem(position)).setSelected(value);
        // Makes getView run again so the row background switches between highlight and selector.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setMyTouchListener(TouchListener l) {
        this.touchListener = l;
    }
}
