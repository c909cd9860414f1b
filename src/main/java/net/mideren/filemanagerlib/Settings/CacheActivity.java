/*
 * Supplies a CacheFragment in place of SettingsFragment for the inherited onCreate.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Fragment;

/**
 * Hosts a CacheFragment.
 */
public class CacheActivity extends SettingsActivity
{
   @Override
   protected Fragment createFragment()
   {
      return new CacheFragment();
   }
}
