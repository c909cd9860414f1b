/*
 * Runs a hidden copy task while a progress dialog follows it through local broadcasts. Each method
 * inflates the dialog, registers a receiver for the "TaskListView" action and shows the dialog,
 * and only then builds the TaskInfo and adds it to the TaskManager. The receiver turns byte counts
 * from matching broadcasts into a percentage, offers Retry on an error and acts once the entry is
 * done. Dismissing the dialog removes the task and unregisters the receiver. copyFile copies
 * between two given files and announces the result on the path's key, while copyFileViaCache
 * copies into a fresh external-cache folder and then opens that copy.
 */
package net.mideren.filemanagerlib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;
import net.mideren.filemanagerlib.watcher.WatcherRegistry;

public class DownloadDialog {

    /**
     * The Cancel button, the receiver and the dismiss listener all read this field, and it is
     * assigned only after the dialog is shown.
     */
    private TaskInfo task;
    /**
     * Target of the cache copy, filled in by copyFileViaCache and later passed to openWithIntent
     * and the watcher.
     */
    private ProviderFile tempFile = new ProviderFile();

    // Builds a path with a random 8-character folder name that does not exist yet
    private String randomCachePath(String cache) {
        String path = "";
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int len = chars.length();
        boolean loop = true;

        // Draws new names until one is free; each index is len times a value in [0,1), so it
        // always falls between 0 and 35.
        while(loop) {
            path = cache + "/";
            for (int i = 0; i < 8; i++) {
                path = path + chars.charAt((int) (len * Math.random()));
            }
            if(new File(path).exists() == false) loop = false;
        }
        return path;
    }

