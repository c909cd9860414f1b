/*
 * Shares one task list between the browser activity and a bound TaskService, and reports task
 * changes through local broadcasts. attach must run first. It stores the activity, creates the
 * update debouncer and the service intent once, and binds the service. Until onServiceConnected
 * sets taskService, the methods that read the task list would dereference null; only
 * getPendingCount checks for that. addTask and removeTask run through the activity's UI thread
 * under one lock, and every startService call carries the chosen task's id as an extra. Progress
 * updates pass through the debouncer, while file changes are broadcast to receivers keyed by path
 * or window.
 */
package net.mideren.filemanagerlib.Task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Service.TaskService;

public class TaskManager {

    /**
     * Created on the first getInstance call and kept from then on; each attach swaps in a new
     * activity.
     */
    private static TaskManager instance;
    private TaskService taskService;
    private BaseBrowserActivity activity;
    private Intent serviceIntent;
    /**
     * Set and cleared only by the connection callbacks; detach unbinds only while it is true.
     */
    private boolean bound = false;
    private boolean firstBind = true;
    /**
     * Created by the first attach only. Its listener reads the activity field when it fires, so
     * after a later attach, broadcasts go through the newest activity.
     */
    private Debouncer notifier;
    /**
     * Guards the service's task list during the add-and-start step in addTask and the
     * search-and-remove step in removeTask.
     */
    private Object lock = new Object();

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Sends two intents with the same action, first MOVE_FROM with the source, then MOVE_TO with
     * the target. WindowId is added only when searchResult is true.
     */
    private void broadcastMove(String intentKey, TaskInfo task, Boolean searchResult) {
        Intent intent = new Intent(intentKey);
        intent.putExtra("File", task.getCurrentSource());
        intent.putExtra("Action", TaskType.MOVE_FROM);
        intent.putExtra("SearchResult", searchResult);
        if (searchResult) {
            intent.putExtra("WindowId", task.windowId);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        intent = new Intent(intentKey);
        intent.putExtra("File", task.getCurrentTarget());
        intent.putExtra("Action", TaskType.MOVE_TO);
        intent.putExtra("SearchResult", searchResult);
        if (searchResult) {
            intent.putExtra("WindowId", task.windowId);
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Like the other list and icon methods, this needs the service to be connected, since
     * taskService is null until onServiceConnected.
     */
    public Drawable getIcon(String path) {
        return taskService.getFileIcon(path);
    }

    /**
     * A linear scan that returns the first task with a matching id, or null when none matches.
     */
    public TaskInfo getTaskById(int taskId) {
        for(int i = 0; i < taskService.getTaskList().getCount(); i++) {
            if(taskService.getTaskList().getItem(i).getTaskId() == taskId) {
                return taskService.getTaskList().getItem(i);
            }
        }
        return null;
    }

    public void addTask(final TaskInfo task) {
        // runOnUiThread runs the body at once when called on the UI thread and queues it from any
        // other thread; either way, the task is in the list before startService is called with its
        // id.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    taskService.getTaskList().add(task);
                    // serviceIntent is one shared object, so each call overwrites the TaskId
                    // extra; the id sent is the one put just before startService.
                    serviceIntent.putExtra("TaskId", task.getTaskId());
                    activity.startService(serviceIntent);
                }

            }
        });
    }

    /**
     * The intent action is a parent path or task.windowKey, which picks the receivers. Task types
     * not listed here send nothing.
     */
    public void broadcastAction(TaskInfo task, boolean source, boolean target) {
        Intent intent;
        switch (task.getType()) {
            case CREATE_DIRECTORY:
                // The new directory is announced only to receivers registered under the key of the
                // created target.
                intent = new Intent(task.getCurrentTarget().getKey());
                intent.putExtra("File", task.getCurrentTarget());
                intent.putExtra("Action", TaskType.CREATE_DIRECTORY);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                break;
            case DELETE:
                // For a delete with a windowKey, a second intent carrying WindowId goes to the
                // window's key, besides the one sent to the parent path.
                if (task.windowKey != null) {
                    intent = new Intent(task.windowKey);
                    intent.putExtra("File", task.getCurrentSource());
                    intent.putExtra("Action", TaskType.DELETE);
                    intent.putExtra("WindowId", task.windowId);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                intent = new Intent(task.getCurrentSource().getKey());
                intent.putExtra("File", task.getCurrentSource());
                intent.putExtra("Action", TaskType.DELETE);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                break;
            case COPY:
                // A copy leaves the source unchanged, so only the target's key is notified.
                intent = new Intent(task.getCurrentTarget().getKey());
                intent.putExtra("File", task.getCurrentTarget());
                intent.putExtra("Action", TaskType.COPY);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                break;
            // Only MOVE reads the source and target flags, so the two sides can be announced
            // separately; for example, source=true and target=false sends only MOVE_FROM to the
            // source's key.
            case MOVE:
                if (source) {
                    intent = new Intent(task.getCurrentSource().getKey());
                    intent.putExtra("File", task.getCurrentSource());
                    intent.putExtra("Action", TaskType.MOVE_FROM);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                if (target) {
                    intent = new Intent(task.getCurrentTarget().getKey());
                    intent.putExtra("File", task.getCurrentTarget());
                    intent.putExtra("Action", TaskType.MOVE_TO);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                break;
            case RENAME:
                // A rename goes out as a move to the source's parent path, and again with WindowId
                // when task.windowKey is set.
                broadcastMove(task.getCurrentSource().getKey(), task, false);
                if (task.windowKey != null) {
                    broadcastMove(task.windowKey, task, true);
                }
                break;
        }
    }

    public void attach(BaseBrowserActivity activity) {
        // Replaced on every attach; later broadcasts, startService and unbindService calls all use
        // this activity.
        this.activity = activity;
        if (notifier == null) {
            // 250 ms window per key. For updates of one task at 0, 100 and 200 ms, the first goes
            // out at once, the 200 ms value goes out at 250 ms, and that send opens a new window.
            notifier = new Debouncer(250);
            notifier.setListener(new Debouncer.Listener() {
                @Override
                public void onValueReady(String key, Object value) {
                    // The value is the TaskInfo given to postTaskUpdate; the debounce key, the
                    // task id, is not sent.
                    Intent intent = new Intent("TaskListView");
                    intent.putExtra("TaskData", (TaskInfo) value);
                    LocalBroadcastManager.getInstance(TaskManager.this.activity).sendBroadcast(intent);
                }
            });
        }
        if (serviceIntent == null) {
            serviceIntent = new Intent(this.activity, TaskService.class);
        }
        // Binding is asynchronous, and BIND_AUTO_CREATE creates the service if needed; taskService
        // stays unset until onServiceConnected runs.
        this.activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        if (firstBind) {
            firstBind = false;
        }
    }

    public void detach() {
        // Unbinds only while bound, so calling detach twice, or before the connection has arrived,
        // does nothing.
        if (connection != null && bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    public void logEvent(String eventType) {
        // Passes no event parameters to the activity's analytics object.
        getActivity().getAnalytics().logEvent(eventType, null);
    }

    public void startTask(TaskInfo task) {
        // Starts the service for a task that is not added here; it uses the same shared
        // serviceIntent as addTask.
        serviceIntent.putExtra("TaskId", task.getTaskId());
        activity.startService(serviceIntent);
    }

    public int nextTaskId() {
        // Ids come from the service, so the service must be connected before new tasks are
        // numbered.
        return taskService.nextId();
    }

    public void removeTask(final TaskInfo task) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Matches by task id rather than by object, and stops after the first match.
                    for (int i = 0; i < taskService.getTaskList().getCount(); i++) {
                        if (taskService.getTaskList().getItem(i).getTaskId() == task.getTaskId()) {
                            taskService.getTaskList().remove(taskService.getTaskList().getItem(i));
                            taskService.getTaskList().notifyDataSetChanged();
                            notifyTaskListChanged();
                            // Once the last task is removed, the service is asked to stop itself;
                            // the binding made in attach is not touched here.
                            if (taskService.getTaskList().getCount() == 0) {
                                taskService.stopSelf();
                            }
                            break;
                        }
                    }
                }

            }
        });
    }

    public BaseBrowserActivity getActivity() {
        return activity;
    }

    public void cancelTask(TaskInfo task) {
        // The listener is notified before the operation is cancelled and the task is removed.
        if (task.getListener() != null)
            task.getListener().onUpdate();
        // A task the service has not started yet has no running operation to cancel.
        if (task.operation != null)
            task.operation.cancel(true);
        removeTask(task);
    }

    public TaskAdapter getTaskList() {
        return taskService.getTaskList();
    }

    public void notifyMainActivity(TaskInfo task) {
        Intent brdcst = new Intent();
        brdcst.putExtra("TaskData", task);
        brdcst.setAction("MainActivityListener");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(brdcst);
    }

    public void clearIconCache() {
        taskService.clearIconCache();
    }

    public void postTaskUpdate(final TaskInfo task) {
        // The task id as a string is the debounce key, so updates for different tasks never hold
        // each other back.
        notifier.onValueReady(Integer.toString(task.getTaskId()), task);
    }

    public TaskInfo[] getTasks() {
        // Copies the list into a new array sized to its count at this moment.
        TaskInfo[] tasks = new TaskInfo[taskService.getTaskList().getCount()];
        for (int i = 0; i < taskService.getTaskList().getCount(); i++) {
            tasks[i] = taskService.getTaskList().getItem(i);
        }
        return tasks;
    }

    public int getPendingCount() {
        int count = 0;
        // Returns 0 before the service connects, and hidden tasks are never counted.
        if (taskService != null) {
            for (int i = 0; i < taskService.getTaskList().getCount(); i++) {
                if (!taskService.getTaskList().getItem(i).isHidden())
                    count++;
            }
        }
        return count;
    }

    public void notifyTaskListChanged() {
        // The intent carries no data about which task changed.
        Intent brdcst = new Intent();
        brdcst.setAction("TaskListener");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(brdcst);
    }

    /**
     * Assigned when the object is constructed, so it is already set when attach binds with it.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            TaskService.LocalBinder tbinder = (TaskService.LocalBinder) service;
            taskService = tbinder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; taskService keeps pointing at the last service object.
            bound = false;
        }

    };
}
