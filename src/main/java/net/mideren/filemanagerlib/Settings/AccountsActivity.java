/*
 * Supplies an AccountsFragment as the fragment that the inherited onCreate shows.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Fragment;

/**
 * Hosts a AccountsFragment.
 */
public class AccountsActivity extends SettingsActivity
{
   @Override
   protected Fragment createFragment()
   {
      return new AccountsFragment();
   }
}
