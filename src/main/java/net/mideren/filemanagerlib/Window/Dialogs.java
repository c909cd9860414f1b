/*
 * Builds and shows the app's modal dialogs, each static method taking the calling activity and
 * creating an AlertDialog, most of them non-cancelable so only their buttons close them. The input
 * dialogs for new folder, rename and rename shortcut replace the positive button's click handler
 * after show(), so a failed check leaves the dialog open. They run provider lookups on a worker
 * thread and post user-facing results back through a Handler made on the calling thread. File
 * renames end in renameFile, which queues a task on the TaskManager singleton rather than renaming
 * directly.
 */
package net.mideren.filemanagerlib.Window;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Shortcut.ShortcutItem;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;
import net.mideren.filemanagerlib.WebView.DocumentViewActivity;
import net.mideren.filemanagerlib.adapters.UpgradeAdapter;
import net.mideren.filemanagerlib.adapters.UpgradeItem;
import net.mideren.filemanagerlib.adapters.WindowEntry;
import net.mideren.filemanagerlib.adapters.WindowListAdapter;
import net.mideren.filemanagerlib.billing.Catalog;
import net.mideren.filemanagerlib.billing.CatalogItem;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.types.FindResult;
import net.mideren.filemanagerlib.types.SearchMode;
import net.mideren.filemanagerlib.views.FileListAdapter;

/**
 * Holds only static methods and keeps no fields, so every dialog gets what it needs from its
 * arguments.
 */
public class Dialogs {

