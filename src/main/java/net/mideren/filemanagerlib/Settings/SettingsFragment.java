/*
 * Builds the settings screen from the settings XML, then removes entries that do not apply.
 * PRO-only items go when the app name resource differs from the paid title, the Cache entry goes
 * when the app is neither PRO nor on Lollipop, and the reset-application entry goes below
 * Lollipop. Clicks are routed in onPreferenceTreeClick, by title for Accounts and Cache and by key
 * for the rest, to open activities or document pages or to run resets. The removals must run after
 * addPreferencesFromResource, since every lookup goes through the inflated screen.
 */
package net.mideren.filemanagerlib.Settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.WebView.DocumentViewActivity;
import net.mideren.filemanagerlib.database.ExternalDao;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // The edition is decided only by comparing the app name string resource with a fixed
        // title, so changing that string changes which entries appear.
        final boolean isPRO = getResources().getString(R.string.app_name).equals("File Manager Plus");
        // Cache is offered for PRO on any API level and for the free edition only from API 21; for
        // example, the free edition on API 19 gets false here.
        final boolean useCache = isPRO || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        //If this is the FREE version then remove the PRO only settings.
        if (!isPRO) {
            ((PreferenceCategory)findPreference("General")).removePreference(findPreference("Accounts"));
            ((PreferenceCategory)findPreference("Verification")).removePreference(findPreference("prefVerifyTempFile"));
            ((PreferenceCategory)findPreference("Defaults")).removePreference(findPreference("prefResetCloud"));
        }

        if (!useCache) {
            ((PreferenceCategory) findPreference("General")).removePreference(findPreference("Cache"));
        }

        //Below Lollipop, remove the application reset button
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((PreferenceCategory) findPreference("Defaults")).removePreference(findPreference("prefResetApplication"));
        }

        //If we are not using cache and this is the FREE version, then the whole General category
        //is empty. Remove it.
        if (!isPRO && !useCache) {
            // This runs after the Accounts and Cache removals because those look up General
            // through the screen, and once General is removed they would not find it.
            getPreferenceScreen().removePreference(findPreference("General"));
        }

        try {
            //Keep a failed version lookup from crashing the settings screen.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The version entry's summary shows versionName from the package manager; on any
            // exception it keeps whatever the XML set.
            findPreference("prefVersion").setSummary(info.versionName);
        } catch (Exception ignored) {}

        //These listeners accept every change
        findPreference("prefToolbarShowButtonText").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning true lets the preference store the new value; returning false would
                // reject it.
                return true;
            }
        });

        findPreference("prefToolbarShowAppTitle").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
    }

    //Matches clicks in settings.xml to the correct <Preference> tag.
    @Override
    public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
    {
        // Accounts and Cache are matched by title text, so their titles in the XML must equal
        // these strings exactly; the remaining entries are matched by key.
        if (preference.getTitle() != null) {
            if (preference.getTitle().equals("Accounts")) {
                Intent intent = new Intent(getActivity(), AccountsActivity.class);
                getActivity().startActivity(intent);
            } else if (preference.getTitle().equals("Cache")) {
                Intent intent = new Intent(getActivity(), CacheActivity.class);
                getActivity().startActivity(intent);
            } else if (preference.getKey().equals("prefEndUserLicenseAgreement")) {
                Intent intent = new Intent(getActivity(), DocumentViewActivity.class);

                intent.putExtra("Title", "End-User License Agreement");
                intent.putExtra("URL", "file:///android_asset/end_user_license_agreement.html");
                getActivity().startActivity(intent);
            } else if (preference.getKey().equals("prefPrivacyPolicy")) {
                Intent intent = new Intent(getActivity(), DocumentViewActivity.class);

                intent.putExtra("Title", "Privacy Policy");
                intent.putExtra("URL", "file:///android_asset/privacy_policy.html");
                getActivity().startActivity(intent);
            } else if (preference.getKey().equals("prefResetApplication")) {
                try {
                    // The confirmation dialog is shown only if clearExternal returns normally; an
                    // exception skips it and shows the exception message as a long toast instead.
                    new ExternalDao().clearExternal(getActivity());

                    new AlertDialog.Builder(getActivity())
                            .setMessage("Settings have been reset")
                            .setNegativeButton("Close", null)
                            .show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (preference.getKey().equals("prefResetCloud")) {
                // Resetting cloud settings only turns off opening cloud files locally.
                AppPreferences.setOpenCloudFilesLocally(getActivity(), false);

                new AlertDialog.Builder(getActivity())
                        .setMessage("Settings have been reset")
                        .setNegativeButton("Close", null)
                        .show();
            }
        }

        // Every click, handled above or not, is still passed to the base implementation, and its
        // result is returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
