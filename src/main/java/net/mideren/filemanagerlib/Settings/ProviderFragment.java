/*
 * Shows and manages one stored provider account: its editable display name, its authentication
 * time and the details the provider reports. It also carries out reauthentication and deletion
 * when the host activity's menu asks for them. onCreate reads the account from the "Account"
 * argument, fills the static entries and starts loadAccountDetails. That method fetches data on a
 * background thread and replaces the "providerProgress" placeholder with an "Account Details"
 * category. Work that leaves the main thread returns through handler, which onCreate creates.
 * Deletion and reauthentication finish the host activity, and account changes are announced with
 * local "WindowNotify" broadcasts.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.net.URLEncoder;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderData;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.WebView.WebViewActivity;
import net.mideren.filemanagerlib.Window.Dialogs;
import net.mideren.filemanagerlib.database.AccountDao;
import net.mideren.filemanagerlib.database.ShortcutStore;

public class ProviderFragment extends PreferenceFragment
{
   /**
    * Bound to the main thread in onCreate; every UI update coming from a worker thread is posted
    * through it.
    */
   private Handler handler;
   /**
    * Deserialized from the arguments. A rename updates its Name field along with the stored row
    * and the provider list's cached account.
    */
   private ProviderAccount account;

   /**
    * Kept so that the please-wait dialog's button can interrupt a deletion in progress.
    */
   private Thread deleteThread;

   /**
    * Called from worker threads and once from the main thread. Any exception becomes a toast
    * message, and the activity, when there is one, is finished on the main thread.
    */
   private void removeAccount(Activity activity)
   {
      String errorMessage = null;

      try
      {
         ShortcutStore store = new ShortcutStore();
         // Shortcuts are removed first, while the account row they refer to still exists.
         store.removeShortcutsByProvider(getActivity(), account.Id);

         AccountDao dao = new AccountDao();
         dao.deleteAccount(getActivity(), account.Id);
         // Reloading rebuilds the provider list without the deleted account.
         ProviderList.getInstance().loadProviders(getActivity());

         Intent intent;
         // Sends two broadcasts, one per action: listeners refresh their shortcuts first and then
         // the summary.
         intent = new Intent("WindowNotify");
         intent.putExtra("Action", "UpdateShortcuts");
         LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
         intent = new Intent("WindowNotify");
         intent.putExtra("Action", "UpdateSummary");
         LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
      }
      catch (Exception e)
      {
         errorMessage = e.getMessage();
      }

      // A final copy is needed so the anonymous Runnable below can read it.
      final String message = errorMessage;
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (message != null)
            {
               if (activity != null)
                  Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            // The activity is finished whether or not removal failed; a failure only adds the
            // toast.
            if (activity != null)
               activity.finish();
         }
      });
   }

   private void deleteAccount()
   {
      final IProvider provider = ProviderList.getInstance().getProviderById(account.Id);

      // Writable providers are loaded first, and a failed load leads to a "Delete Anyways?"
      // prompt; any other provider is removed directly.
      if (provider.canWrite())
      {
         // The dialog's button interrupts deleteThread, which is assigned just below.
         final Dialog pleaseWait = Dialogs.showPleaseWait(getActivity(), "Please wait...", new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               deleteThread.interrupt();
            }
         });

         deleteThread = new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  // If the load throws, removal is skipped and the confirm dialog is shown
                  // instead.
                  provider.load(getActivity());
                  removeAccount(getActivity());
                  pleaseWait.dismiss();
               }
               catch (final Exception e)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        pleaseWait.dismiss();
                        // The prompt shows the exception message; Yes removes the account even
                        // though the load failed, and No leaves the activity without removing it.
                        Dialogs.showConfirm(getActivity(), "Delete Anyways?", e.getMessage(), new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              removeAccount(getActivity());
                              getActivity().finish();
                           }
                        }, new DialogInterface.OnClickListener()
                        {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                              getActivity().finish();
                           }
                        });
                     }
                  });
               }
            }
         });

         deleteThread.start();
      }
      else
      {
         new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  // removeAccount catches exceptions inside its own try block, so this catch sees
                  // only exceptions raised outside it.
                  removeAccount(getActivity());
               }
               catch (final Exception ex)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        if (getActivity() != null)
                           Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                     }
                  });
               }
               // The activity is finished here as well as in the Runnable that removeAccount
               // posts.
               if (getActivity() != null)
                  getActivity().finish();
            }
         }).start();
      }
   }

   /**
    * Whether it gets data, gets null or throws, this method removes the "providerProgress"
    * placeholder on the main thread.
    */
   public void loadAccountDetails()
   {
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               // getData runs on the worker thread; only the UI changes are posted to handler.
               final ProviderData data = ProviderList.getInstance().getProviderById(account.Id).getData(getActivity());
               if (data != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        try
                        {
                           // Removing the placeholder first marks the load as finished, even if
                           // building the entries below fails.
                           getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("providerProgress"));

                           PreferenceCategory category = new PreferenceCategory(getActivity());
                           category.setOrder(100);
                           category.setTitle("Account Details");
                           getPreferenceScreen().addPreference(category);

                           if (data.getEMail() != null)
                           {
                              Preference preference = new Preference(getActivity());
                              preference.setTitle("User");
                              preference.setSummary(data.getEMail());
                              // The user entry takes order 100 and item i takes 101 + i. With two
                              // items they get 101 and 102, so the entries appear in list order
                              // after the user.
                              preference.setOrder(100);
                              preference.setSelectable(false);
                              category.addPreference(preference);
                           }

                           for (int i = 0; i < data.getItemCount(); ++i)
                           {
                              Preference preference = new Preference(getActivity());
                              preference.setTitle(data.getItem(i).Label);
                              // Each item's value is shown as a formatted byte size.
                              preference.setSummary(SizeFormatter.formatSizeWithBytes(data.getItem(i).Value));
                              preference.setOrder(101 + i);
                              preference.setSelectable(false);
                              category.addPreference(preference);
                           }
                        }
                        catch (Exception ex)
                        {
                        }
                     }
                  });
               }
               else
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("providerProgress"));
                     }
                  });
               }
            }
            catch (final Exception ex)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("providerProgress"));
                     if (getActivity() != null)
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                  }
               });
            }
         }
      }).start();
   }

   public void reauthenticate()
   {
      // Providers that report not connected go back through RegisterActivity with the existing
      // "ProviderId", so it reauthenticates this account instead of adding a new one.
      if (!ProviderList.getInstance().getProviderById(account.Id).isConnected())
      {
         Intent intent = new Intent(getActivity(), RegisterActivity.class);
         intent.putExtra("ProviderId", account.Id);
         intent.putExtra("Service", ProviderList.getInstance().getProviderById(account.Id).getName());
         startActivity(intent);
         getActivity().finish();
      }
      else
      {
         if (ProviderList.getInstance().getProviderById(account.Id).getName().equals("Google Drive")) {
            try {
               // The state parameter carries the account so the redirect can be matched to it
               String token = net.mideren.filemanagerlib.util.Base64Encoder.encode((account.Id + ":" + account.Provider + ":" + account.Name).getBytes());
               // The encoded input is "id:provider:name", for example "5:Google Drive:Work" for
               // account 5. The encoder's output is URL-encoded so it can stand as a query value.
               String url = "https://accounts.google.com/o/oauth2/v2/auth?scope=https://www.googleapis.com/auth/drive&state=" + URLEncoder.encode(token, "UTF-8") + "&response_type=code&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&redirect_uri=com.example.app:/&access_type=offline&prompt=consent";
               android.support.customtabs.CustomTabsIntent intent = new android.support.customtabs.CustomTabsIntent.Builder().build();
               if (getActivity().getPackageManager().getLaunchIntentForPackage("com.android.chrome") != null)
                  intent.intent.setPackage("com.android.chrome");
               // NO_HISTORY keeps the page out of the back stack; setFlags also replaces any flags
               // the builder had set.
               intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
               intent.launchUrl(getActivity(), Uri.parse(url));
            } catch (Exception ex) {
               Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
         }
         else {
            // Other providers reauthenticate in WebViewActivity, which receives both the account
            // id and the account's Provider value.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("ProviderId", account.Id);
            intent.putExtra("ProviderName", account.Provider);
            startActivity(intent);
         }
         // Both connected branches finish this activity once the sign-in page is launched; a
         // failed launch still finishes after its toast.
         getActivity().finish();
      }
   }

   public void confirmDelete()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // For an account named "Work", the prompt reads "Delete Work?".
      builder.setMessage("Delete " + account.Name + "?");
      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            deleteAccount();
         }
      });
      builder.setNegativeButton("No", null);
      builder.show();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.provider);
      // Created here so it is bound to the main thread before loadAccountDetails posts to it.
      handler = new Handler();

      PreferenceScreen preferenceScreen = getPreferenceScreen();

      // Requires the "Account" argument that ProviderActivity passes on from its extras.
      account = (ProviderAccount) getArguments().getSerializable("Account");

      Preference namePreference = preferenceScreen.findPreference("ProviderName");
      namePreference.setSummary(account.Name);
      namePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
         @Override
         public boolean onPreferenceClick(Preference preference)
         {
            final Preference namePreference = preference;
            EditTextDialog dialog = new EditTextDialog();
            dialog.setCallback(new EditTextDialog.Validator()
            {
               @Override
               public String validate(String value)
               {
                  AccountDao dao = new AccountDao();
                  // The validator does the rename itself. A name that is taken returns an error
                  // and keeps the dialog open. Otherwise the stored row, this account, the summary
                  // and the cached provider account are all updated, and null then lets the dialog
                  // close.
                  if (dao.isNameTaken(getActivity(), account.Id, value))
                     return "Name already in use.";
                  else
                  {
                     dao.renameAccount(getActivity(), account.Id, value);
                     account.Name = value;
                     namePreference.setSummary(value);

                     // Keeps the account object held by the shared provider list in step with the
                     // stored name.
                     ProviderList.getInstance().getProviderById(account.Id).getAccount().Name = value;

                     Intent intent = new Intent("WindowNotify");
                     intent.putExtra("Action", "UpdateSummary");
                     // "UpdateSummary" tells listeners that a displayed account name may have
                     // changed.
                     LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                  }
                  return null;
               }
            });
            dialog.showEditDialog(getActivity(), "Display Name", account.Name);
            return true;
         }
      });

      Preference preference = preferenceScreen.findPreference("ProviderAuthenticated");

      // Date and time use the device's locale formats and are joined with two spaces.
      String regDate = DateFormat.getDateFormat(getActivity()).format(account.Authenticated);
      String regTime = DateFormat.getTimeFormat(getActivity()).format(account.Authenticated);
      preference.setSummary(regDate + "  " + regTime);

      loadAccountDetails();
   }
}
