/*
 * Builds and shows a non-cancelable error dialog for one file. It fills an inflated layout with
 * the file's name, an icon and the error text. Each of the three buttons appears only when its
 * listener is passed, so callers pick which choices the user gets.
 */
package net.mideren.filemanagerlib.Window;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Task.TaskManager;

/**
 * Handles showing a file error dialog to the user
 */

public class ErrorDialogHelper {

    public void showErrorDialog(Activity context,
                         String fileName,
                         boolean isDirectory,
                         String error,
                         String positiveText,
                         DialogInterface.OnClickListener positiveAction,
                         DialogInterface.OnClickListener negativeAction,
                         DialogInterface.OnClickListener cancelAction) {

        LayoutInflater li = context.getLayoutInflater();
        // Inflated without a parent; the view is attached to the dialog only through
        // builder.setView.
        View v = li.inflate(R.layout.dialog_file_error, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(v);
        builder.setTitle("Error");
        // Back-key and outside-touch dismissal are both off, so the dialog closes through its
        // buttons; with all three listeners null it shows no buttons at all.
        builder.setCancelable(false);

        // positiveText labels the positive button and is used only when positiveAction is
        // non-null.
        if (positiveAction != null) {
            builder.setPositiveButton(positiveText, positiveAction);
        }

        if (negativeAction != null) {
            builder.setNegativeButton("Skip", negativeAction);
        }

        if (cancelAction != null) {
            builder.setNeutralButton("Cancel", cancelAction);
        }

        TextView nameText = (TextView) v.findViewById(R.id.FileName);
        nameText.setText(fileName);

        ImageView imageView = (ImageView) v.findViewById(R.id.FileImage);

        // Directories get the fixed open-folder drawable, while files get whatever icon
        // TaskManager returns for the file name.
        if (isDirectory) {
            imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.ic_folder_open_black_48dp, null));
        } else {
            imageView.setImageDrawable(TaskManager.getInstance().getIcon(fileName));
        }

        TextView errorText = (TextView) v.findViewById(R.id.FileError);
        errorText.setText(error);

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
