/*
 * Hosts the desktop of file windows and turns user actions into background tasks: callers store
 * the source window and path, the destination and the selection through setters, then
 * transferSelection or confirmDelete builds a TaskInfo on a worker thread for the TaskManager
 * singleton. A failed entry comes back as a local broadcast, and a dialog chosen by its error type
 * retries, skips, overwrites, cancels or asks for a document tree grant. Opening a file picks a
 * MIME type, then uses a view intent, a document Uri or a cached copy by provider. Results return
 * through onActivityResult by request code.
 */
package net.mideren.filemanagerlib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.External.ExternalProvider;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Settings.SettingsActivity;
import net.mideren.filemanagerlib.Shortcut.ShortcutItem;
import net.mideren.filemanagerlib.Task.TaskEntry;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.Window.Dialogs;
import net.mideren.filemanagerlib.Window.ErrorDialogHelper;
import net.mideren.filemanagerlib.Window.OverwriteDialog;
import net.mideren.filemanagerlib.billing.BillingHelper;
import net.mideren.filemanagerlib.billing.BillingResult;
import net.mideren.filemanagerlib.billing.Catalog;
import net.mideren.filemanagerlib.billing.Purchase;
import net.mideren.filemanagerlib.database.ExternalDao;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.database.ThumbnailStore;
import net.mideren.filemanagerlib.dialog.CloudOpenDialog;
import net.mideren.filemanagerlib.dialog.DownloadDialog;
import net.mideren.filemanagerlib.dialog.ExternalOpenDialog;
import net.mideren.filemanagerlib.exceptions.AccessDeniedException;
import net.mideren.filemanagerlib.exceptions.FileExistsException;
import net.mideren.filemanagerlib.exceptions.MessageException;
import net.mideren.filemanagerlib.types.ItemKind;
import net.mideren.filemanagerlib.types.SearchMode;

/**
 * Subclasses supply the billing key, the purchase SKUs, the analytics id and refreshContent.
 * Request codes used here are 1001 for billing, 1002 and 1003 for tree grants of a task or a
 * window, 1004 for a file opened by another app, 1972 for the Play services check and 2222 for the
 * storage permission.
 */
public abstract class BaseBrowserActivity extends AppCompatActivity {

