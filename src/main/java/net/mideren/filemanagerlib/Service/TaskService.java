/*
 * A bound and started Android service that holds the task list adapter, an icon cache keyed by
 * file extension, and a background HandlerThread. Clients bind through LocalBinder to reach the
 * instance directly. A start intent carrying a TaskId picks out the matching TaskInfo in the task
 * list. ServiceHandler then runs that TaskInfo in a FileOperationTask on a new cached thread pool.
 * onCreate builds the list, the cache and the handler, so the other members depend on it having
 * run.
 */
package net.mideren.filemanagerlib.Service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Task.TaskAdapter;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;

public class TaskService extends Service {

    private final IBinder binder = new LocalBinder();
    private Hashtable<String, Drawable> iconCache;

    /**
     * Task ids count up from 1, starting from the first nextId call.
     */
    private int lastTaskId;

    public int nextId() {
        return ++lastTaskId;
    }

    public Drawable getFileIcon(String path) {
        try {
            // The index must be above 0, so a name such as ".hidden" or a path with no dot gets
            // the generic icon. "archive.tar.gz" uses "gz".
            int splitIndex = path.lastIndexOf(".");

            if (splitIndex > 0) {
                String ext = path.substring(splitIndex + 1);

                // Each extension is resolved once until clearIconCache. Keys are case-sensitive,
                // so "JPG" and "jpg" are cached apart.
                if (!iconCache.containsKey(ext)) {
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(path)), type);
                    PackageManager pm = getApplicationContext().getPackageManager();

                    ResolveInfo info = pm.resolveActivity(intent, 0);
                    // A match of 0 means no filter matched, so the generic icon is used. Otherwise
                    // the icon is that of the app owning the resolved activity.
                    if (info.match == 0)
                        iconCache.put(ext, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_insert_drive_file_black_48dp, null));
                    else
                        iconCache.put(ext, getPackageManager().getApplicationIcon(info.activityInfo.packageName));
                }

                return iconCache.get(ext);
            }

        } catch (Exception err) {
            // ignored
        }

        // Any failure above also ends here, and the icon is not cached, so the next call tries to
        // resolve it again.
        return ResourcesCompat.getDrawable(getResources(), R.drawable.ic_insert_drive_file_black_48dp, null);
    }

    private TaskAdapter taskList;
    private ServiceHandler handler;

    public TaskAdapter getTaskList() {
        return taskList;
    }

    public void clearIconCache() {
        // After clearing, a "WindowNotify" broadcast with Action "UpdateIcons" tells listening
        // windows to load their icons again.
        iconCache.clear();
        Intent intent = new Intent("WindowNotify");
        intent.putExtra("Action", "UpdateIcons");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        taskList = new TaskAdapter(this, 0);
        iconCache = new Hashtable<String, Drawable>();

        // handleMessage runs on this background thread, not the main thread.
        HandlerThread thread = new HandlerThread("File Service Handler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the handler thread. Operations already started run on their
        // own executors.
        handler.getLooper().quit();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when START_STICKY restarts the service after it was killed,
        // and then nothing is run.
        if (intent != null) {
            Message msg = handler.obtainMessage();

            for (int i = 0; i < taskList.getCount(); i++)
                if (taskList.getItem(i).getTaskId() == intent.getIntExtra("TaskId", 0)) {
                    msg.obj = taskList.getItem(i);
                    handler.sendMessage(msg);
                }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    public class LocalBinder extends Binder {
        public TaskService getService() {
            return TaskService.this;
        }
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Listeners are notified first, then the operation starts. The running task is stored on
         * info.operation so it can be reached later.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // onStartCommand sets obj to a TaskInfo from the task list. Each operation gets its
            // own new cached pool, so several tasks can run at once.
            TaskInfo info = (TaskInfo) msg.obj;
            TaskManager.getInstance().notifyTaskListChanged();
            (info.operation = new FileOperationTask()).executeOnExecutor(Executors.newCachedThreadPool(), getBaseContext(), info);

        }
    }
}
