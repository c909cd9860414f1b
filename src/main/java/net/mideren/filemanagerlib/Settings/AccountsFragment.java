/*
 * Builds the settings screen that lists connected cloud accounts and offers an entry for adding
 * another. Each time the fragment resumes, refreshAccounts empties the "prefAccounts" screen and
 * reinitializes the shared provider list. It then adds one preference per matching provider, each
 * opening ProviderActivity with that provider's account. Last comes an AddAccountPreference, which
 * runs the add flow.
 */
package net.mideren.filemanagerlib.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;

public class AccountsFragment extends PreferenceFragment
{
   /**
    * Runs on every resume, so the list shows accounts that were added, renamed or deleted in
    * activities started from here.
    */
   public void refreshAccounts()
   {
      PreferenceScreen screen = (PreferenceScreen) getPreferenceScreen().findPreference("prefAccounts");
      // Clearing first keeps repeated refreshes from stacking duplicate entries.
      screen.removeAll();

      ProviderList.getInstance().initialize(getActivity());
      for (IProvider provider : ProviderList.getInstance().getProviders())
      {
         // Only providers that have an account and whose display name equals "cloud" are listed;
         // the rest are skipped.
         if (provider.getAccount() != null && provider.getDisplayName().equals("cloud"))
         {
            Preference preference = new Preference(getActivity());
            preference.setTitle(provider.getTypeName());
            preference.setIcon(provider.getIconRes());
            Intent intent = new Intent(getActivity(), ProviderActivity.class);
            intent.putExtra("Account", provider.getAccount());
            preference.setIntent(intent);
            preference.setLayoutResource(R.layout.preference);

            screen.addPreference(preference);
         }
      }

      AddAccountPreference addAccount = new AddAccountPreference(this);
      addAccount.setIcon(R.drawable.plus_icon);
      addAccount.setTitle("Add Account");
      // ListPreference throws while building its dialog if these arrays are null, so empty ones
      // are set; the real choices come from the adapter that AddAccountPreference installs.
      addAccount.setEntries(new CharSequence[]{});
      addAccount.setEntryValues(new CharSequence[]{});
      addAccount.setLayoutResource(R.layout.preference);
      screen.addPreference(addAccount);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.accounts);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      refreshAccounts();
   }
}