    /**
     * Registered in onCreate for package add, change, replace and remove. Any of these drops the
     * TaskManager icon cache, so icons cached before the change are not reused.
     */
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaskManager.getInstance().clearIconCache();
        }
    };

    /**
     * Registered for USB attach and detach. Below API 24 the broadcast is ignored and the volume
     * list is not refreshed.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT < 24)
                return;

            // Waits 2500 ms after an attach and 1000 ms after a detach before the volumes are
            // read. An interrupt or other exception during the wait is caught, and the refresh
            // still runs.
            try {
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                    Thread.sleep(2500);
                else
                    Thread.sleep(1000);
            } catch (Exception e) {
            }
            // The restart prompt and the storage-changed event happen only when refreshVolumes
            // returns true. A false result leaves the screen as it is.
            if (ProviderList.getInstance().refreshVolumes(getApplicationContext())) {
                // activity holds this same instance; it is assigned at the start of onCreate,
                // before any receiver is registered.
                Dialogs.showRestartRequired((BaseBrowserActivity) activity);
                TaskManager.getInstance().logEvent("event_storage_changed");
            }
        }
    };

    /**
     * Registered for media mount and unmount on file URIs. It does the same refresh as
     * usbReceiver, but without the wait or the API level check.
     */
    BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProviderList.getInstance().refreshVolumes(getApplicationContext())) {
                Dialogs.showRestartRequired((BaseBrowserActivity) activity);
                TaskManager.getInstance().logEvent("event_storage_changed");
            }
        }
    };

    // Shows the matching dialog for the first failed entry of a task
    private BroadcastReceiver taskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The task arrives in the "TaskData" extra of a "MainActivityListener" broadcast,
            // which is registered at the end of onCreate.
            TaskInfo taskInfo = (TaskInfo) intent.getParcelableExtra("TaskData");

            for (int i = 0; i < taskInfo.getEntries().size(); i++) {
                // Moving the task's cursor here matters: the dialogs below and
                // handleStorageAccessResult work on taskInfo.getCurrentEntry(), so the index must
                // point at the failing entry.
                taskInfo.setCurrentIndex(i);
                // Entries with no error are passed over. So are entries already marked done, such
                // as one skipped in the retry or overwrite dialog while its error is still set.
                if (taskInfo.getCurrentEntry().error == null || taskInfo.getCurrentEntry().done)
                    continue;

                TaskEntry entry = taskInfo.getCurrentEntry();
                // While the task is still being built (searching), no dialog is shown. The loop
                // still stops at the first failing entry because of the break below.
                if (!taskInfo.isSearching()) {
                    // The error's class picks the dialog. MessageException gives a cancel-only
                    // message, FileExistsException the overwrite prompt, and AccessDeniedException
                    // a document tree request. Anything else gives retry, skip or cancel.
                    if (entry.error instanceof MessageException)
                        showTaskFailure(taskInfo, entry);
                    else if (entry.error instanceof FileExistsException)
                        showOverwriteDialog(taskInfo, entry);
                    else if (entry.error instanceof AccessDeniedException)
                        requestTreeAccess(taskInfo, entry);
                    else
                        showRetryDialog(taskInfo, entry);
                }
                // Only one entry is handled per broadcast. Later failures are reached when the
                // task restarts and reports again.
                break;
            }
        }
    };

    /**
     * Stored by setPendingState and setPendingKind and read back by getPendingKind; nothing else
     * in this class uses it.
     */
    private ItemKind pendingKind;
    /**
     * Becomes true only after billing setup and the inventory query both succeed. onDestroy
     * disposes the helper only in that case.
     */
    private boolean billingReady;
    /**
     * Controls the banner and the upgrade menu item. It is set from the inventory query and
     * cleared by a successful purchase.
     */
    private boolean showAds;
    protected BillingHelper billingHelper;
    /**
     * Used from listeners and posted runnables that need the activity itself rather than the inner
     * object.
     */
    private Activity activity;

    /**
     * Set by setPendingSelection and read by transferSelection and runTransfer. resetPendingState
     * nulls it. runTransfer compares this reference with the one it captured, so a new list must
     * be a new object to count as a newer selection.
     */
    private ArrayList<ProviderFile> selectedFiles;
    private ArrayList<ProviderFile> pendingFiles;
    private android.support.v7.view.ActionMode actionMode;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker analyticsTracker;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from worker threads run on
     * the main thread.
     */
    private Handler uiHandler;

    /**
     * View id of the window that supplied sourcePath. runTransfer and confirmDelete find the
     * window with findViewById to get its sort type and search state.
     */
    private int windowId;
    private int sessionId;
    private String sourceKey;
    private ProviderPath targetPath;
    /**
     * sourcePath comes from setPendingSource and targetPath from setTargetPath. Both must be set
     * before transferSelection; confirmDelete needs sourcePath.
     */
    private ProviderPath sourcePath;
    /**
     * Set when a document is handed to another app under request 1004, and refreshed from disk
     * when that app returns.
     */
    private ProviderFile pendingOpenFile;
    /**
     * Holds at most one deferred open. A newer storage request replaces an older one that was
     * never granted.
     */
    private Runnable pendingStorageOpen;

    /**
     * Cache and thumbnails are cleared only when the provider cache is not empty and the
     * clear-on-exit preference is on. After that the default back action closes the activity.
     */
    private void clearCacheAndExit() {
        try {
            AndroidProvider androidProvider = ProviderList.getInstance().getAndroidProvider();

            if (!androidProvider.isCacheEmpty(this) && AppPreferences.isClearUponExiting(this)) {
                androidProvider.clearCache(this);
                new ThumbnailStore().clearThumbnails(this);
            }

            // The exit sits inside the try, so it runs only if clearing succeeded. If clearing
            // throws, the activity stays open and shows the error dialog below.
            superBackPressed();

        } catch (Exception ex) {
            // A null or empty exception message is replaced with a fixed "Unable to delete cache"
            // text.
            String msg = ex.getMessage();
            if (msg == null || msg.length() == 0) {
                new AlertDialog.Builder(BaseBrowserActivity.this)
                        .setTitle("Error")
                        .setMessage("Unable to delete cache")
                        .setNegativeButton("OK", null)
                        .show();
            } else {
                new AlertDialog.Builder(BaseBrowserActivity.this)
                        .setTitle("Error")
                        .setMessage(ex.getMessage())
                        .setNegativeButton("OK", null)
                        .show();
            }
        }
    }

    /**
     * Calls AppCompatActivity's back handling directly, bypassing the override below and its
     * pending-task prompt.
     */
    private void superBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only when Play services are available; onCreate shows the content frame only
     * then. On failure the activity finishes: either the dialog is dismissed, or its resolution
     * goes through the 1972 branch of startActivityForResult.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);

        if (result == ConnectionResult.SUCCESS) {
            // A synchronous call into the 1972 case of onActivityResult. This is how billing setup
            // starts when services are present.
            onActivityResult(1972, RESULT_OK, null);
        } else {

            Dialog dialog = apiAvailability.getErrorDialog(this, result, 1972 /* request code */);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * The extension is the text after the last dot, lowercased. For example, "Photo.JPG" gives
     * "jpg" and "a.tar.gz" gives "gz". Returns null and shows a toast when there is no dot or no
     * activity accepts the view intent.
     */
    private String resolveMimeType(ProviderFile file) {
        String fileExt;

        if (file.getFileName().lastIndexOf(".") == -1)
            Toast.makeText(getBaseContext(), "No application found to view file", Toast.LENGTH_LONG).show();
        else {
            fileExt = file.getFileName().substring(file.getFileName().lastIndexOf(".") + 1);
            String mimeType = MimeTypeMap
                    .getSingleton()
                    .getMimeTypeFromExtension(fileExt.toLowerCase());

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // The Uri is built from the bare file name. It is only used to ask the package manager
            // which activities match, and nothing is opened with it.
            intent.setDataAndType(Uri.fromFile(new File(file.getFileName())), mimeType);
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

            // If MimeTypeMap knows the extension but no activity matches, the method toasts and
            // returns null. If the map returns null while activities still match, null is returned
            // too, so openFile stops.
            if (list.size() == 0)
                Toast.makeText(getBaseContext(), "No application found to view file", Toast.LENGTH_LONG).show();
            else {
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);

                // A match value of 0 from resolveActivity marks the desktop icons dirty. The MIME
                // type is returned whatever the match value.
                if (resolveInfo.match == 0)
                    getDesktopView().setIconsDirty(true);

                return mimeType;
            }
        }

        return null;
    }

    /**
     * The window id, task id and provider path come from AppPreferences, written by
     * requestTreeAccess or openTreeForWindow before the picker opened. That lets them outlive the
     * trip through the document picker. In the window case the task lookup is done but not used.
     */
    @TargetApi(21)
    private void handleStorageAccessResult(int resultCode, Intent resultData, boolean isTask) {
        TaskInfo taskInfo = TaskManager.getInstance().getTaskById(AppPreferences.getAccessRequiredTaskId(getApplicationContext()));
        // If the task was removed while the picker was open, a task grant has nothing to resume
        // and is dropped.
        if (isTask && taskInfo == null)
            return;

        if (resultCode == RESULT_OK) {
            int windowId = AppPreferences.getAccessRequiredWindowId(getApplicationContext());
            ProviderPath path = new Gson().fromJson(AppPreferences.getAccessRequiredProviderPath(getApplicationContext()), ProviderPath.class);
            Uri uri = resultData.getData();

            // Removes the external storage tree prefix. For example, ".../tree/ABCD-1234%3A"
            // leaves "ABCD-1234%3A": the volume part is "ABCD-1234", and the text from "%3A" on
            // decides whether the root was picked.
            String volumeId = uri.toString().replace("content://com.android.externalstorage.documents/tree/", "");
            ExternalProvider provider = (ExternalProvider) ProviderList.getInstance().getProviderById(path.getProviderId());
            // Root when nothing follows "%3A": "%3A" alone has length 3, while "%3ADCIM" has
            // length 7. A folder of another provider has no "%3A" and is neither.
            int colon = volumeId.indexOf("%3A");
            boolean isRoot = colon >= 0 && volumeId.substring(colon).length() < 4;
            // isPrimary is true when the volume part equals the provider account's Uuid. When the
            // Uuid is null, the volume part must be "primary" instead.
            boolean isPrimary = colon >= 0 && (provider.getAccount().Uuid == null ? "primary" : provider.getAccount().Uuid).equals(volumeId.substring(0, colon));

            if (isRoot && isPrimary) {
                // Both read and write are granted and then persisted, so later document access to
                // this tree does not need the picker again.
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (isTask) {
                    // Clears the error on the entry the task receiver selected, then restarts the
                    // task from that entry.
                    TaskEntry entry = taskInfo.getCurrentEntry();
                    entry.error = null;
                    TaskManager.getInstance().startTask(taskInfo);
                } else {
                    // If the window is gone, the desktop records the path for that window id
                    // instead of opening it.
                    WindowView view = getDesktopView().findWindowById(windowId);
                    if (view != null)
                        view.openPath(path);
                    else
                        getDesktopView().updateWindowPath(windowId, path.getProviderId(), path);
                }
            } else
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage("Root directory of " + provider.getTypeName() + " was not selected")
                        .setPositiveButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                                startActivityForResult(intent, isTask ? 1002 : 1003);
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isTask)
                                    TaskManager.getInstance().removeTask(taskInfo);
                            }
                        })
                        .show();
        } else if (isTask)
            TaskManager.getInstance().removeTask(taskInfo);
    }

    /**
     * The name and folder flag come from the source when present, otherwise from the target,
     * otherwise they stay empty and false. The single Cancel button removes the whole task.
     */
    private void showTaskFailure(final TaskInfo taskInfo, final TaskEntry entry) {
        ErrorDialogHelper errorDialog = new ErrorDialogHelper();
        final TaskManager taskManager = TaskManager.getInstance();
        String name = "";
        boolean isDirectory = false;

        if (entry.source != null) {
            name = entry.source.getFileName();
            isDirectory = entry.source.isDirectory();
        } else if (entry.target != null) {
            name = entry.target.getFileName();
            isDirectory = entry.target.isDirectory();
        }

        errorDialog.showErrorDialog(this, name, isDirectory, entry.error.getMessage(), "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                taskManager.removeTask(taskInfo);
            }
        }, null, null);

    }

    /**
     * Builds the task on a worker thread. sourcePath is where the files come from and becomes the
     * task source, and targetPath is where they go and becomes the task target. The worker keeps
     * the selection and both paths as they are now, so a selection made while it runs does not
     * change this task.
     */
    private void runTransfer(final TaskType action) {
        final ArrayList<ProviderFile> selectedFiles = this.selectedFiles;
        final ProviderPath targetPath = this.targetPath;
        final ProviderPath sourcePath = this.sourcePath;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A MOVE task is built from COPY entries plus DELETE entries; no MOVE entry is
                // added.
                TaskInfo info = new TaskInfo(action);
                final ArrayList<ProviderFile> directories = new ArrayList<>();
                final WindowView view = (WindowView) findViewById(windowId);

                // The searching flag keeps the task receiver from showing dialogs while entries
                // are still being added.
                info.setSearching(true);
                info.setSource(sourcePath);

                // A leading element with provider id -1 is left out of the task target. For
                // example, [X(-1), rootA, docs] becomes [rootA, docs].
                if (targetPath.getFile(0).getProviderId() == -1) {
                    ProviderPath target = new ProviderPath();
                    for (int i = 1; i < targetPath.getSize(); i++)
                        target.append(targetPath.getFile(i));
                    info.setTarget(target);
                } else
                    info.setTarget(targetPath);

                // A COPY checks the verify-copy preference and a MOVE the verify-move preference;
                // any other action leaves mirrored false. showRetryDialog also resets extraBytes
                // only for mirrored tasks.
                if (action == TaskType.COPY && AppPreferences.isVerifyCopy(getBaseContext()))
                    info.mirrored = true;
                else
                    info.mirrored = action == TaskType.MOVE && AppPreferences.isVerifyMove(getBaseContext());

                // The task is registered before its entries exist, so the TaskManager can see it
                // while it is still searching.
                TaskManager.getInstance().addTask(info);

                ArrayList<ProviderFile> items = new ArrayList<>();
                ProviderPath source;

                for (ProviderFile file : selectedFiles)
                    try {
                        // One list is reused for each selected file, so it must be cleared before
                        // the file is expanded.
                        items.clear();

                        IProvider provider = ProviderList.getInstance().getProviderById(file.getProviderId());

                        // A file without its own path falls back to sourcePath. When it starts
                        // with the -1 element or ends at a root, the provider's root is used
                        // instead.
                        if (file.getPath() == null) {
                            if (sourcePath.getFile(0).getProviderId() == -1 || sourcePath.getFile(sourcePath.getSize() - 1).isRoot()) {
                                source = new ProviderPath();
                                source.append(provider.getRootFile(getApplicationContext()));
                            } else
                                source = sourcePath;
                        } else
                            source = file.getPath();

                        // The destination provider comes from the first path element, or from the
                        // second when the first has provider id -1.
                        IProvider targetProvider = ProviderList.getInstance().getProviderById(targetPath.getFile(0).getProviderId() == -1 ? targetPath.getFile(1).getProviderId() : targetPath.getFile(0).getProviderId());
                        // Anchor for items directly under the source. It is the destination folder
                        // itself when neither the item nor the destination's last element is a
                        // root. Otherwise it is the destination's only element, or its second
                        // element. For example, for target [X(-1), rootA, docs], a root item gets
                        // rootA and a folder gets docs.
                        ProviderFile root = !file.isRoot() && !targetPath.getLast().isRoot() ? targetPath.getLast() : (targetPath.getSize() == 1 ? targetPath.getFile(0) : targetPath.getFile(1));

                        // A directory is expanded with the provider's listFiles, passing true as
                        // the third argument and the window's sort type; confirmDelete passes
                        // false there. A plain file is queued on its own.
                        if (file.isDirectory())
                            items.addAll(provider.listFiles(getApplicationContext(), file, true, null, view.getSortType()));
                        else
                            items.add(file);

                        for (ProviderFile current : items) {
                            if (current.isRoot())
                                continue;

                            ProviderFile target = new ProviderFile();
                            // Gives the item's folder relative to the source. For example, source
                            // "/a" and item parent "/a/b/c" give "/b/c", which is appended to the
                            // destination's full path. Only the first, leading occurrence of the
                            // source string is stripped.
                            String parent = current.getParent().replaceFirst(Pattern.quote(source.toPathString()), "");

                            // Only items whose parent equals the source get a parent id. Deeper
                            // items are placed by the parent path set below.
                            if (parent == null || parent.equals(""))
                                target.setParentId(root.getUniqueId());

                            target.setProviderId(targetProvider.getProviderId());
                            // The relative folder is appended to the destination's full path. For
                            // example, "/x" plus "/b/c" gives "/x/b/c".
                            target.setParent(targetPath.getLast().getFullPath() + (parent == null ? "" : parent));
                            target.setFileName(current.getFileName());
                            target.setFileSize(current.getFileSize());
                            target.setDirectory(current.isDirectory());
                            target.setHidden(current.isHidden());

                            // Each file of a MOVE gets a DELETE entry tied to its COPY entry by
                            // the fourth argument. Directories are left for the deletes queued
                            // after the loop.
                            TaskEntry copy = info.addEntry(TaskType.COPY, current, target, null);
                            if (action == TaskType.MOVE && !current.isDirectory())
                                info.addEntry(TaskType.DELETE, current, null, copy);
                        }

                        // Root items are left out here, just as they get no COPY entry above.
                        if (action == TaskType.MOVE) {
                            for (ProviderFile current : items)
                                if (current.isDirectory() && !current.isRoot())
                                    directories.add(current);
                        }
                    } catch (final Exception ex) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                // Directory deletes are queued last and in reverse of the order listFiles
                // returned them. If listFiles lists a parent before its contents, the contents
                // are deleted before the parent.
                for (int i = directories.size() - 1; i >= 0; i--)
                    info.addEntry(TaskType.DELETE, directories.get(i), null, null);

                // From here the task receiver may show dialogs for this task's failed entries.
                info.setSearching(false);

                // Clears the selection on the main thread once the task is fully built, unless a
                // newer selection has replaced it.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BaseBrowserActivity.this.selectedFiles == selectedFiles)
                            resetPendingState();
                    }
                });
            }
        }).start();
    }

    /**
     * Try Again clears the error, resets the entry's byte counters and restarts. Skip marks the
     * entry done and skipped. Cancel removes the task.
     */
    private void showRetryDialog(final TaskInfo taskInfo, final TaskEntry entry) {
        ErrorDialogHelper errorDialog = new ErrorDialogHelper();
        final TaskManager taskManager = TaskManager.getInstance();
        String name = "";
        boolean isDirectory = false;
        // Set to the size of the source, else the target, else 0. Skipping a 4096-byte file
        // records 4096 as its start bytes, and also as its extra bytes for a mirrored task.
        final long resumeOffset;

        if (entry.source != null) {
            name = entry.source.getFileName();
            resumeOffset = entry.source.getFileSize();
            isDirectory = entry.source.isDirectory();
        } else if (entry.target != null) {
            name = entry.target.getFileName();
            resumeOffset = entry.target.getFileSize();
            isDirectory = entry.target.isDirectory();
        } else
            resumeOffset = 0;

        errorDialog.showErrorDialog(this, name, isDirectory, entry.error.getMessage(), "Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                entry.error = null;

                // Uses the entry at the task's current index, which the receiver pointed at the
                // failing entry before the dialog opened.
                taskInfo.getCurrentEntry().startBytes = 0;
                if (taskInfo.mirrored)
                    taskInfo.getCurrentEntry().extraBytes = 0;

                taskManager.postTaskUpdate(taskInfo);
                taskManager.startTask(taskInfo);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                taskInfo.getCurrentEntry().startBytes = resumeOffset;
                if (taskInfo.mirrored)
                    taskInfo.getCurrentEntry().extraBytes = resumeOffset;

                // The error is left in place on skip. The done flag alone makes the receiver's
                // loop pass over this entry.
                taskInfo.getCurrentEntry().done = true;
                taskInfo.getCurrentEntry().skipped = true;
                taskManager.postTaskUpdate(taskInfo);
                taskManager.startTask(taskInfo);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                taskManager.removeTask(taskInfo);
            }
        });
    }

    /**
     * entry.target must be non-null for the message, and entry.source for Skip. The apply-to-all
     * option is offered only when getRemainingCount() > 1. An apply-to-all answer is kept in
     * taskInfo.applyToAll as "Y" or "N". Otherwise Overwrite sets the flag on this target alone.
     */
    private void showOverwriteDialog(final TaskInfo taskInfo, final TaskEntry entry) {
        // The message uses entry.target, so a FileExistsException entry without a target cannot
        // reach the dialog.
        final TaskManager taskManager = TaskManager.getInstance();
        final OverwriteDialog overwriteDialog = new OverwriteDialog();
        String name;

        name = "File \"" + entry.target.getFileName() + "\" already exists.  Overwrite?";

        overwriteDialog.showOverwriteDialog(this, taskInfo.getRemainingCount() > 1, name,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (overwriteDialog.isApplyAll())
                        taskInfo.applyToAll = "Y";
                    else
                        entry.target.setOverwrite(true);

                    // The error must be cleared before restarting, or the entry would still count
                    // as failed.
                    entry.error = null;
                    taskManager.startTask(taskInfo);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Skipping records the whole source size as already counted, the same way the
                    // retry dialog's skip does.
                    taskInfo.getCurrentEntry().startBytes = entry.source.getFileSize();
                    taskInfo.getCurrentEntry().done = true;
                    taskInfo.getCurrentEntry().skipped = true;
                    if (overwriteDialog.isApplyAll())
                        taskInfo.applyToAll = "N";
                    taskManager.postTaskUpdate(taskInfo);
                    taskManager.startTask(taskInfo);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    taskManager.removeTask(taskInfo);
                }
            });
    }

    /**
     * The task id and the task's target path are saved for handleStorageAccessResult, which reads
     * them back under request 1002. The provider named in the dialog comes from the entry's
     * target, or its source when there is no target.
     */
    private void requestTreeAccess(final TaskInfo taskInfo, final TaskEntry taskEntry) {
        AppPreferences.setAccessRequiredTaskId(getApplicationContext(), taskInfo.getTaskId());
        AppPreferences.setAccessRequiredProviderPath(getApplicationContext(), new Gson().toJson(taskInfo.getTarget()));

        final TaskManager taskManager = TaskManager.getInstance();
        int providerId = taskEntry.target != null ? taskEntry.target.getProviderId() : taskEntry.source.getProviderId();
        Dialogs.showActionRequired(this, ProviderList.getInstance().getProviderById(providerId).getTypeName(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                startActivityForResult(intent, 1002);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                taskManager.removeTask(taskInfo);
            }
        });
    }

    public ItemKind getPendingKind() {
        return pendingKind;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Both values must be set before transferSelection or confirmDelete. The workers use windowId
     * to find the window and sourcePath as the task source.
     */
    public void setPendingSource(int windowId, ProviderPath path) {
        this.windowId = windowId;
        this.sourcePath = path;
    }

    /**
     * The purchase result comes back through onActivityResult with request 1001, which passes it
     * to billingHelper. Success hides the ads at once. A failure with response -1005 shows no
     * toast; any other failure shows the message.
     */
    public void purchaseItem(String sku) {
        billingHelper.launchPurchaseFlow(BaseBrowserActivity.this, sku, 1001, new BillingHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase info) {
                if (result.isSuccess()) {
                    showAds = false;
                    updateAdBanner(false);
                } else if (result.getResponse() != -1005)
                    Toast.makeText(getBaseContext(), result.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * files must not be empty, because the messages read files.get(0). With several items, only
     * the first decides the "sources" wording. For example, three files with a non-root first item
     * give "these 3 items".
     */
    public void confirmDelete(final ArrayList<ProviderFile> files) {
        String title = null;
        String message;

        if (files.size() == 1)
            if (files.get(0).isRoot())
                message = "Are you sure you want to delete all files from this source?";
            else if (files.get(0).isDirectory())
                message = "Are you sure you want to delete this folder?";
            else
                message = "Are you sure you want to delete this file?";
        else if (files.get(0).isRoot())
            message = "Are you sure you want to delete all files from these " + files.size() + " sources?";
        else
            message = "Are you sure you want to delete these " + files.size() + " items?";

        Dialogs.showConfirm(this, title, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The action mode is finished when Delete is confirmed, so setActionMode must have
                // stored one before this dialog is used.
                getActionMode().finish();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ProviderFile> items = new ArrayList<>();
                        // windowId and sourcePath are read when the thread runs, not when the
                        // dialog was opened.
                        WindowView view = (WindowView) findViewById(windowId);
                        TaskInfo info = new TaskInfo(TaskType.DELETE);

                        info.setSearching(true);
                        info.setSource(sourcePath);
                        TaskManager.getInstance().addTask(info);

                        // Only a window in a search mode stamps its id and path key on the task.
                        if (view.getSearchMode() != SearchMode.NotSearching) {
                            info.windowId = view.getId();
                            info.windowKey = view.getProviderPath().getKey();
                        }

                        // A single try covers the whole loop. An exception stops listing the files
                        // that remain, but items already listed are still queued below.
                        try {
                            for (ProviderFile file : files) {
                                IProvider provider = ProviderList.getInstance().getProviderById(file.getProviderId());
                                if (file.isDirectory())
                                    items.addAll(provider.listFiles(getApplicationContext(), file, false, null, view.getSortType()));
                                else
                                    items.add(file);
                            }
                        } catch (final Exception ex) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Roots are not queued, so deleting a source removes what listFiles
                        // returned for it, not the root itself.
                        for (ProviderFile current : items)
                            if (!current.isRoot()) {
                                info.addFiles(current, null);
                            }

                        // Unlike runTransfer, nothing here clears the pending selection once the
                        // task is built.
                        info.setSearching(false);
                    }
                }).start();
            }
        }, null);
    }

    /**
     * Only the list reference is stored. runTransfer later compares against this reference.
     */
    public void setPendingSelection(IProvider provider, ProviderFile source, ArrayList<ProviderFile> files) {
        this.selectedFiles = files;
    }

    /**
     * The intent gets a file Uri from the full path and is tied to packageName only when one is
     * given. A failure to start it, such as no activity found, shows the exception message as a
     * toast.
     */
    public void openWithIntent(final ProviderFile file, String packageName, String mimeType) {
        try {
            getDesktopView().clearPending();

            File object = new File(file.getFullPath());
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            if (packageName != null)
                intent.setPackage(packageName);
            intent.setDataAndType(Uri.fromFile(object), mimeType);
            startActivity(intent);

        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops quietly when resolveMimeType returns null; that method already showed a toast. Without
     * a package, one is looked up from the lowercased name. The provider's display name then picks
     * the path: "internal", "external", or cloud for anything else.
     */
    public void openFile(ProviderFile file, ProviderPath path, String packageName) {
        String mimeType = resolveMimeType(file);

        if (mimeType != null) {
            if (packageName == null)
                packageName = findViewerPackage(file.getFileName().toLowerCase());

            IProvider provider = ProviderList.getInstance().getProviderById(file.getProviderId());

            if (provider.getDisplayName().equals("internal"))
                openWithIntent(file, packageName, mimeType);
            else if (provider.getDisplayName().equals("external"))
                openExternalFile(file, path, packageName, mimeType);
            else
                openCloudFile(file, path, packageName, mimeType);
        }
    }

    /**
     * A choice stored per package decides the path. null asks the user through ExternalOpenDialog,
     * true copies the file through the cache, and false opens the document Uri directly.
     */
    public void openExternalFile(final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {
        ExternalDao dao = new ExternalDao();
        Boolean openTemporary = dao.getOpenTemporary(getApplicationContext(), packageName);

        if (openTemporary == null)
            ExternalOpenDialog.show(this, file, path, packageName, mimeType);
        else if (openTemporary)
            requestStorageAndOpen(file, path, packageName, mimeType);
        else
            openExternalWithIntent(file, packageName, mimeType);
    }

    /**
     * Stored only for the getters; nothing else in this class reads pendingFiles or sourceKey.
     */
    public void setPendingState(ItemKind pendingKind, String sourceKey, ArrayList<ProviderFile> pendingFiles) {
        this.pendingKind = pendingKind;
        this.sourceKey = sourceKey;
        this.pendingFiles = pendingFiles;
    }

    public void setTargetPath(ProviderPath path) {
        targetPath = path;
    }

    /**
     * A move into its own subtree is refused before the confirmation. For each selected directory,
     * its unique id is looked for among every element of targetPath, the destination. For example,
     * moving "/a" into "/a/b" is blocked because "/a" is on that path. Copies skip both this check
     * and the confirmation.
     */
    public void transferSelection(final TaskType action) {
        if (action == TaskType.MOVE) {
            for (int i = 0; i < selectedFiles.size(); i++) {
                ProviderFile current = selectedFiles.get(i);

                if (current.isDirectory()) {
                    ProviderPath path = new ProviderPath(sourcePath);
                    path.append(current);

                    for (int ii = 0; ii < targetPath.getSize(); ii++)
                        if (path.getFile(path.getSize() - 1).getUniqueId().equals(targetPath.getFile(ii).getUniqueId())) {
                            Toast.makeText(getBaseContext(), "Destination folder cannot be a subfolder of the source folder", Toast.LENGTH_LONG).show();
                            return;
                        }
                }
            }

            String title = null;
            String message;

            if (selectedFiles.size() == 1)
                if (selectedFiles.get(0).isRoot())
                    message = "Are you sure you want to move all files from this provider?";
                else if (selectedFiles.get(0).isDirectory())
                    message = "Are you sure you want to move this folder?";
                else
                    message = "Are you sure you want to move this file?";
            else if (selectedFiles.get(0).isRoot())
                message = "Are you sure you want to move all files from these " + selectedFiles.size() + " providers?";
            else
                message = "Are you sure you want to move these " + selectedFiles.size() + " items?";

            Dialogs.showConfirm(this, title, message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    runTransfer(action);
                }
            }, null);
        } else
            runTransfer(action);
    }

    /**
     * Saves the window id and path for the 1003 result, then posts the prompt through uiHandler,
     * so the caller may be on a worker thread. Declining does nothing.
     */
    public void openTreeForWindow(final WindowView window, final ProviderPath path) {
        AppPreferences.setAccessRequiredWindowId(getApplicationContext(), window.getId());
        AppPreferences.setAccessRequiredProviderPath(getApplicationContext(), new Gson().toJson(path));

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = ProviderList.getInstance().getProviderById(path.getProviderId()).getTypeName();
                Dialogs.showActionRequired(activity, name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        startActivityForResult(intent, 1003);
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
    }

    public void setPendingKind(ItemKind pending) {
        this.pendingKind = pending;
    }

    /**
     * index > 0 rules out names with no dot and names that start with their only dot, such as
     * ".profile". A zero match or no resolution returns null. openFile passes the name lowercased,
     * but openExternalWithIntent passes it as it is.
     */
    public String findViewerPackage(String filename) {
        String mimetype;
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(index + 1));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filename)), mimetype);

            ResolveInfo info = getApplicationContext().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.match != 0)
                return info.activityInfo.packageName;
        }

        return null;
    }

    /**
     * Shortcuts are removed one id at a time; an id listed twice is simply removed twice.
     */
    public void deleteShortcuts(ArrayList<ShortcutItem> selected) {
        ShortcutStore store = new ShortcutStore();
        for (ShortcutItem item : selected)
            store.removeShortcut(getApplicationContext(), item.id);
    }

    /**
     * The document Uri from the external provider is given to the target app with read and write
     * grants. The result comes back under request 1004, where pendingOpenFile is refreshed from
     * disk.
     */
    public void openExternalWithIntent(final ProviderFile file, String packageName, String mimeType) {
        try {
            if (packageName == null)
                packageName = findViewerPackage(file.getFileName());

            ExternalProvider provider = (ExternalProvider) ProviderList.getInstance().getProviderById(file.getProviderId());
            DocumentFile document = provider.resolveFile(this, file);

            final Intent intent = ShareCompat.IntentBuilder.from(this)
                .getIntent()
                .setAction(Intent.ACTION_VIEW)
                .setPackage(packageName)
                .setDataAndType(document.getUri(), mimeType)
                .setFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Holds a new ProviderFile built from file. Only the latest open is tracked, so a
            // second open before the first returns replaces it.
            pendingOpenFile = new ProviderFile(file);
            startActivityForResult(intent, 1004);

        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the open-locally preference on, the file is copied through the cache at once. Otherwise
     * CloudOpenDialog lets the user choose.
     */
    public void openCloudFile(final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {
        if (AppPreferences.isOpenCloudFilesLocally(getApplicationContext()))
            requestStorageAndOpen(file, path, packageName, mimeType);
        else
            CloudOpenDialog.show(this, file, path, packageName, mimeType);
    }

    /**
     * true adds a new banner view to AdViewLayout and does not remove an existing one. false
     * removes every child view. The menu is then rebuilt, so the upgrade item follows showAds.
     */
    protected void updateAdBanner(boolean set) {
        if (set) {
            MobileAds.a(getBaseContext());

            LinearLayout layout = (LinearLayout) findViewById(R.id.AdViewLayout);
            AdView mAdView = new AdView(getBaseContext());

            mAdView.setAdSize(AdSize.g);
            mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

            AdRequest adRequest = new AdRequest.Builder()
                .a();
            mAdView.a(adRequest);

            layout.addView(mAdView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        } else
            ((LinearLayout) findViewById(R.id.AdViewLayout)).removeAllViews();

        invalidateOptionsMenu();
    }

    public void setSessionId(int id) {
        sessionId = id;
    }

    public void setActionMode(android.support.v7.view.ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * When storage read permission is denied, this requests it with code 2222, and the file opens
     * once it is granted.
     */
    public void requestStorageAndOpen(final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // After a grant, the retry calls this method again. That checks the permission a
            // second time before copying.
            setPendingStorageOpen(new Runnable() {
                @Override
                public void run() {
                    requestStorageAndOpen(file, path, packageName, mimeType);
                }
            });
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2222);
        } else
            new DownloadDialog().copyFileViaCache(this, file, path, packageName, mimeType);
    }

    /**
     * What asked for the storage permission (request 2222) and opens once it is granted.
     */
    public void setPendingStorageOpen(Runnable open) {
        pendingStorageOpen = open;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only on request 2222 when the first result is a grant. On denial the runnable stays
        // stored until another request replaces it.
        if (requestCode == 2222 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingStorageOpen != null) {
            Runnable open = pendingStorageOpen;
            // The runnable is cleared before it runs, because running it may store a new pending
            // open that must not be wiped afterwards.
            pendingStorageOpen = null;
            open.run();
        }
    }

    /**
     * The icon is the only way to reach the window menu, since the home item opens it in
     * onOptionsItemSelected. The visibility is also saved as the show-maximized preference.
     */
    public void setToolbarBackVisible(boolean visible) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (visible)
            toolbar.setNavigationIcon(R.drawable.window_menu_actionbar);
        else
            toolbar.setNavigationIcon(null);

        AppPreferences.setShowMaximized(getApplicationContext(), visible);
    }

    /**
     * commit writes the "ShowTaskView" flag synchronously, so it is stored before
     * notifyTaskListChanged runs in the menu handler.
     */
    public void setTasksVisible(boolean visible) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("ShowTaskView", visible);
        editor.commit();
    }

    public abstract String getBillingKey();

    protected abstract void refreshContent();

    protected abstract String getAnalyticsId();

    /**
     * getPurchaseSkus lists the SKUs queried at billing setup. Owning the SKU from getPurchaseSku
     * turns the ads off.
     */
    public abstract ArrayList<String> getPurchaseSkus();

    public abstract String getPurchaseSku();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
            case 1001:
                // The billing helper gets the first chance at the result; if it does not handle
                // it, the default handling runs.
                if (!billingHelper.handleActivityResult(requestCode, resultCode, resultData))
                    super.onActivityResult(requestCode, resultCode, resultData);
                break;

            case 1002:
                handleStorageAccessResult(resultCode, resultData, true);
                break;

            case 1003:
                handleStorageAccessResult(resultCode, resultData, false);
                break;

            case 1004:
                try {
                    // java.io.File gives a length and last-modified time of 0 for a path that does
                    // not exist. Any exception, including a null pendingOpenFile, is caught and
                    // the broadcast is skipped.
                    File file = new File(pendingOpenFile.getFullPath());
                    pendingOpenFile.setFileSize(file.length());
                    pendingOpenFile.setDate(file.lastModified());

                    // The local broadcast's action is the provider id and parent joined by a
                    // colon, for example "3:/docs". So only receivers listening for that folder
                    // get the UPDATE.
                    Intent intent = new Intent(pendingOpenFile.getProviderId() + ":" + pendingOpenFile.getParent());
                    intent.putExtra("File", pendingOpenFile);
                    intent.putExtra("Action", TaskType.UPDATE);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } catch (Exception ex) {
                }

                break;

            case 1972:
                // Billing setup starts only on RESULT_OK, which checkPlayServices passes directly
                // when services are present.
                if (resultCode == RESULT_OK) {
                    billingHelper = new BillingHelper(this, getBillingKey());

                    if (billingHelper == null) {
                        Toast.makeText(getBaseContext(), "Unable to initialize in-app billing", Toast.LENGTH_LONG).show();
                        updateAdBanner(true);
                        break;
                    }

                    // Setup finishes through the listener. Its success or failure decides the
                    // banner, so the banner is not placed until setup ends.
                    billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                        @Override
                        public void onSetupFinished(BillingResult result) {
                            if (result.isSuccess()) {
                                try {
                                    Catalog purchases = billingHelper.queryInventory(true, getPurchaseSkus());
                                    // Ads are shown unless the inventory has a purchase of
                                    // getPurchaseSku(). For example, an empty inventory keeps the
                                    // banner and the upgrade item.
                                    showAds = !purchases.hasPurchase(getPurchaseSku());

                                    updateAdBanner(showAds);

                                    billingReady = true;
                                } catch (Exception ex) {
                                    // A failed inventory query, like a failed setup below, shows
                                    // ads and leaves billingReady false.
                                    Toast.makeText(getBaseContext(), ex == null ? "Unable to initialize in-app billing" : ex.getMessage(), Toast.LENGTH_LONG).show();
                                    updateAdBanner(true);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), result == null ? "Unable to initialize in-app billing" : result.getMessage(), Toast.LENGTH_LONG).show();
                                updateAdBanner(true);
                            }
                        }
                    });
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, resultData);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Any pending task needs a confirmation first. Yes cancels every task TaskManager lists,
        // not only pending ones, and then exits. No keeps the activity open.
        if (TaskManager.getInstance().getPendingCount() > 0)
            new AlertDialog.Builder(this)
                    .setMessage("Exiting will cancel all tasks in progress.  Exit?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (TaskInfo task : TaskManager.getInstance().getTasks())
                                TaskManager.getInstance().cancelTask(task);

                            clearCacheAndExit();
                        }
                    })
                    .show();
        else
            clearCacheAndExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The shared layout metrics are recomputed for the new configuration before the banner is
        // rebuilt.
        LayoutMetrics.getInstance().refresh(this);

        // The banner is cleared before it is rebuilt, because updateAdBanner(true) adds a view
        // rather than replacing one.
        if (showAds) {
            ((LinearLayout) findViewById(R.id.AdViewLayout)).removeAllViews();
            updateAdBanner(showAds);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so receivers and listeners that use activity never see it null.
        activity = this;

        setContentView(R.layout.main);

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.a(this);
        firebaseAnalytics.a(true);

        GoogleAnalytics.a((Context) this).a(false);
        analyticsTracker = GoogleAnalytics.a((Context) this).a(getAnalyticsId());
        analyticsTracker.a(false);
        analyticsTracker.c(true);
        analyticsTracker.b(true);

        // Must exist before checkPlayServices, whose billing path and later file actions post
        // through it.
        uiHandler = new Handler();

        // onStart attaches again; onDestroy detaches, and any error from that is ignored.
        TaskManager.getInstance().attach(this);

        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        DesktopView desktop = (DesktopView) findViewById(R.id.DesktopView);
        // Paired with unregisterReceivers in onDestroy.
        desktop.registerReceivers();

        // The terms prompt and the content frame depend on Play services. The receivers below are
        // registered either way, and onDestroy unregisters them.
        if (checkPlayServices()) {
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);

            if (!AppPreferences.isTermsAccepted(this)) {
                Dialogs.showTerms(this);
                try {
                    // The installed versionCode is saved when the terms are first shown. A lookup
                    // failure is ignored.
                    AppPreferences.setLatestVersion(getBaseContext(), getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                } catch (Exception ex) {
                }
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data Uri, so the filter needs this scheme to match
        // them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file: Uri, so the filter needs this scheme to match them.
        intentFilter.addDataScheme("file");
        registerReceiver(storageReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, intentFilter);

        // Failed task entries come back through this local action and are handled by taskReceiver.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(taskReceiver, new IntentFilter("MainActivityListener"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The button-text preference picks the full or compact menu. onResume invalidates the
        // menu, so a change made in settings shows on return.
        if (AppPreferences.isShowButtonText(this))
            getMenuInflater().inflate(R.menu.menu_main, menu);
        else
            getMenuInflater().inflate(R.menu.menu_main_compact, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Every receiver registered in onCreate is removed here. Without this, the activity would
        // stay registered after it is destroyed.
        unregisterReceiver(packageReceiver);
        unregisterReceiver(storageReceiver);
        unregisterReceiver(usbReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taskReceiver);

        // Only a helper whose setup and inventory query succeeded is disposed.
        if (billingReady && billingHelper != null)
            billingHelper.dispose();

        ((DesktopView) findViewById(R.id.DesktopView)).unregisterReceivers();

        try {
            TaskManager.getInstance().detach();
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any open desktop menu is closed before the item is handled.
        getDesktopView().clearMenu();

        if (item.getItemId() == R.id.action_upgrade) {
            try {
                Dialogs.showUpgrade(this);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.action_new_window)
            ((DesktopView) findViewById(R.id.DesktopView))
                    .openNewWindow();
        else if (item.getItemId() == R.id.action_windows)
            Dialogs.showWindowList(this);
        else if (item.getItemId() == R.id.action_tasks) {
            setTasksVisible(true);
            TaskManager.getInstance().notifyTaskListChanged();
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == android.R.id.home) {
            // The home button opens the active window's menu; setToolbarBackVisible shows or hides
            // the icon for it.
            WindowView view = (WindowView) ((DesktopView) findViewById(R.id.DesktopView)).getActiveWindowView();
            view.showWindowMenu(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((DesktopView) findViewById(R.id.DesktopView)).pauseWindows();

        for (IProvider provider : ProviderList.getInstance().getProviders())
            provider.pause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The tasks item shows only while tasks are pending, and is disabled while the task view
        // is already visible.
        boolean showTasks = TaskManager.getInstance().getPendingCount() > 0;
        menu.findItem(R.id.action_tasks).setVisible(showTasks);

        if (showTasks)
            menu.findItem(R.id.action_tasks).setEnabled(!getDesktopView().isTaskViewVisible());

        // The upgrade item follows showAds, so updateAdBanner's menu rebuild updates it after a
        // purchase.
        menu.findItem(R.id.action_upgrade).setVisible(showAds);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The app-title preference is applied on each resume, so a change made in settings takes
        // effect on return.
        getSupportActionBar().setDisplayShowTitleEnabled(AppPreferences.isShowAppTitle(this));
        invalidateOptionsMenu();

        ((DesktopView) findViewById(R.id.DesktopView)).updateWindowContents();

        // Paired with provider.pause() in onPause.
        for (IProvider provider : ProviderList.getInstance().getProviders())
            provider.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.a((Context) this).a(this);

        LayoutMetrics.getInstance().onReset();
        // Attaching again here reattaches the activity after onStop, as well as on first start
        // after onCreate.
        TaskManager.getInstance().attach(this);
        refreshContent();
        ((DesktopView) findViewById(R.id.DesktopView)).resumeWindows();

        // Paired with provider.stop() in onStop, after the subclass refresh and the windows
        // resume.
        for (IProvider provider : ProviderList.getInstance().getProviders())
            provider.start();

    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.a((Context) this).c(this);

        ((DesktopView) findViewById(R.id.DesktopView)).stopUpdates();

        for (IProvider provider : ProviderList.getInstance().getProviders())
            provider.stop();
    }

    public FirebaseAnalytics getAnalytics() {
        return firebaseAnalytics;
    }

    public android.support.v7.view.ActionMode getActionMode() {
        return actionMode;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Looks the view up on each call instead of caching it.
     */
    public DesktopView getDesktopView() {
        return (DesktopView) findViewById(R.id.DesktopView);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // Request 1972 comes from the Play services error dialog. The activity finishes even when
        // there is no intent to launch.
        if (requestCode == 1972) {
            if (intent != null)
                super.startActivityForResult(intent, requestCode);

            finish();
        } else
            try {
                // Any launch exception for other codes, such as no matching activity, is caught
                // and ignored. The caller then gets no result callback.
                super.startActivityForResult(intent, requestCode);
            } catch (Exception ex) {
            }
    }

    public TaskType getDragAction() {
        // The stored "prefDragAndDropAction" defaults to "Copy". Any other value, for example
        // "Move", gives TaskType.MOVE.
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("prefDragAndDropAction", "Copy").equals(
                "Copy") ? TaskType.COPY : TaskType.MOVE;
    }

    public String getDragActionName() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("prefDragAndDropAction", "Copy");
    }

    public ProviderPath getSourcePath() {
        return sourcePath;
    }

    public int getWindowId() {
        return windowId;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Clears only the selection and session id. targetPath, sourcePath and pendingFiles keep their
     * values.
     */
    public void resetPendingState() {
        selectedFiles = null;
        sessionId = 0;
    }

    public ArrayList<ProviderFile> getPendingFiles() {
        return pendingFiles;
    }
}