    /**
     * Copies source over target behind a progress dialog; when the copy is done it broadcasts an
     * UPDATE for the copied target on the path's key so listeners for that path can refresh.
     */
    public void copyFile(final Activity activity, final ProviderFile target, final ProviderFile source, final ProviderPath path) {

        target.setOverwrite(true);

        // Read once from the local file system, so the source path must be local; this length is
        // the denominator for every progress figure in this dialog.
        final long size = new File(source.getFullPath()).length();

        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_download, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(layout);
        alertDialog.setTitle("Copying");
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the running task before closing; the dismiss listener then removes it
                // from the TaskManager.
                TaskManager.getInstance().cancelTask(task);
                dialog.dismiss();
            }
        });

        final AlertDialog alert = alertDialog.create();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TaskInfo info = intent.getParcelableExtra("TaskData");
                // Only broadcasts carrying this dialog's task id are handled, since other tasks
                // use the same action.
                if(info != null && info.getCurrentEntry() != null && info.getTaskId() == task.getTaskId()) {
                    // An error opens a second dialog. Its Cancel closes the progress dialog, and
                    // its Retry starts a fresh DownloadDialog with the same arguments before
                    // closing this one, so this dialog's receiver and task are released.
                    if(info.getCurrentEntry().error != null) {
                        new AlertDialog.Builder(activity)
                                .setMessage(info.getCurrentEntry().error.getMessage())
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alert.dismiss();
                                    }
                                })
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new DownloadDialog().copyFile(activity, target, source, path);
                                        alert.dismiss();
                                    }
                                }).show();
                    }
                    else {
                        int percent;
                        if(info.mirrored) {
                            // Copy and verification each count for half of the progress
                            float fv = info.getCurrentEntry().startBytes + info.getCurrentEntry().extraBytes;
                            // With size 1000, startBytes 1000 and extraBytes 500, fv/fs is
                            // 1500/2000, giving 75; the title switches to Verifying once
                            // startBytes reaches size.
                            float fs = (float)size * (info.mirrored ? 2 : 1);
                            percent = (int)(fv / fs * 100);
                            if(info.getCurrentEntry().startBytes == size) alert.setTitle("Verifying");
                        }
                        else {
                            // Without verification the percent is copied bytes over size; for
                            // example, 512 of 2048 gives 25.
                            percent = (int) ((float) info.getCurrentEntry().startBytes / size * 100.0F);
                        }
                        ((ProgressBar) layout.findViewById(R.id.DialogTaskProgress)).setIndeterminate(false);
                        ((ProgressBar) layout.findViewById(R.id.DialogTaskProgress)).setProgress(percent);
                        // The UPDATE broadcast carries the task's current target; the task is
                        // removed here and again by the dismiss listener.
                        if(info.getCurrentEntry().done) {
                            final Intent intent1 = new Intent(path.getKey());
                            intent1.putExtra("File", task.getCurrentTarget());
                            intent1.putExtra("Action", TaskType.UPDATE);

                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent1);

                            TaskManager.getInstance().removeTask(task);

                            alert.dismiss();
                        }
                    }
                }
            }
        };

        // Cancel, the error dialog's buttons and completion all close through dismiss, so this
        // listener is where the receiver is released.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TaskManager.getInstance().removeTask(task);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            }
        });

        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("TaskListView"));
        ((TextView)layout.findViewById(R.id.DialogDownloadText)).setText(target.getFileName());
        alert.setCancelable(false);
        alert.show();

        // The task is hidden, overwrites its target and is sized from the local file. It is
        // mirrored when the verify-temp-file preference is on, which switches the receiver to the
        // two-half progress.
        task = new TaskInfo(TaskType.COPY, source, target);
        task.setHidden(true);
        task.getCurrentTarget().setOverwrite(true);
        task.getCurrentSource().setFileSize(new File(source.getFullPath()).length());
        if(AppPreferences.isVerifyTempFile(activity)) {
            task.mirrored = true;
        }
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Copies a file into a new folder under the external cache, opens the copy with the given
     * package and MIME type, then hands the original, the copy and the path to
     * WatcherRegistry.startTaskWatch.
     */
    public void copyFileViaCache(final BaseBrowserActivity activity, final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {

        File excache = activity.getExternalCacheDir();
        // getExternalCacheDir can return null, for example when external storage is unavailable;
        // in that case the method shows a toast and starts nothing.
        if(excache == null){
            Toast.makeText(activity, "External cache directory not found", Toast.LENGTH_LONG).show();
            return;
        }

        final View layout = activity.getLayoutInflater().inflate(R.layout.dialog_download, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(layout);
        alertDialog.setTitle("Copying");
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TaskManager.getInstance().cancelTask(task);
                dialog.dismiss();
            }
        });

        final AlertDialog alert = alertDialog.create();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TaskInfo info = intent.getParcelableExtra("TaskData");
                // Broadcasts are matched by the source's unique id, not by task id, so any task
                // broadcast whose current source is this file drives this dialog.
                if(info != null && info.getCurrentEntry() != null && info.getCurrentEntry().source.getUniqueId().equals(file.getUniqueId())) {
                    if(info.getCurrentEntry().error != null) {
                        new AlertDialog.Builder(activity)
                                .setMessage(info.getCurrentEntry().error.getMessage())
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alert.dismiss();
                                    }
                                })
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new DownloadDialog().copyFileViaCache(activity, file, path, packageName, mimeType);
                                        alert.dismiss();
                                    }
                                }).show();
                    }
                    else {
                        int percent;
                        if(info.mirrored) {
                            // Copy and verification each count for half of the progress
                            float fv = info.getCurrentEntry().startBytes + info.getCurrentEntry().extraBytes;
                            // This uses the same halves as copyFile, but the size comes from
                            // getCurrentEntry().source. For example, 4000 bytes copied and 2000
                            // verified of 4000 gives 75%.
                            float fs = (float)info.getCurrentEntry().source.getFileSize() * (info.mirrored ? 2 : 1);
                            percent = (int)(fv / fs * 100);
                            if(info.getCurrentEntry().startBytes == info.getCurrentEntry().source.getFileSize()) alert.setTitle("Verifying");
                        }
                        else {
                            // Here the size comes from the broadcast's source entry rather than a
                            // local file length; for example, 300 of 1200 bytes gives 25.
                            percent = (int) ((float) info.getCurrentEntry().startBytes / info.getCurrentEntry().source.getFileSize() * 100.0F);
                        }
                        ((ProgressBar) layout.findViewById(R.id.DialogTaskProgress)).setIndeterminate(false);
                        ((ProgressBar) layout.findViewById(R.id.DialogTaskProgress)).setProgress(percent);
                        if(info.getCurrentEntry().done) {
                            // The copy is opened first, and the watch is queued on the activity's
                            // UI handler rather than started inline.
                            activity.openWithIntent(tempFile, packageName, mimeType);
                            activity.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    WatcherRegistry.getInstance().startTaskWatch(activity, file, tempFile, path);
                                }
                            });
                            alert.dismiss();
                        }
                    }
                }
            }
        };

        // Unlike copyFile, the receiver is registered before the dismiss listener is set; both are
        // in place before show().
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("TaskListView"));

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TaskManager.getInstance().removeTask(task);
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            }
        });

        ((TextView)layout.findViewById(R.id.DialogDownloadText)).setText(file.getFileName());
        alert.setCancelable(false);
        alert.show();

        // Each call picks a fresh random folder under .files in the external cache, so a new copy
        // never lands in a folder that already existed; mkdirs then creates it.
        final String pathToFile = randomCachePath(excache.getPath() + "/.files");
        new File(pathToFile).mkdirs();

        // tempFile is a field; a Retry starts a new dialog, with its own tempFile in a new folder.
        // Its name and size mirror the source file.
        tempFile.setProviderId(ProviderList.getInstance().getAndroidProvider().getProviderId());
        tempFile.setParent(pathToFile);
        tempFile.setFileName(file.getFileName());
        tempFile.setFileSize(file.getFileSize());

        // The copy runs from file to tempFile under the Android provider; verification doubles the
        // progress scale, as in copyFile.
        task = new TaskInfo(TaskType.COPY, file, tempFile);
        task.setHidden(true);
        task.getCurrentTarget().setOverwrite(true);
        if(AppPreferences.isVerifyTempFile(activity)) {
            task.mirrored = true;
        }
        TaskManager.getInstance().addTask(task);
    }

}
