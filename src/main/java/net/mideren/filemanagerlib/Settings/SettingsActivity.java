/*
 * Fills the content area with one fragment and turns on the action bar's up arrow, which closes
 * the activity. onCreate calls createFragment each time it runs, so subclasses pick their fragment
 * by overriding it.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the settings fragment, the way ProviderActivity hosts its fragment. AccountsActivity and
 * CacheActivity host theirs through createFragment.
 */
public class SettingsActivity extends android.support.v7.app.AppCompatActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // replace removes any fragment already in the content view, such as one restored after
      // recreation, so only one is shown.
      getFragmentManager().beginTransaction().replace(android.R.id.content, createFragment()).commit();

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
   }

   protected Fragment createFragment()
   {
      return new SettingsFragment();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Home is the up arrow enabled in onCreate; finish returns to the activity underneath.
      if (item.getItemId() == android.R.id.home)
         finish();
      return super.onOptionsItemSelected(item);
   }
}
