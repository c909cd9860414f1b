/*
 * Shows a properties popup for one ProviderFile, with different content for storage roots, folders
 * and plain files. For a folder, showProperties starts a ProviderSearchTask with this object as
 * its task, and onFileCompleted counts files, folders and file bytes as results arrive. Each new
 * summary goes through updateSummary, which posts to the handler so the two text views are set on
 * the handler's thread. For a file, the size, MIME type and default viewing application are filled
 * in immediately. The OK button cancels the dialog, and the cancel listener finishes the action
 * mode and stops a running scan.
 */
package net.mideren.filemanagerlib.Window;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Search.ProviderSearchTask;
import net.mideren.filemanagerlib.SizeFormatter;

/**
 * Dialog which is used to show information about a ProviderFile.
 */
public class PropertiesDialog implements IProviderTask {
    /**
     * Running totals fed by onFileCompleted; showProperties never resets them, so they accumulate
     * over every scan this instance receives.
     */
    private int folderCount;
    private int fileCount;
    private long totalSize;
    /**
     * Set by showProperties before the scan starts; updateSummary writes to them, so it needs that
     * call to have run first.
     */
    private TextView containsView;
    private TextView sizeView;

    /**
     * Bound to the looper of the thread that constructs this object, which is where the posted
     * text updates run.
     */
    private Handler handler = new Handler();


