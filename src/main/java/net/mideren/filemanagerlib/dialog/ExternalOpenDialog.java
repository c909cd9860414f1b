/*
 * Shows a non-cancelable dialog for opening a file in another app, either directly or through a
 * temporary copy. It looks up the app's label from the package name. It sets the file name, icon
 * and images by whether the file's provider account has a Uuid, and shows the default checkbox row
 * only if a label was found. Each open option may save the package with a flag in ExternalDao,
 * then asks the activity to open the file and closes the dialog.
 */
package net.mideren.filemanagerlib.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.database.ExternalDao;

public class ExternalOpenDialog {

    public static void show(final BaseBrowserActivity activity, final ProviderFile file, final ProviderPath path, final String packageName, final String mimeType) {

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_external, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(layout);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Stays null if the package is not installed or the lookup fails in any other way, because
        // every exception is swallowed; a null label hides the default row.
        String nameApp = null;
        try{
            nameApp = (String) activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));
        } catch (Exception ignore) {}

        ((TextView)layout.findViewById(R.id.FileName)).setText(file.getFileName());
        ((ImageView)layout.findViewById(R.id.FileImage)).setImageDrawable(TaskManager.getInstance().getIcon(file.getFileName()));

        // Unlike CloudOpenDialog, the Uuid checked here belongs to the file's own provider, and it
        // picks the internal or external pair of images.
        if(ProviderList.getInstance().getProviderById(file.getProviderId()).getAccount().Uuid == null) {
            ((ImageView)layout.findViewById(R.id.OpenDirectImage)).setImageResource(R.drawable.open_direct_internal);
            ((ImageView)layout.findViewById(R.id.OpenTemporaryImage)).setImageResource(R.drawable.local_to_external);
        } else {
            ((ImageView)layout.findViewById(R.id.OpenDirectImage)).setImageResource(R.drawable.open_direct_external);
            ((ImageView)layout.findViewById(R.id.OpenTemporaryImage)).setImageResource(R.drawable.external_to_local);
        }
        if(nameApp == null) {
            layout.findViewById(R.id.ApplyAllRow).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.ApplyAllRow).setVisibility(View.VISIBLE);
            ((CheckBox)layout.findViewById(R.id.ApplyAll)).setText("Set as default for ");
            ((TextView)layout.findViewById(R.id.ApplyAllApplication)).setText(nameApp);
        }

        final AlertDialog alert = alertDialog.create();
        final CheckBox applyAll = (CheckBox)layout.findViewById(R.id.ApplyAll);
        // Starts false, so an unclicked checkbox, including a hidden one, saves nothing.
        applyAll.setTag(false);
        applyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAll.setTag(applyAll.isChecked());
            }
        });


        layout.findViewById(R.id.OpenDirect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved flag is false for direct opening and true below for the temporary-copy
                // route.
                if(applyAll.getTag().equals(true)) {
                    ExternalDao dao = new ExternalDao();
                    dao.saveExternal(activity.getApplicationContext(), packageName, false);
                }
                activity.openExternalWithIntent(file, packageName, mimeType);
                alert.dismiss();
            }
        });

        layout.findViewById(R.id.OpenTemporary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(applyAll.getTag().equals(true)) {
                    ExternalDao dao = new ExternalDao();
                    dao.saveExternal(activity.getApplicationContext(), packageName, true);
                }
                // The temporary route goes through requestStorageAndOpen, the same call
                // CloudOpenDialog uses.
                activity.requestStorageAndOpen(file, path, packageName, mimeType);
                alert.dismiss();
            }
        });

        alert.show();
    }

}
