package net.mideren.filemanagerlib.Window;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.mideren.filemanagerlib.R;

/**
 * Holds the "apply all" choice across calls on the same instance, so one dialog object can be
 * reused for a series of conflicts.
 */
public class OverwriteDialog {

    /**
     * Changes only when the visible check box is clicked. When showApplyAll is false it keeps its
     * previous value, which is false on a new instance.
     */
    private boolean applyAll;

    /**
     * Shows a standard overwrite dialog
     *
     * @param activity   Activity
     * @param showApplyAll  Whether to show the apply all check box
     * @param message    The error message to show
     * @param yesHandler Called when the user clicks the Yes button
     * @param noHandler  Called when the user clicks the No button
     * @param cancelHandler Called when the user clicks the Cancel button
     */
    public void showOverwriteDialog(Activity activity, boolean showApplyAll, String message, DialogInterface.OnClickListener yesHandler,
                                    DialogInterface.OnClickListener noHandler, DialogInterface.OnClickListener cancelHandler) {

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_overwrite, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        // Back cannot dismiss it, so exactly one of the three handlers runs.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", yesHandler);
        builder.setNegativeButton("No", noHandler);
        builder.setNeutralButton("Cancel", cancelHandler);

        ((TextView) view.findViewById(R.id.FileErrorMessage)).setText(message);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.ApplyAll);

        if (showApplyAll)
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyAll = checkBox.isChecked();
                }
            });
        else
            checkBox.setVisibility(View.GONE);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     *
     * @return Returns whether the apply all to all check box was selected
     */
    public boolean isApplyAll() {
        return applyAll;
    }
}