    public void updateSummary(final String contains, final String size) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sizeView.setText(size);
                containsView.setText(contains);
            }
        });
    }


     /**
      * Used to receive background onFileCompleted events for when a possibly large directory is being scanned.
      */
    @Override
    public void onFileCompleted(ProviderFile file) {
        // Only files add to totalSize; folders are counted, but their own size is not added.
        if (file.isDirectory())
            this.folderCount++;
        else {
            this.fileCount++;
            this.totalSize += file.getFileSize();
        }

        // Example: fileCount 1 and folderCount 3 give "1 File, 3 Folders"; a count of zero takes
        // the plural, as in "0 Files".
        String containsMessage = fileCount + " File" +
                (fileCount == 1 ? "" : "s") +
                ", " + folderCount + " Folder" +
                (folderCount == 1 ? "" : "s");

        updateSummary(containsMessage, SizeFormatter.formatSizeWithBytes(totalSize));
    }
    /**
     * Builds the dialog from dialog_properties, or shows only a toast when the provider's account
     * is not mounted. hideModified hides the modified-date row in addition to the root case, which
     * always hides it.
     */
    public void showProperties(final BaseBrowserActivity activity, ProviderFile file, boolean hideModified) {

        // Created on every call, even for files, so the cancel listener can always check its
        // status; only the folder branch executes it.
        final ProviderSearchTask scanTask = new ProviderSearchTask(this, null);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_properties, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        builder.setTitle("Properties");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.ProgressBar);
        final TextView title = (TextView) layout.findViewById(R.id.PropertiesFileName);
        final View openWithGroup = layout.findViewById(R.id.PropertiesOpenWithGroup);
        final View containsGroup = layout.findViewById(R.id.PropertiesContainsGroup);
        final View modifiedGroup = layout.findViewById(R.id.PropertiesModifiedGroup);
        final TextView typeLabel = (TextView) layout.findViewById(R.id.PropertiesTypeLabel);
        final TextView type = (TextView) layout.findViewById(R.id.PropertiesMimeType);
        final TextView app = (TextView) layout.findViewById(R.id.PropertiesOpensWith);
        final ImageView icon = (ImageView) layout.findViewById(R.id.PropertiesIcon);

        containsView = (TextView) layout.findViewById(R.id.PropertiesContains);
        sizeView = (TextView) layout.findViewById(R.id.PropertiesSize);

        IProvider provider = ProviderList.getInstance().getProviderById(file.getProviderId());

        if(!provider.getAccount().Mounted)
            Toast.makeText(activity, "Storage is not currently mounted", Toast.LENGTH_LONG).show();
        else {
            if (file.isDirectory()) {
                if (file.isRoot()) {
                    title.setText(provider.getTypeName());
                    icon.setImageResource(provider.getIconRes());
                    modifiedGroup.setVisibility(View.GONE);

                    // A non-null account Uuid means External, otherwise a display name of "cloud"
                    // means Cloud, and anything else means Local.
                    if (provider.getAccount().Uuid != null)
                        type.setText("External Storage");
                    else if (!provider.getDisplayName().equals("cloud"))
                        type.setText("Local Storage");
                    else
                        type.setText("Cloud Storage");
                } else {
                    title.setText(file.getFileName());
                    type.setText("Folder");
                    icon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_folder_open_black_48dp, null));
                }


                typeLabel.setText("Type:");


                openWithGroup.setVisibility(View.GONE);
                containsGroup.setVisibility(View.VISIBLE);

                // The scan starts from a path holding just this folder.
                ProviderPath path = new ProviderPath();
                path.append(file);

                scanTask.setCallback(new ProviderSearchTask.SearchCallback() {

                    @Override
                    public void onResultFound(ProviderFile file) {

                    }

                    @Override
                    public void onTaskFinished() {
                        // Repeats the summary so that a folder yielding no results still shows "0
                        // Files, 0 Folders", then hides the progress bar.
                        String containsMessage = fileCount + " File" +
                                (fileCount == 1 ? "" : "s") +
                                ", " + folderCount + " Folder" +
                                (folderCount == 1 ? "" : "s");

                        updateSummary(containsMessage, SizeFormatter.formatSizeWithBytes(totalSize));

                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSearchComplete() {

                    }
                });
                // Runs on a fresh cached thread pool instead of AsyncTask's default serial
                // executor, so it does not queue behind other tasks.
                scanTask.executeOnExecutor(Executors.newCachedThreadPool(), activity, provider, path, "", true);
            } else {
                // Any exception in this block, such as an unknown package, is swallowed and leaves
                // the remaining fields as already set.
                try {

                    progressBar.setVisibility(View.GONE);

                    title.setText(file.getFileName());

                    TextView size = (TextView) layout.findViewById(R.id.PropertiesSize);
                    size.setText(SizeFormatter.formatSizeWithBytes(file.getFileSize()));

                    // pos > 0 skips names with no dot and names whose only dot is the first
                    // character, such as ".nomedia"; the type view then keeps its layout text.
                    int pos = file.getFileName().lastIndexOf(".");
                    if (pos > 0) {
                        String extension = file.getFileName().substring(pos + 1);
                        type.setText(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(file.getFileName())), (String) type.getText());

                    // Null when no activity handles the intent, which leaves the opens-with row
                    // and icon unchanged.
                    ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);

                    if (resolveInfo != null) {
                        ApplicationInfo info = activity.getPackageManager().getApplicationInfo(resolveInfo.activityInfo.packageName, 0);
                        app.setText(activity.getPackageManager().getApplicationLabel(info));

                        // The icon is replaced only when the match value is positive; otherwise
                        // the layout's icon stays.
                        if (resolveInfo.match > 0)
                            icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(resolveInfo.activityInfo.packageName));
                    }
                } catch (Exception ignored) {

                }
            }

            if (hideModified)
                modifiedGroup.setVisibility(View.GONE);

            String parent = file.getParent();

            try {
                // For local providers the root path is stripped, e.g. root "/storage/emulated/0"
                // and parent "/storage/emulated/0/Download" give "/Download"; an empty result is
                // later shown as "/".
                if (provider.getDisplayName().equals("internal") || provider.getDisplayName().equals("external"))
                    parent = parent.replace(provider.getRootFile(activity).getFullPath(), "");
            } catch (Exception ignored) {}

            // The serial number row uses the same Uuid test that marks a root as External Storage.
            if (provider.getAccount().Uuid != null) {
                layout.findViewById(R.id.PropertiesSerialNumberGroup).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.PropertiesSerialNumber)).setText(provider.getAccount().Uuid);
            } else
                layout.findViewById(R.id.PropertiesSerialNumberGroup).setVisibility(View.GONE);


            ((TextView) layout.findViewById(R.id.PropertiesLocation)).setText(file.isRoot() || parent.length() == 0 ? "/" : parent);
            ((TextView) layout.findViewById(R.id.PropertiesModified)).setText(DateFormat.getDateFormat(activity).format(file.getDate()) + "  " + DateFormat.getTimeFormat(activity).format(file.getDate()));

            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The scan is stopped only when an action mode is active, because the cancel
                    // check sits inside this condition.
                    if (activity != null && activity.getActionMode() != null) {
                        activity.getActionMode().finish();

                        // cancel(true) also interrupts the worker thread.
                        if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                            scanTask.cancel(true);
                        }
                    }
                }
            });
            dialog.show();
        }
    }


    /**
     * Always false, so the scan never stops through this method; stopping relies on
     * scanTask.cancel in the cancel listener.
     */
    @Override
    public boolean isTaskCancelled() {
        return false;
    }


}