	/**
	 * Returns the dialog so the caller can dismiss it when its work ends; it is non-cancelable,
	 * and without a cancelListener it has no button, so closing it is then left entirely to the
	 * caller.
	 */
	public static Dialog showPleaseWait(final Activity activity, String message, DialogInterface.OnClickListener cancelListener) {

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_please_wait, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setView(view);
		builder.setCancelable(false);
		
		if (cancelListener != null) {
			builder.setNegativeButton("Cancel", cancelListener);
		}

		TextView messageView = (TextView) view.findViewById(R.id.DialogMessage);
		messageView.setText(message);

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Shows the first-run terms with links to the license and privacy documents; Accept records
	 * acceptance in AppPreferences, while Cancel finishes the activity.
	 */
	public static void showTerms(final BaseBrowserActivity activity) {
        
	    final View view = activity.getLayoutInflater().inflate(R.layout.dialog_terms, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Empty listeners are still needed so the builder creates the buttons; their real handlers
        // are attached after show(), once getButton can return them.
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        
        // Set the thank you caption text.
        TextView thanks = (TextView)dialog.findViewById(R.id.DialogTermsThanks);
        // Html.fromHtml renders the app name, read from resources, in bold.
        thanks.setText(Html.fromHtml("Thank you for downloading <b>" + activity.getResources().getString(R.string.app_name) + "</b>!"));
        
        // Create the spannable and clickable text for the mixed dialog message.
        SpannableString agreeText = new SpannableString("By continuing to use this app, you agree to both the End-User License Agreement and Privacy Policy.");
        ClickableSpan clickEula = new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                
                // Opens the bundled license asset in DocumentViewActivity, passing title and URL
                // as extras; the terms dialog stays open underneath.
                Intent intent = new Intent(activity, DocumentViewActivity.class);
                intent.putExtra("Title", "End-User License Agreement");
                intent.putExtra("URL","file:///android_asset/end_user_license_agreement.html");
                activity.startActivity(intent);
                
            }
        };
        
        ClickableSpan clickPrivacy = new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                
                Intent intent = new Intent(activity, DocumentViewActivity.class);
                intent.putExtra("Title", "Privacy Policy");
                intent.putExtra("URL","file:///android_asset/privacy_policy.html");
                activity.startActivity(intent);
                
            }
        };
        
        // Offsets are character positions in agreeText: 53 to 79 covers the 26 characters of
        // "End-User License Agreement" and 84 to 98 the 14 of "Privacy Policy", so any change to
        // the sentence must move these numbers too.
        agreeText.setSpan(clickEula, 53, 79, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeText.setSpan(clickPrivacy, 84, 98, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        TextView agree = (TextView)dialog.findViewById(R.id.DialogTermsAgree);
        agree.setText(agreeText);
        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text is
        // drawn but tapping the phrases does nothing.
        agree.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Override the Accept button click handler to prevent dialog dismissal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                TaskManager.getInstance().logEvent("dialog_terms_accept");
                // Acceptance is stored before dismissing, so a later read of the preference sees
                // the terms as accepted.
                AppPreferences.setTermsAccepted(activity, true);
                dialog.dismiss();
            }
            
        });
        
        // Override the Cancel button click handler to prevent dialog dismissal.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                TaskManager.getInstance().logEvent("dialog_terms_cancel");
                dialog.dismiss();
                // Declining closes the dialog and then the whole activity.
                activity.finish();
            }
            
        });
	}
	
	/**
	 * Queries the billing catalog for the activity's purchase SKUs and lists each product found in
	 * a non-cancelable dialog; tapping a row starts that purchase through the activity. An
	 * exception during the query shows its message in a toast and no dialog appears.
	 */
	public static void showUpgrade(final BaseBrowserActivity activity) {
	    
	    // Create dialog and set properties.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
	    
        // Build a list of open windows from the desktop activity.
        final ArrayList<WindowEntry> windows = new ArrayList<WindowEntry>();
        final DesktopView desktopView = activity.getDesktopView();
        
        // Iterate through window views adding them to the list.
        for (int index = desktopView.getChildCount() - 1; index > 0; index--) {
            
            // Get the next child view and if it is a window, add it to the list.
            View childView = desktopView.getChildAt(index);
            if (childView instanceof WindowView) {
                
                WindowView windowView = (WindowView)childView;
                
                // Each slash is padded with spaces, e.g. "/a/b" becomes " / a / b", and cutting
                // the first character then gives "/ a / b".
                String label = windowView.getProviderPath().toPathString();
                label = label.replace("/", " / ");
                if (label.contains("/")) {
                    label = label.substring(1);
                }
                windows.add(new WindowEntry(windowView.getId(), label, 
                    windowView.getProvider().getIconRes()));
            }
        }
        
        // Build the list of upgrade items to display in the dialog list.
        final ArrayList<UpgradeItem> items = new ArrayList<UpgradeItem>();        
        try {
            
            // Get the product items available in the catalog.
            Catalog catalog = activity.getBillingHelper().queryInventory(true,
                activity.getPurchaseSkus());
            
            // Convert each catalog item to an upgrade item.
            for (String sku : activity.getPurchaseSkus()) {
                
                // Get the next catalog item and if it is valid, add it to list.
                CatalogItem item = catalog.getItem(sku);
                // SKUs missing from the catalog are skipped, so the list can be shorter than the
                // SKU list, or empty.
                if (item != null) {
                    
                    // Keeps the title text before " (", e.g. "Pro Pack (App)" becomes "Pro Pack";
                    // a title without " (" makes indexOf return -1 and substring throw, which
                    // lands in the catch below.
                    String title = item.getTitle().substring(0, 
                        item.getTitle().indexOf(" ("));
                    items.add(new UpgradeItem(item.getSku(), item.getType(),
                        item.getPrice(), title, item.getDescription()));
                }
            }
        } catch (Exception ex) {
            // The early return means the upgrade dialog is never built when the query or
            // conversion fails.
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
            return;            
        }
        
        // Create the adapter that will handle the text display in the list.
        UpgradeAdapter adapter = new UpgradeAdapter(activity, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Get the selected upgrade item from the list adapter.
                UpgradeItem item = items.get(which);
                activity.purchaseItem(item.id);
            }
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Set the list properties and style.
        AlertDialog dialog = builder.create();
        // The list view exists only after create(), so divider styling goes between create() and
        // show(); the divider is 1 pixel of light gray.
        ListView list = dialog.getListView();
        list.setDivider(new ColorDrawable(Color.LTGRAY));
        list.setDividerHeight(1);
        dialog.show();
	}
	
    /**
     * Reuses the new-folder layout to edit a shortcut's label; OK saves a non-empty name through
     * ShortcutStore and redraws the desktop's shortcuts.
     */
    public static void showRenameShortcut(final BaseBrowserActivity activity, DesktopView desktopView,
            ShortcutItem item) {
        
        // Use the folder name dialog for renaming the shortcut.
        final ShortcutItem shortcut = item;
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle("Rename Shortcut");
        builder.setCancelable(false);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        
        // Set the default name in the textbox based on the current item label.
        EditText edit = (EditText) view.findViewById(R.id.FolderNameText);
        edit.setText(shortcut.label);
        // The whole label is pre-selected so typing replaces it.
        edit.selectAll();
        
        final AlertDialog dialog = builder.create();
        dialog.show();
        
        // Replacing the button's view handler after show() stops the automatic dismissal, so an
        // empty name leaves the dialog open behind the message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Get name text and if not specified, prompt to continue.
                EditText name = (EditText) view.findViewById(R.id.FolderNameText);
                if (name.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity).setMessage("Name required").setNegativeButton("Close", null).show();
                }
                // Update the name in the shortcut database and refresh the desktop.
                else {
                    
                    ShortcutStore shortcutStore = new ShortcutStore();
                    // The shortcut is addressed by its stored id, not by its label.
                    shortcutStore.renameShortcut(activity, shortcut.id, name.getText().toString());
                    // The refresh comes after the store update so the desktop reads the new label.
                    desktopView.refreshShortcuts();
                    dialog.dismiss();
                }
            }
        });
	}
	
    /**
     * Offers a restart after a storage change: RESTART schedules the launch intent through
     * AlarmManager and finishes the activity, while QUIT only finishes it.
     */
    public static void showRestartRequired(final BaseBrowserActivity activity) {
        
        new AlertDialog.Builder(activity).setCancelable(false)
            .setMessage("The storage configuration has changed.  App restart required.")
            .setPositiveButton("RESTART", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Use the package name to create an explicit intent to restart the app.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                // FLAG_CANCEL_CURRENT cancels any matching PendingIntent with request code 0
                // before creating this one, so only the newest launch is scheduled.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Schedule the alarm to get triggered half a second after so we have time to close the app.
                AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                // RTC counts wall-clock time and does not wake the device; 500 ms from now the
                // launch activity starts, after the finish() below has run.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);

                // Reinitialize the provider list for the new storage location.
                ProviderList.init();
                activity.finish();
            }
        }).setNegativeButton("QUIT", new DialogInterface.OnClickListener()  {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                activity.finish();
            }
        }).show();
    }

	/**
	 * Shows the message in the error layout titled Error; the only button is Cancel, which closes
	 * the dialog and calls cancelListener when one is given.
	 */
	public static void showError(Activity activity, String message, DialogInterface.OnClickListener cancelListener) {

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_error, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle("Error");
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel", cancelListener);

		TextView messageView = (TextView) view.findViewById(R.id.FileErrorMessage);
		messageView.setText(message);

		builder.create().show();
	}

	/**
	 * Yes/No prompt reusing the error layout for its message; a null title leaves the dialog
	 * untitled, and each button closes it after calling its listener.
	 */
	public static void showConfirm(Activity activity, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_error, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", yesListener);
		builder.setNegativeButton("No", noListener);

		TextView messageView = (TextView) view.findViewById(R.id.FileErrorMessage);
		messageView.setText(message);

		builder.create().show();
	}
	
	/**
	 * Asks the user to pick a storage root; message is placed inside bold HTML, so any markup it
	 * contains is interpreted, and Select and Cancel call the given listeners.
	 */
	public static void showActionRequired(Activity activity, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_error, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Action Required");
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton("Select", okListener);
		builder.setNegativeButton("Cancel", cancelListener);

		TextView messageView = (TextView) view.findViewById(R.id.FileErrorMessage);
		messageView.setText(Html.fromHtml("Please choose the root directory of <b>" + message + "</b> in the following window to grant <b>" + activity.getResources().getString(R.string.app_name) + "</b> access to read and write."));

		builder.create().show();
	}

	/**
	 * Lists every WindowView on the desktop with its label and provider icon; a tapped row
	 * activates that window, Close All closes each listed window and Cancel only dismisses.
	 */
	public static void showWindowList(BaseBrowserActivity activity) {
        
        final DesktopView desktopView = activity.getDesktopView();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Windows");
        builder.setCancelable(false);
        
        final ArrayList<WindowEntry> windows = new ArrayList<WindowEntry>();
        // Walks the children from last to first, so the front window is listed first.
        for (int index = desktopView.getChildCount() - 1; index >= 0; index--) {
            
            View childView = desktopView.getChildAt(index);
            if (childView instanceof WindowView) {
                
                WindowView windowView = (WindowView)childView;
                
                // Strips the root file's full path, then pads slashes and cuts a leading space,
                // e.g. a remainder "/Docs/Work" becomes "/ Docs / Work"; at the root nothing
                // remains and the window title is used instead.
                String label = windowView.getProviderPath().toPathString().replace(windowView.getProviderPath().getFile(0).getFullPath(), "");
                label = label.replace("/", " / ");
                if (label.startsWith(" ")) {
                    label = label.substring(1);
                }
                
                if (label.equals("")) {
                    label = windowView.getTitle();
                }
                
                windows.add(new WindowEntry(windowView.getId(), label, windowView.getProvider().getIconRes()));
            }
        }
        
        WindowListAdapter adapter = new WindowListAdapter(activity, windows);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // Entries store view ids, not views, so the window is looked up again when the row
                // is tapped.
                WindowView windowView = (WindowView)desktopView.findViewById(windows.get(which).id);
                desktopView.setActiveWindow(windowView);
            }
        });
        
        builder.setPositiveButton("Close All", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            
                // Closes windows from the snapshot taken when the dialog was built, so windows
                // opened later stay open.
                for (WindowEntry entry : windows) {
                    desktopView.closeWindowById(entry.id);
                }
            }
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                
            }
        });
        
        builder.create().show();
	}

	/**
	 * Asks for a folder name, checks on a worker thread that nothing with that name exists in the
	 * last folder of path, and then queues a CREATE_DIRECTORY task.
	 */
	public static void showNewFolder(BaseBrowserActivity activity, IProvider provider, ProviderPath path) {
		
	    // Made on the calling thread, so runnables posted from the worker run back on that thread.
	    final Handler handler = new Handler();
	    
		final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle("New Folder");
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();

		// Overriding after show() keeps the dialog open when the name is empty or already taken.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final EditText name = (EditText) view.findViewById(R.id.FolderNameText);
				if (name.getText().toString().length() == 0) {
					new AlertDialog.Builder(activity).setMessage("Folder name required")
					    .setNegativeButton("Close", null).show();
				}
				else {

				    // The provider lookup may block, so it runs off the calling thread.
				    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            
                            // Starts from the last path element and then sets parent path, parent
                            // id and name, so the entry describes a child of that folder.
                            ProviderFile newFolder = new ProviderFile(path.getLast());
                            newFolder.setParent(path.getLast().getFullPath());
                            newFolder.setParentId(path.getLast().getUniqueId());
                            newFolder.setFileName(name.getText().toString());
                            
                            FindResult result = null;
                            try {
                                
                                result = provider.getFileInfo(activity, null, newFolder);
                                final FindResult finalResult = result;
                                // Any result other than NotFound counts as a clash; FileFound is
                                // reported as a file and every other result as a folder.
                                if (result != FindResult.NotFound) {
                                    
                                    handler.post(new Runnable() {
                                       
                                        @Override
                                        public void run() {
                                            
                                            new AlertDialog.Builder(activity).setMessage("A " + (finalResult == FindResult.FileFound ? "file" : "folder") + " with that name already exists").setNegativeButton("Close", null).show();
                                        }
                                    });
                                }
                                else {
                                    
                                    // Creation is only queued here; the TaskManager carries out
                                    // the directory creation.
                                    TaskManager.getInstance().addTask(new TaskInfo(TaskType.CREATE_DIRECTORY, path, null, newFolder));                                    
                                    dialog.dismiss();
                                }
                            }
                            catch (final Exception ex) {
                                
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        // Lookup failures show a short toast and the dialog stays
                                        // open for another try.
                                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });                                
                            }
                        }}).start();
				}
			}
		});
	}

    /**
     * Renames a file or folder: checks the new name on a worker thread, then on the calling thread
     * closes the action mode and dialog and hands off to renameFile, first asking for confirmation
     * when the target is a Yandex directory.
     */
    public static void showRename(final BaseBrowserActivity activity,
            final WindowView windowView, final FileListAdapter adapter, final ProviderPath path,
            final ProviderFile file) {
        
        final Handler handler = new Handler();
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        String title = file.isDirectory() ? "Rename Folder" : "Rename File";
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        EditText edit = (EditText) view.findViewById(R.id.FolderNameText);
        edit.setText(file.getFileName());
        // Selects only the base name: for "report.pdf" lastIndexOf is 6, selecting "report"; for
        // ".profile" it is 0 and for "notes" it is -1, so the whole text is selected.
        if (file.getFileName().lastIndexOf(".") > 0) {

            edit.setSelection(0, file.getFileName().lastIndexOf("."));
        }
        else {

            edit.selectAll();
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final EditText name = (EditText) view.findViewById(R.id.FolderNameText);
                if (name.getText().toString().length() == 0) {
                    new AlertDialog.Builder(activity).setMessage("Name required")
                            .setNegativeButton("Close", null).show();
                }
                else if (file.getFileName().equals(name.getText().toString())) {

                    activity.getActionMode().finish();
                    dialog.dismiss();
                }
                else {
                    
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            
                            try {

                                // Get the provider for this file entry.
                                final IProvider provider = ProviderList.getInstance().getProviderById(
                                    file.getProviderId());
    
                                // Create a file entry to check to see if a file with the destination name already exists.
                                ProviderFile renamed = new ProviderFile(file);
                                // The check entry is built from file with only its name changed,
                                // so getFileInfo looks for a sibling with the new name.
                                renamed.setFileName(name.getText().toString());
                                FindResult result = provider.getFileInfo(activity, null, renamed);
                                final FindResult finalResult = result;
                                
                                // If a file with the same name already exists, inform the user and exit.
                                if (result != FindResult.NotFound) {
                                    
                                    handler.post(new Runnable() {
                                       
                                        @Override
                                        public void run() {
                                            
                                            new AlertDialog.Builder(activity).setMessage("A " + (finalResult == FindResult.FileFound ? "file" : "folder") + " with that name already exists").setNegativeButton("Close", null).show();
                                        }
                                    });
                                }
                                else {                                    

                                    // Post a task to have the UI thread close the action mode and dismiss the dialog.
                                    handler.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            
                                            // The action mode is finished only when one is still
                                            // active.
                                            if (activity.getActionMode() != null) {
                                                activity.getActionMode().finish();
                                            }
                                            dialog.dismiss();
                                            
                                            // Yandex does not support renaming directories, so offer a move instead.
                                            if (file.isDirectory() && provider.getName().equals("Yandex")) {
                                                
                                                Dialogs.showConfirm(activity, null, 
                                                    "Yandex does not support renaming directories.  Move instead?", 
                                                    new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface confirmDialog,
                                                            int which) {
                                                                
                                                        // Confirming hands the rename to renameFile, which
                                                        // turns a Yandex directory into a copy-then-delete
                                                        // move.
                                                        Dialogs.renameFile(activity,
                                                            windowView, dialog, path, file, name.getText().toString());
                                                    }
                                                }, new DialogInterface.OnClickListener() {
                                                    
                                                    @Override
                                                    public void onClick(DialogInterface confirmDialog,
                                                            int which) {
                                                        
                                                    }
                                                });
                                            }
                                            else {
                                                
                                                Dialogs.renameFile(activity,
                                                    windowView, dialog, path, file, name.getText().toString());
                                            }
                                        }
                                    });
                                }
                            }
                            catch (final Exception ex) {
                                
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        
                                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });                                
                            }
                        }}).start();
                }
            }
        });
    }
    
    /**
     * Queues the rename on a worker thread: for a Yandex directory it builds one MOVE task holding
     * COPY entries followed by DELETE entries, and otherwise a single RENAME task.
     */
    private static void renameFile(final BaseBrowserActivity activity,
            final WindowView windowView, final AlertDialog dialog,
            final ProviderPath path, final ProviderFile file,
            final String newName) {
        
        final Handler handler = new Handler();

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    // Get the provider for this file entry.
                    IProvider provider = ProviderList.getInstance().getProviderById(
                        file.getProviderId());

                    ProviderFile renamedFile = new ProviderFile(file);
                    renamedFile.setFileName(newName);
                    
                    // Yandex directories are moved by copying their contents and deleting the originals.
                    if (provider.getName().equals("Yandex") && file.isDirectory()) {
                        
                        // Determine the current path and the new path if successfully renamed.
                        String oldFullPath = path.getLast().getFullPath() + "/" + file.getFileName();
                        String newFullPath = path.getLast().getFullPath() + "/" + newName;
                        
                        TaskInfo task = new TaskInfo(TaskType.MOVE);
                        // The task is queued before its entries exist and stays flagged as
                        // searching until the entry lists are complete below.
                        task.setSearching(true);
                        task.setSource(path);
                        task.setTarget(path);
                        TaskManager.getInstance().addTask(task);
                        
                        // Generate the list of files associated with the operation.
                        for (ProviderFile source : provider.listFiles(activity, file, true, null, null)) {

                            // Create a new provider file to use as the destination.
                            ProviderFile target = new ProviderFile(source);
                            // Only the entry whose path equals the directory itself gets a new
                            // name; every other entry keeps its name and has its parent rewritten,
                            // e.g. "/a/old/sub" becomes "/a/new/sub".
                            if (target.getFullPath().equals(oldFullPath)) {
                                
                                // Update the destination file name.
                                target.setFileName(source.getFileName().replace(file.getFileName(), newName));
                                task.addEntry(TaskType.COPY, source, target, null);
                            }
                            else {
                                
                                // Update the new parent directory based on the new directory name.
                                target.setParent(source.getParent().replace(oldFullPath, newFullPath));
                                task.addEntry(TaskType.COPY, source, target, null);
                            }
                        }
                        
                        // Add the directories to delete in reverse order to delete children before parents.
                        for (int index = task.getEntries().size(); index > 0; index--) {
                            
                            task.setCurrentIndex(index - 1);
                            if (task.getCurrentEntry().source.isDirectory()) {
                                
                                task.addEntry(TaskType.DELETE, task.getCurrentEntry().source, null, null);
                            }
                        }
                        
                        // Mark the search as complete.
                        task.setSearching(false);
                    }
                    else {
                    
                        // Add the task for the file rename operation.
                        TaskInfo task = new TaskInfo(TaskType.RENAME, path, file, renamedFile);
                        
                        // Set the window's key and id when searching is active.
                        if (windowView.getSearchMode() != SearchMode.NotSearching) {
                            
                            task.windowKey = path.getKey();
                            task.windowId = windowView.getId();
                        }
                        TaskManager.getInstance().addTask(task);                    
                    }
                }
                catch (final Exception ex) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(activity, ex.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).start();
    }
}
