/*
 * Shows how much the Android provider's cache holds and lets the user clear it. updateSummary
 * reads the file count and size into cacheInfo and writes them into the "prefCacheClear" summary.
 * The click handler reads that field to choose between an "already empty" notice and a confirm
 * dialog. Confirming clears the cache and refreshes the summary.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.SizeFormatter;
import net.mideren.filemanagerlib.Window.Dialogs;

public class CacheFragment extends PreferenceFragment
{
   /**
    * The last cache state read; updateSummary refreshes it and the click listener reads it, so it
    * must be set before the first click.
    */
   private AndroidProvider.CacheInfo cacheInfo;

   private void updateSummary()
   {
      cacheInfo = ProviderList.getInstance().getAndroidProvider().getCacheInfo(getActivity());
      // For example, 3 files give a summary starting "Files: 3     Size: " followed by the
      // formatted byte count.
      getPreferenceScreen().findPreference("prefCacheClear").setSummary("Files: " + cacheInfo.FileCount + "     Size: " + SizeFormatter.formatSizeWithBytes(cacheInfo.FileSize));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.cache);

      final AndroidProvider provider = ProviderList.getInstance().getAndroidProvider();
      // Called here so that cacheInfo is non-null before any click.
      updateSummary();

      findPreference("prefCacheClear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
         @Override
         public boolean onPreferenceClick(Preference preference) {
            // Uses the count from the last summary update, not a fresh read.
            if (cacheInfo.FileCount == 0) {
               new AlertDialog.Builder(getActivity())
                       .setMessage("Cache is already empty")
                       .setNegativeButton("Close", null)
                       .show();
            }
            else {
               Dialogs.showConfirm(getActivity(), null, "Delete files from cache?", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     provider.clearCache(getActivity());
                     // Refreshes both the summary and cacheInfo, so a second click sees the
                     // emptied cache.
                     updateSummary();
                     dialog.cancel();
                  }
               }, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.cancel();
                  }
               });
            }
            // Returning false tells the preference framework that the click was not consumed.
            return false;
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();
   }
}
