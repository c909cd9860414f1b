/*
 * Hosts ProviderFragment for one account, passed in as the serializable "Account" extra. The same
 * extras bundle goes to the fragment, which reads the account again. The menu's reauthenticate and
 * delete actions are forwarded to the fragment.
 */
package net.mideren.filemanagerlib.Settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.ProviderAccount;

public class ProviderActivity extends android.support.v7.app.AppCompatActivity
{
   private ProviderAccount account;
   private Handler handler;
   private ProviderFragment fragment;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      handler = new Handler();

      // The extras must contain "Account"; both the title here and the fragment depend on it.
      Bundle args = getIntent().getExtras();

      account = (ProviderAccount) args.getSerializable("Account");
      // Uses the account's Provider value as the title.
      setTitle(account.Provider);

      fragment = new ProviderFragment();
      fragment.setArguments(args);
      // Replacing android.R.id.content shows the fragment without a layout of this activity's own.
      getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // A user preference chooses between the menu that shows button text and the compact menu.
      if (AppPreferences.isShowButtonText(this))
         getMenuInflater().inflate(R.menu.menu_provider, menu);
      else
         getMenuInflater().inflate(R.menu.menu_provider_compact, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Both forwarded actions can end by finishing this activity from inside the fragment.
      if (item.getItemId() == R.id.action_reauthenticate)
      {
         fragment.reauthenticate();
      }
      else if (item.getItemId() == R.id.action_delete)
         fragment.confirmDelete();
      else if (item.getItemId() == android.R.id.home)
         finish();

      return super.onOptionsItemSelected(item);
   }
}
