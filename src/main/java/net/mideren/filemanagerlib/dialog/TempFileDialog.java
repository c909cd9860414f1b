package net.mideren.filemanagerlib.dialog;

import android.content.DialogInterface;

import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Window.Dialogs;

/**
 * Asks whether a temporary copy that another app changed is saved back over its source. Yes
 * copies the temporary file over the source file in the source's path.
 */
public class TempFileDialog {

    public static void show(final BaseBrowserActivity activity, final ProviderFile source, final ProviderFile temp, final ProviderPath path) {
        Dialogs.showConfirm(activity, "File Changed", "Save the changes to " + source.getFileName() + "?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DownloadDialog().copyFile(activity, source, temp, path);
            }
        }, null);
    }
}
