/*
 * Shows each TaskInfo as one row of a task list and fills that row through the static bind.
 * TaskView also calls bind to refresh a row that is already on screen. bind shows only the rows
 * that suit the task type and builds a caption such as "Copying 3 items (size)". It also labels
 * the source and target locations and updates the progress bar. getView inflates a placeholder for
 * hidden tasks, and otherwise a full row tagged with the task id. In that row the source and
 * target labels open their stored ProviderPath in the active window, and the delete button cancels
 * the task through TaskManager.
 */
package net.mideren.filemanagerlib.Task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Window.WindowView;

public class TaskAdapter extends ArrayAdapter<TaskInfo>
{
    /**
     * getView is overridden and inflates its own layouts, so viewResId only reaches the
     * ArrayAdapter base.
     */
    public TaskAdapter(Context context, int viewResId)
    {
        super(context, viewResId);
    }

    /**
     * Expects a view inflated from the task layout, since every lookup below assumes those ids
     * exist. Rows are only ever made visible here, so a row starts from its layout's default
     * visibility, which holds because getView inflates a fresh view on each call.
     */
    public static void bind(View view, TaskInfo task)
    {
        try
        {
            View taskInfoRow = view.findViewById(R.id.TaskFileRow);
            View taskSourceRow = view.findViewById(R.id.TaskSourceFileRow);
            View taskTargetRow = view.findViewById(R.id.TaskTargetFileRow);
            View taskSourceProviderRow = view.findViewById(R.id.TaskSourceProviderRow);
            View taskTargetProviderRow = view.findViewById(R.id.TaskTargetProviderRow);
            View taskValidating = view.findViewById(R.id.TaskValidating);
            TextView taskAction = ((TextView) (view.findViewById(R.id.TaskAction)));
            TextView taskSourceProviderLabel = ((TextView) (view.findViewById(R.id.TaskSourceProviderLabel)));
            TextView taskSource = ((TextView) (view.findViewById(R.id.TaskSource)));
            TextView taskSourceFile = ((TextView) (view.findViewById(R.id.TaskSourceFile)));
            TextView taskTarget = ((TextView) (view.findViewById(R.id.TaskTarget)));
            TextView taskTargetFile = ((TextView) (view.findViewById(R.id.TaskTargetFile)));
            TextView taskFile = ((TextView) (view.findViewById(R.id.TaskFileName)));
            ProgressBar progress = ((ProgressBar) (view.findViewById(R.id.TaskProgress)));

            // Tags the bar with the task id, e.g. "TaskProgress7" for task 7, so it can be found
            // with findViewWithTag.
            progress.setTag("TaskProgress" + task.getTaskId());

            // INVISIBLE, not GONE, so the indicator keeps its space and the row does not shift
            // when validation toggles.
            taskValidating.setVisibility(task.isValidating() ? View.VISIBLE : View.INVISIBLE);

            String actionType = "";

            switch (task.getType())
            {
                // COPY has no break and falls into MOVE so both share the row setup; the
                // empty-string check there keeps "Copying " from being replaced by "Moving ".
                case COPY:
                    actionType = "Copying ";
                case MOVE:
                    if (actionType.equals(""))
                        actionType = "Moving ";

                    taskInfoRow.setVisibility(View.VISIBLE);
                    taskSourceProviderRow.setVisibility(View.VISIBLE);
                    taskTargetProviderRow.setVisibility(View.VISIBLE);
                    taskSourceProviderLabel.setText("From:");
                    break;
                // A delete has no destination, so only the source provider row is shown.
                case DELETE:
                    actionType = "Deleting ";
                    taskInfoRow.setVisibility(View.VISIBLE);
                    taskSourceProviderRow.setVisibility(View.VISIBLE);
                    taskSourceProviderLabel.setText("From:");
                    break;
                case CREATE_DIRECTORY:
                    taskInfoRow.setVisibility(View.VISIBLE);
                    taskSourceProviderRow.setVisibility(View.VISIBLE);
                    taskSourceProviderLabel.setText("In:");
                    actionType = "Creating ";
                    break;
                // Rename shows separate old-name and new-name rows instead of the single file row.
                case RENAME:
                    taskSourceRow.setVisibility(View.VISIBLE);
                    taskTargetRow.setVisibility(View.VISIBLE);
                    taskSourceProviderRow.setVisibility(View.VISIBLE);
                    taskSourceProviderLabel.setText("In:");
                    actionType = "Renaming ";
                    break;
                // Other types such as MOVE_TO or UPDATE show no rows here and leave actionType
                // empty, so the caption starts with the item count.
                default:
                    break;
            }

            // Searching takes precedence: only the caption changes and progress is left as it was.
            if (task.isSearching())
            {
                taskAction.setText("Searching...");
            }
            else if (task.getType() == TaskType.MOVE && task.getCurrentEntry().type == TaskType.DELETE && task.getCurrentEntry().source.isDirectory())
            {
                // Reached when a move's current entry deletes a source directory: the caption
                // becomes "Completing...", the labels and their click tags are cleared and the bar
                // turns indeterminate.
                taskAction.setText("Completing...");
                taskSource.setText("");
                taskSource.setTag(null);
                taskTarget.setText("");
                taskTarget.setTag(null);
                taskFile.setText("");

                progress.setIndeterminate(true);
                progress.setVisibility(View.VISIBLE);
            }
            else
            {
                // For a move only COPY entries are counted, so its DELETE entries do not inflate
                // the total; e.g. a move holding 2 COPY and 2 DELETE entries shows "2 items".
                int count = 0;

                for (TaskEntry entry : task.getEntries())
                {
                    if (task.getType() == TaskType.MOVE)
                    {
                        if (entry.type == TaskType.COPY)
                            count++;
                    }
                    else
                    {
                        count++;
                    }

                }

                // Gives "1 item" for one and "0 items" or "3 items" otherwise.
                String totalFileCount = (count) + " item" + (count == 1 ? "" : "s");

                if (task.getType() == TaskType.CREATE_DIRECTORY)
                {
                    // The provider comes from the current target because a directory creation may
                    // have no source path.
                    String name = ProviderList.getInstance().getProviderById(task.getCurrentTarget().getProviderId()).getName();

                    // A root last folder shows only the provider name, otherwise "Name: folder";
                    // with no source path it falls back to the target's parent.
                    if (task.getSource() != null)
                        taskSource.setText(name + (task.getSource().getLast().isRoot() ? "" : ": " + task.getSource().getLast().getFileName()));
                    else
                        taskSource.setText(name + ": " + task.getCurrentTarget().getParent());

                    taskSource.setTag(task.getSource());
                }
                else
                {
                    // This branch reads task.getSource() without a null check, so non-create tasks
                    // must have a source path. The last folder is appended unless the path's
                    // provider id is -1.
                    String name = ProviderList.getInstance().getProviderById(task.getCurrentSource().getProviderId()).getName();

                    if (task.getSource().getProviderId() != -1)
                        name += task.getSource().getFile(task.getSource().getSize() - 1).isRoot() ? "" : (": " + task.getSource().getFile(task.getSource().getSize() - 1).getFileName());

                    // A non-empty search text is appended as one more ": " segment.
                    if (task.getSource().getSearchText() != null && !task.getSource().getSearchText().equals(""))
                        name += ": " + task.getSource().getSearchText();

                    taskSource.setText(name);
                    // The tag is what the click listener in getView opens.
                    taskSource.setTag(task.getSource());
                }

                String descriptionText = actionType + totalFileCount;

                // The size is added when the current entry copies or the task is a move. The same
                // rule as the count applies, so a move sums only its COPY entries.
                if (task.getCurrentEntry().type == TaskType.COPY || task.getType() == TaskType.MOVE)
                {
                    long totalSize = 0;

                    for (TaskEntry entry : task.getEntries())
                    {
                        if (task.getType() == TaskType.MOVE)
                        {
                            if (entry.type == TaskType.COPY)
                                totalSize += entry.source.getFileSize();
                        }
                        else
                        {
                            totalSize += entry.source.getFileSize();
                        }
                    }

                    descriptionText += (" (" + SizeFormatter.formatSize(totalSize) + ")");
                }

                String fileName = "";

                // Switches on the current entry's type, which can differ from the task type
                // because a move holds COPY entries.
                switch (task.getCurrentEntry().type)
                {
                    case COPY:
                        taskAction.setText(descriptionText);

                        // Without a current target the method returns here, leaving the file name
                        // and progress bar as they were.
                        if (task.getCurrentTarget() != null)
                            fileName = task.getCurrentTarget().getFileName();
                        else
                            return;

                        String name = ProviderList.getInstance().getProviderById(task.getCurrentTarget().getProviderId()).getName();

                        // The target path's last folder is appended unless it is a root, mirroring
                        // the source label.
                        name += task.getTarget().getFile(task.getTarget().getSize() - 1).isRoot() ? "" : (": " + task.getTarget().getFile(task.getTarget().getSize() - 1).getFileName());

                        taskTarget.setText(name);
                        taskTarget.setTag(task.getTarget());

                        break;

                    // fileName stays empty, so the single file row is cleared while the rename
                    // rows carry the names.
                    case RENAME:
                        taskAction.setText(descriptionText);
                        taskSourceFile.setText(task.getCurrentSource().getFileName());
                        taskTargetFile.setText(task.getCurrentTarget().getFileName());
                        break;

                    case DELETE:
                        taskAction.setText(descriptionText);
                        fileName = task.getCurrentSource().getFileName();
                        break;

                    case CREATE_DIRECTORY:
                        taskAction.setText(descriptionText);
                        fileName = task.getCurrentTarget().getFileName();
                        break;
                }

                // Empty for rename and for entry types not handled above.
                taskFile.setText(fileName);

                // The bar is switched to determinate only once progress passes 0, so at 0 it keeps
                // whatever mode it already has.
                if (task.getProgress() > 0)
                    progress.setIndeterminate(false);

                // The float is truncated, e.g. 42.9 shows as 42.
                progress.setProgress((int) task.getProgress());
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * convertView is never reused; each call inflates a fresh row so bind starts from the layout
     * defaults.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final TaskInfo item = getItem(position);
        final long taskId = item.getTaskId();

        // The placeholder gets no "TaskItem" tag, so TaskView's tag lookup finds no row for a
        // hidden task and skips its refresh.
        if (item.isHidden())
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_hidden, parent, false);
            return view;
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.task, parent, false);
        // TaskView finds this row by this tag to rebind it when a progress broadcast arrives.
        view.setTag("TaskItem" + item.getTaskId());
        bind(view, item);

        TextView taskSource = (TextView) view.findViewById(R.id.TaskSource);

        taskSource.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag holds the ProviderPath that bind stored for the source label.
                ProviderPath file = (ProviderPath) v.getTag();
                ((WindowView) TaskManager.getInstance().getActivity().getDesktopView().getActiveWindowView()).openPath(file);
            }
        });

        TextView taskDest = (TextView) view.findViewById(R.id.TaskTarget);

        taskDest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same as the source label, using the target path that bind stored.
                ProviderPath file = (ProviderPath) v.getTag();
                ((WindowView) TaskManager.getInstance().getActivity().getDesktopView().getActiveWindowView()).openPath(file);
            }
        });

        ImageButton btnDelete = (ImageButton) view.findViewById(R.id.TaskDelete);

        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Searches by the captured task id instead of holding on to item, so it cancels
                // whichever adapter entry has that id at click time; nothing happens if none does.
                for (int i = 0; i < getCount(); i++)
                {
                    if (getItem(i).getTaskId() == taskId)
                    {
                        TaskManager.getInstance().cancelTask(getItem(i));
                        break;
                    }
                }

            }
        });

        ProgressBar progress = (ProgressBar) view.findViewById(R.id.TaskProgress);

        // getDrawable with a theme and setIndeterminateDrawableTiled need API 21, so older
        // versions keep the bar's default drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Context context = getContext();
            Resources resources = context.getResources();
            Drawable drawable = resources.getDrawable(R.drawable.progress_indeterminate_horizontal, null);
            progress.setIndeterminateDrawableTiled(drawable);
        }

        // Made visible after bind, which may have left it as the layout set it.
        progress.setVisibility(View.VISIBLE);

        return view;
    }
}
