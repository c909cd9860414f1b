/*
 * A ListView for task rows with zero-height dividers; attaching to a window adds nothing beyond
 * the base.
 */
package net.mideren.filemanagerlib.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TaskListView extends ListView
{
    public TaskListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setDividerHeight(0);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }
}
