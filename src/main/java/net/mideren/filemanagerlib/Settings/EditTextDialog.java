/*
 * Shows a one-field text dialog whose OK button runs an optional Validator before closing. If the
 * validator returns an error string, it appears in a separate dialog and the edit dialog stays
 * open; null lets it close.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import net.mideren.filemanagerlib.R;

public class EditTextDialog {
   /**
    * Returns an error message to show, or null to accept the value.
    */
   public interface Validator {
      String validate(String value);
   }

   private Validator callback;

   public void showEditDialog(final Activity activity, String title, String initialText) {
      final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setView(dialogView);
      dialogBuilder.setTitle(title);
      dialogBuilder.setCancelable(false);
      // An empty listener, set so the button exists; its real handler is attached after show().
      dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {

         }
      });
      // Enables OK only while the field is non-empty, and re-checks on each key event the dialog
      // receives.
      dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            String value = ((EditText) dialogView.findViewById(R.id.DialogValue)).getText().toString();
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(value.length() > 0);
            return false;
         }
      });
      final EditText text = (EditText) dialogView.findViewById(R.id.DialogValue);
      text.setText(initialText);

      final AlertDialog dialog = dialogBuilder.create();
      // The buttons exist only once the dialog is shown, so the listener below has to be attached
      // after show().
      dialog.show();

      // Replacing the button's click listener bypasses AlertDialog's automatic dismiss, which is
      // what lets a failed validation keep the dialog open.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (callback != null) {
               String errorMessage = callback.validate(text.getText().toString());
               if (errorMessage != null) {
                  new AlertDialog.Builder(activity)
                          .setMessage(errorMessage)
                          .setNegativeButton("Close", null)
                          .show();
                  // Leaves the edit dialog open so the user can correct the value.
                  return;
               }
            }

            dialog.dismiss();
         }
      });
   }

   /**
    * The callback is read when OK is clicked; with no validator, OK simply closes the dialog.
    */
   public void setCallback(Validator callback) {
      this.callback = callback;
   }
}
