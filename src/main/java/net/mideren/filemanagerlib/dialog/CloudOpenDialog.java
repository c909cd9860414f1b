/*
 * Shows a non-cancelable dialog that offers to open a cloud file through a local temporary copy.
 * It fills in the file name and icon and the source provider's icon. It picks a target image by
 * whether the Android provider's account has a Uuid. The temporary-open option may store the
 * apply-all choice as a preference, then passes the file, path, package and MIME type to the
 * activity's requestStorageAndOpen and closes the dialog; Cancel only closes it.
 */
package net.mideren.filemanagerlib.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Task.TaskManager;

public class CloudOpenDialog {

    public static void show(final BaseBrowserActivity activity, final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_cloud, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(layout);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ((TextView)layout.findViewById(R.id.FileName)).setText(file.getFileName());
        ((ImageView)layout.findViewById(R.id.FileImage)).setImageDrawable(TaskManager.getInstance().getIcon(file.getFileName()));
        ((ImageView)layout.findViewById(R.id.OpenTemporarySourceImage)).setImageResource(ProviderList.getInstance().getProviderById(file.getProviderId()).getIconRes());
        // A null Uuid on the Android provider's account selects the internal-storage target image;
        // any other value selects the external one.
        if(ProviderList.getInstance().getAndroidProvider().getAccount().Uuid == null) {
            ((ImageView)layout.findViewById(R.id.OpenTemporaryTargetImage)).setImageResource(R.drawable.open_local_internal);
        } else {
            ((ImageView)layout.findViewById(R.id.OpenTemporaryTargetImage)).setImageResource(R.drawable.open_local_external);
        }

        final AlertDialog alert = alertDialog.create();
        final CheckBox applyAll = (CheckBox)layout.findViewById(R.id.ApplyAll);
        // The tag mirrors the checkbox state so the open handler can read it later; starting at
        // false means an untouched checkbox stores nothing.
        applyAll.setTag(false);
        applyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAll.setTag(applyAll.isChecked());
            }
        });

        layout.findViewById(R.id.OpenTemporary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked box saves the preference to open cloud files locally; the open
                // request below happens either way.
                if(applyAll.getTag().equals(true)) {
                    AppPreferences.setOpenCloudFilesLocally(activity, true);
                }
                activity.requestStorageAndOpen(file, path, packageName, mimeType);
                alert.dismiss();
            }
        });

        alert.show();
    }

}
