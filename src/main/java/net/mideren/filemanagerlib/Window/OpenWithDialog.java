/*
 * Lists every activity that can view a file and lets the user pick one from a popup that cannot be
 * dismissed with the back button. openWith derives a MIME type from the extension of the
 * lowercased file name and asks the package manager which activities handle a view intent for it.
 * Each match becomes an OpenWithEntry holding a label and icon, which a custom adapter row
 * displays. A picked row hands the file, path and chosen package name to the activity's openFile;
 * a row or Cancel then finishes the action mode and dismisses the dialog. When nothing matches, an
 * error is shown instead of the popup.
 */
package net.mideren.filemanagerlib.Window;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;

/**
 * Dialog which is used to show a popup-list of entries which handle a file type.
 */
public class OpenWithDialog {
    /**
     * Assigned just before show, so both click listeners can dismiss it; it holds the most recent
     * popup this instance created.
     */
    private AlertDialog dialog;

    /**
     * One popup row; its index in handlerList equals the adapter position passed to the click
     * listener.
     */
    private class OpenWithEntry {
        public String label;
        public ResolveInfo resolveInfo;
        public Drawable icon;

        public OpenWithEntry(String label, ResolveInfo info, Drawable icon) {
            this.label = label;
            this.resolveInfo = info;
            this.icon = icon;
        }
    }

    public void openWith(final BaseBrowserActivity browserActivity, final ProviderFile fileToOpen, final ProviderPath path) {
        final List<OpenWithEntry> handlerList = new ArrayList<>();
        PackageManager pm = browserActivity.getApplicationContext().getPackageManager();

        String filePath = fileToOpen.getFileName().toLowerCase();
        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension; "Photo.JPG"
        // is lowercased to "photo.jpg" and yields "jpg".
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        // Null for an unknown extension, in which case the intent carries no type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), type);

        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        if (list.size() == 0)
            Dialogs.showError(browserActivity, "No application found to view file.", null);
        else {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo info = list.get(i);
                // The activity label is the fallback; the lookup below replaces it with the owning
                // application's label when it succeeds.
                String label = info.activityInfo.loadLabel(pm).toString();

                try {
                    label = (String) pm.getApplicationLabel(pm.getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA));
                } catch (Exception ignored) {}

                Drawable icon = info.activityInfo.loadIcon(pm);
                handlerList.add(new OpenWithEntry(label, info, icon));
            }

            ArrayAdapter<OpenWithEntry> myAdapter = new ArrayAdapter<OpenWithEntry>(browserActivity.getBaseContext(), R.layout.dialog_openwith_row, R.id.OpenWithTitle, handlerList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    OpenWithEntry x = handlerList.get(position);

                    // The base adapter inflates or recycles the row and writes the entry's
                    // toString into the title view, which the next line overwrites with the label.
                    View view = super.getView(position, convertView, parent);

                    ((TextView) view.findViewById(R.id.OpenWithTitle)).setText(x.label);
                    ((ImageView) view.findViewById(R.id.OpenWithIcon)).setImageDrawable(x.icon);
                    return view;
                }
            };

            //Build up the popup
            AlertDialog.Builder builder = new AlertDialog.Builder(browserActivity);

            // Not cancelable, so the dialog closes only through a row or Cancel, and both run
            // getActionMode().finish().
            builder.setCancelable(false);
            builder.setTitle("Open with").setAdapter(myAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // i is the row position and indexes handlerList directly, since the adapter
                    // was built on the same list.
                    browserActivity.openFile(fileToOpen, path, handlerList.get(i).resolveInfo.activityInfo.packageName);
                    browserActivity.getActionMode().finish();
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    browserActivity.getActionMode().finish();

                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }


}
