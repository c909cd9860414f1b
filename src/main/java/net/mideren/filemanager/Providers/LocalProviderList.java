/*
 * Builds the storage providers for the local build and keeps them in the inherited _Providers list
 * of one shared instance. loadProviders rebuilds that list from scratch. It adds a Home provider
 * first, then matches each detected volume to a stored account by Uuid and inserts or updates it
 * through AccountDao. Finally it passes every stored account to addAccount. Volumes without a Uuid
 * are never stored and get a provider added directly instead.
 */
package net.mideren.filemanager.Providers;

import android.content.Context;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.External.ExternalProvider;
import net.mideren.filemanagerlib.Providers.Home.HomeProvider;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.Volume;
import net.mideren.filemanagerlib.Providers.VolumeList;
import net.mideren.filemanagerlib.database.AccountDao;

public class LocalProviderList extends ProviderList {
    /**
     * Lazily creates the single instance in the inherited _This field, so every caller,
     * loadProviders included, works on the same list.
     */
    public static ProviderList getInstance() {
        if (_This == null) {
            _This = new LocalProviderList();
        }

        return _This;
    }

    @Override
    public ArrayList<IProvider> getDefaultProviders() {
        ArrayList<IProvider> providerList = new ArrayList<IProvider>();
        return providerList;
    }

    @Override
    public IProvider createProvider(String providerType, ProviderAccount providerAccount) {
        IProvider newProvider = null;
        // Only "External" and "Android" select a specific class. Any other string, "Home"
        // included, falls to the default HomeProvider, which ignores the account. A null type
        // throws NullPointerException, as any switch on a String does.
        switch (providerType) {
            default:
                newProvider = new HomeProvider();
                break;

            case "External":
                newProvider = new ExternalProvider(providerAccount);
                break;

            case "Android":
                newProvider = new AndroidProvider(providerAccount);
                break;
        }

        return newProvider;
    }

    @Override
    public void loadProviders(Context context) {
        // Cleared first so that repeated loads do not pile up duplicate providers.
        _Providers.clear();

        IProvider l = createProvider("Home", null);
        _Providers.add(l);

        AccountDao dao = new AccountDao();
        dao.unmountExternalAccounts(context);

        ArrayList<Volume> volumes = VolumeList.getInstance().loadVolumes(context);
        for (Volume v : volumes) {
            // An id above -1 means an account with this Uuid already exists, so its name, path,
            // mount state and type are refreshed from the volume. The primary volume becomes
            // "Android" and any other becomes "External".
            int id = dao.getAccountId(context, v.Uuid);
            if (id > -1) {
                ProviderAccount account = dao.getAccount(context, id);
                account.Mounted = v.Mounted;
                account.Name = v.Name;
                account.Provider = v.Primary ? "Android" : "External";
                account.RootPathName = v.Path;
                dao.updateAccount(context, account);

                // Only volumes without a Uuid get a provider here; those with a Uuid are left to
                // the addAccount loop at the end.
                if (v.Uuid == null) {
                    IProvider provider = createProvider(account.Provider, account);
                    _Providers.add(provider);
                }
            } else {
                ProviderAccount account = new ProviderAccount();
                account.Uuid = v.Uuid;
                account.Name = v.Name;
                account.RootPathName = v.Path;
                account.Provider = v.Primary ? "Android" : "External";
                account.Mounted = v.Mounted;

                // A new account row is inserted only when the volume has a Uuid; the cast narrows
                // the returned long row id to int.
                if (v.Uuid != null) {
                    id = (int) dao.insertAccount(context, account.Provider, account.Name, null, account.RootPathName, null, null, 0L, null, 0L, account.Uuid, account.Mounted);
                    account.Id = id;
                } else {
                    IProvider provider = createProvider(account.Provider, account);
                    _Providers.add(provider);
                }
            }
        }

        AccountDao accountDao = new AccountDao();
        // Rereads all stored accounts, including those just inserted or updated, and passes each
        // one to addAccount on the singleton.
        ArrayList<ProviderAccount> accounts = accountDao.getAccounts(context);

        for (ProviderAccount a : accounts) {
            LocalProviderList.getInstance().addAccount(a);
        }
    }
}
