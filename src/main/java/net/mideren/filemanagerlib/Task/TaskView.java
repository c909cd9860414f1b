/*
 * Shows the task list as a desktop window. While attached, it receives local broadcasts on
 * "TaskListView" that carry a TaskInfo. On the main handler it computes a percentage and a
 * remaining count, writes them into the adapter's item with the same id, and rebinds the row on
 * screen through TaskAdapter.bind. After a drag it saves the window position as JSON in shared
 * preferences, and on layout it sizes the list to the window minus padding.
 */
package net.mideren.filemanagerlib.Task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.types.WindowListMode;
import net.mideren.filemanagerlib.window.BaseWindowView;

public class TaskView extends BaseWindowView
{
    /**
     * Bound to the looper of the thread that builds the view, so posted updates run there.
     */
    private Handler handler = new Handler();
    private Object lock = new Object();

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The row is bound from this broadcast task, while only progress and remaining count
            // are copied onto the adapter's item with the same id.
            final TaskInfo task = intent.getParcelableExtra("TaskData");

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (lock)
                    {
                        if (task != null)
                        {
                            // remaining starts at the full entry count and drops once for each
                            // finished entry counted below. It is stored as the remaining count.
                            int remaining = task.getEntries().size();
                            long total = 0;
                            long count = 0;

                            // Copy and move progress is measured in bytes, other tasks by finished entries
                            if (task.getType() == TaskType.COPY || task.getType() == TaskType.MOVE)
                            {
                                for (TaskEntry entry : task.getEntries())
                                {
                                    // Only COPY entries count toward progress and lower remaining.
                                    // For example, a move with 2 COPY and 2 DELETE entries and one
                                    // copy done leaves remaining at 3.
                                    if (entry.type == TaskType.COPY)
                                    {
                                        if (entry.done)
                                            remaining--;

                                        if (!entry.source.isDirectory())
                                        {
                                            // A mirrored task counts each file twice, e.g. a
                                            // 1000-byte file adds 2000 to total.
                                            total += (entry.source.getFileSize()) * (task.mirrored ? 2 : 1);

                                            if (entry.done)
                                                count += (entry.source.getFileSize()) * (task.mirrored ? 2 : 1);
                                            else
                                                count += (entry.startBytes + entry.extraBytes);
                                        }
                                        else
                                        {
                                            // A directory adds one unit beside the byte counts,
                                            // e.g. a 3000-byte file plus one directory gives total
                                            // 3001.
                                            total++;

                                            if (entry.done)
                                                count++;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For example, 5 entries with 2 done give 40% and remaining 3.
                                total = task.getEntries().size();

                                for (TaskEntry entry : task.getEntries())
                                {
                                    if (entry.done)
                                    {
                                        count++;
                                        remaining--;
                                    }
                                }
                            }

                            float percentage = 0;

                            // total is 0 for an empty task or a copy with no COPY entries, and the
                            // percentage then stays 0.
                            if (total > 0)
                                percentage = ((float)count / (float)total) * 100.0f;

                            ListView listView = ((ListView) findViewById(R.id.TaskList));
                            TaskAdapter adapter = ((TaskAdapter) listView.getAdapter());

                            if (adapter != null)
                            {
                                // The loop does not break, so every item with this id is updated.
                                for (int i = 0; i < adapter.getCount(); i++)
                                {
                                    if (adapter.getItem(i).getTaskId() == task.getTaskId())
                                    {
                                        adapter.getItem(i).setProgress(percentage);
                                        adapter.getItem(i).setRemainingCount(remaining);

                                        try
                                        {
                                            // Only rows built by getView carry this tag. A hidden
                                            // task or a row without a view returns null and is
                                            // skipped.
                                            View existingTask = listView.findViewWithTag("TaskItem" + task.getTaskId());

                                            if (existingTask != null)
                                                TaskAdapter.bind(existingTask, task);
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    public TaskView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The window's title bar is built without maximize or menu flags.
        hasMaximize = false;
        hasMenu = false;
        setWindowType(WindowListMode.TaskList);
    }

    @Override
    public void onDragFinished()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // The Rect is stored as JSON under "TaskWindowPosition"; commit writes synchronously on
        // this thread.
        String json = new Gson().toJson(getWindowPosition(), Rect.class);

        editor.putString("TaskWindowPosition", json);
        editor.commit();
    }

    @Override
    protected void layoutTitleBar(int left, int top, int right, int bottom)
    {
        super.layoutTitleBar(left, top, right, bottom);

        LayoutMetrics metrics = LayoutMetrics.getInstance();
        int padding = metrics.windowPadding;
        TaskListView listView = (TaskListView) findViewById(R.id.TaskList);

        // The list fills the window minus windowPadding of padding on every side.
        listView.measure(MeasureSpec.makeMeasureSpec((right - left) - (padding * 2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((bottom - top) - (padding * 2), MeasureSpec.EXACTLY));

        // The list is offset down by padding plus 36dp, and its width and height come from the
        // measure above.
        listView.layout(padding, padding + metrics.dpToPixels(getContext(), 36), padding + listView.getMeasuredWidth(), padding + listView.getMeasuredHeight());
    }

    public void showMenuPopup()
    {
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        getDesktop().getMenuPopup().getAdapter();

        int[] pos1 = new int[2];
        int[] pos2 = new int[2];

        // Both screen positions are needed because showMenuAt expects coordinates inside the
        // desktop.
        getDesktop().getLocationOnScreen(pos1);
        getLocationOnScreen(pos2);

        // x and y are made relative to the desktop by subtracting the desktop's screen position.
        getDesktop().showMenuAt(pos2[0] - pos1[0] + metrics.windowPadding + metrics.dpToPixels(getContext(), 8),
                pos2[1] + metrics.windowPadding - pos1[1] + metrics.dpToPixels(getContext(), 33));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Title, background and menu click handler are set on each attach.
        setTitle("Tasks");
        setBackgroundResource(R.drawable.background);

        findViewById(R.id.WindowMenu).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMenuPopup();
            }
        });

        // Paired with the unregister in onDetachedFromWindow, so broadcasts reach the view only
        // while it is attached.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter("TaskListView"));
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Updates already posted to handler still run after the view is detached.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * The receiver reads the adapter back from the list and skips every update until one is set
     * here.
     */
    public void setTaskAdapter(TaskAdapter adapter)
    {
        ((ListView) findViewById(R.id.TaskList)).setAdapter(adapter);
    }
}
