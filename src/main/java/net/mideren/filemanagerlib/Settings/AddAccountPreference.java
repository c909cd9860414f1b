/*
 * Lets the user pick a provider type from a dialog and then starts the matching sign-in.
 * onPrepareDialogBuilder fills the dialog with the default providers and creates the handler on
 * the main thread. A tap cancels the dialog and passes the chosen provider to startAuthentication.
 * That method opens RegisterActivity for a credentials form, or a browser page for connected
 * providers. Errors from the browser launch come back through the handler as an error dialog, so
 * the handler has to exist before startAuthentication runs.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.preference.ListPreference;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.WebView.WebViewActivity;
import net.mideren.filemanagerlib.Window.Dialogs;

public class AddAccountPreference extends ListPreference
{
   /**
    * The owning fragment; its activity is the context for the adapter and for every activity
    * started here.
    */
   private AccountsFragment fragment;

   /**
    * Created in onPrepareDialogBuilder; the worker thread uses it to show the error dialog on the
    * main thread.
    */
   private Handler handler;

   public AddAccountPreference(AccountsFragment fragment)
   {
      super(fragment.getActivity());
      this.fragment = fragment;
   }

   public void startAuthentication(final IProvider provider)
   {
      // Providers that report not connected go to RegisterActivity, which receives the provider
      // name as "Service" and uses it to choose its form.
      if (!provider.isConnected())
      {
         Intent intent = new Intent(fragment.getActivity(), RegisterActivity.class);
         intent.putExtra("Service", provider.getName());
         fragment.getActivity().startActivity(intent);
      }
      else
      {
         // The launch runs off the main thread, and any exception is shown through handler instead
         // of propagating.
         new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  if (provider.getName().equals("Google Drive")) {
                     // Open the consent page in a custom tab, preferring Chrome when installed
                     android.support.customtabs.CustomTabsIntent intent = new android.support.customtabs.CustomTabsIntent.Builder().build();
                     if (getContext().getPackageManager().getLaunchIntentForPackage("com.android.chrome") != null)
                        intent.intent.setPackage("com.android.chrome");
                     // NO_HISTORY keeps the consent page out of the back stack once the user
                     // leaves it.
                     intent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                     intent.launchUrl(fragment.getActivity(), Uri.parse("https://accounts.google.com/o/oauth2/v2/auth?scope=https://www.googleapis.com/auth/drive&response_type=code&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&redirect_uri=com.example.app:/&access_type=offline&prompt=consent"));
                  } else {
                     // Other connected providers sign in through WebViewActivity, which gets the
                     // provider name as "ProviderName".
                     Intent intent = new Intent(getContext(), WebViewActivity.class);
                     intent.putExtra("ProviderName", provider.getName());
                     getContext().startActivity(intent);
                  }
               } catch (final Exception e) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Dialogs.showError((Activity) getContext(), e.getMessage(), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {

                           }
                        });
                     }
                  });
               }
            }
         }).start();
      }
   }

   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
   {
      super.onPrepareDialogBuilder(builder);

      handler = new Handler();
      builder.setTitle("Add Account");
      builder.setNegativeButton("Cancel", null);
      // Removes ListPreference's OK button, so choosing a row is the only way to proceed; Cancel
      // just closes the dialog.
      builder.setPositiveButton(null, null);
      builder.setCancelable(false);

      final ArrayList<IProvider> providers = ProviderList.getInstance().getDefaultProviders();

      ProviderAdapter adapter = new ProviderAdapter(fragment.getActivity(), providers);

      // setAdapter replaces the entries the superclass prepared. which indexes the same providers
      // list the adapter displays, so providers.get(which) is the row that was tapped.
      builder.setAdapter(adapter, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int which)
         {
            getDialog().cancel();
            startAuthentication(providers.get(which));
         }
      });
   }
}
