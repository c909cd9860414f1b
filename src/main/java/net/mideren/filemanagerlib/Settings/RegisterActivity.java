/*
 * Shows a sign-in form for a service, either to add a new account or to reauthenticate an existing
 * one. The "Service" extra chooses the form, and an optional "ProviderId" extra selects the
 * account to reauthenticate. The login button makes a provider from the service name and connects
 * it with that account, which stays null when adding.
 */
package net.mideren.filemanagerlib.Settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderList;

public class RegisterActivity extends android.support.v7.app.AppCompatActivity
{
   private Handler handler;
   /**
    * Null when adding an account; taken from the existing provider when "ProviderId" is given.
    */
   private ProviderAccount account;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      String service;

      super.onCreate(savedInstanceState);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      service = getIntent().getStringExtra("Service");

      // -1 is the default when no id is passed, so any id of 0 or more means reauthentication.
      int providerId = getIntent().getIntExtra("ProviderId", -1);
      if (providerId > -1)
      {
         account = ProviderList.getInstance().getProviderById(providerId).getAccount();
         setTitle("Reauthenticate");
      }
      else
         setTitle("Add Account");

      handler = new Handler();
      // Only "FTP" has a case here; it shows register_ftp and wires up its login button.
      switch (service)
      {
         case "FTP":
            setContentView(R.layout.register_ftp);
            ((Button) findViewById(R.id.LoginButton)).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // The provider is built from the service name alone, and the existing account,
                  // or null when adding, is passed to connect.
                  IProvider provider = ProviderList.getInstance().createProvider(service, null);
                  provider.connect(RegisterActivity.this, account);
               }
            });
            break;
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.menu_webview, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Both the cancel action and the home arrow close the screen without connecting.
      if (item.getItemId() == R.id.action_cancel || item.getItemId() == android.R.id.home)
         finish();
      return super.onOptionsItemSelected(item);
   }
}
