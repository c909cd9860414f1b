/*
 * Holds the shared list of IProvider objects and keeps it in step with removable storage volumes.
 * initialize creates a Handler bound to the calling thread and the list, loads providers through
 * the subclass when the list is empty, and records the primary volume uuid. refreshVolumes
 * compares VolumeList's current volumes with the provider accounts, marks accounts mounted or
 * unmounted through AccountDao and reloads providers after each change. Subclasses supply
 * providers through loadProviders, getDefaultProviders and createProvider.
 */
package net.mideren.filemanagerlib.Providers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.database.AccountDao;

public abstract class ProviderList
{
	/**
	 * Uuid of the primary volume captured by initialize; refreshVolumes compares against it, so
	 * initialize must run first.
	 */
	private String _PrimaryVolumeId;

	/**
	 * Set once the primary volume changes; refreshVolumes then does nothing until initialize
	 * clears it.
	 */
	private boolean _RestartPending;

	protected static ProviderList _This;

	/**
	 * Serializes refreshVolumes passes, so only one thread compares volumes and changes accounts
	 * at a time.
	 */
	private Object _MediaLock = new Object();

	protected List<IProvider> _Providers;
	protected Handler _Handler;

	public IProvider getProviderById(int providerId) {
		for (IProvider provider : _Providers) {
			if (provider.getProviderId() == providerId) {
				return provider;
			}
		}

		return null;
	}

	/**
	 * Compares each provider's root file name with rootName. A provider whose getRootFile throws
	 * or yields a null name is skipped, and the first match wins.
	 */
	public IProvider getProviderByRootName(Context context, String rootName) {
		for (IProvider provider : _Providers) {
			try {
				if (provider.getRootFile(context).getFileName().equals(rootName)) {
					return provider;
				}
			} catch (Exception ex) {

			}
		}

		return null;
	}

	public abstract void loadProviders(Context context);

	public void addAccount(ProviderAccount account) {
		_Providers.add(createProvider(account.Provider, account));
	}

	public abstract ArrayList<IProvider> getDefaultProviders();

	public abstract IProvider createProvider(String providerName, ProviderAccount account);

	/**
	 * Handler and provider list are created only once, and the list is loaded again after init
	 * empties it; the primary volume id and restart flag are reset on every call.
	 */
	public void initialize(Context context) {
		if (_Handler == null) {
			_Handler = new Handler();
		}

		if (_Providers == null) {
			_Providers = new ArrayList<>();
		}

		// Empty at the first call and after init.
		if (_Providers.isEmpty()) {
			loadProviders(context);
		}

		_PrimaryVolumeId = getPrimaryVolumeUuid();
		_RestartPending = false;
	}

	// Returns true only when the primary volume changed and a restart is needed.
	public boolean refreshVolumes(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		if (_RestartPending) {
			return false;
		}

		synchronized (_MediaLock) {
			ArrayList<Volume> newVolumes = VolumeList.getInstance().loadVolumes(context);

			// A changed primary volume ends the pass and returns true. The flag then makes later
			// calls return false until initialize runs again.
			if (!_PrimaryVolumeId.equals(getPrimaryVolumeUuid())) {
				_RestartPending = true;

				return true;
			}

			boolean isMounted = false;
			// Mount pass: a removable volume counts as known only if some provider's account has
			// the same Uuid and is marked Mounted; otherwise mountVolume is called for it.
			for (Volume volume : newVolumes) {
				if (volume.Removable) {
					boolean foundProvider = false;

					for (int i=0; i <_Providers.size(); i++) {
						IProvider provider = _Providers.get(i);

						if (provider.getAccount().Uuid != null) {
							if (provider.getAccount().Uuid.equals(volume.Uuid)) {
								if (provider.getAccount().Mounted) {
									foundProvider = true;
								}
							}
						}
					}

					if (!foundProvider) {
						mountVolume(context, volume.Uuid);

						isMounted = true;
					}
				}
			}

			boolean isUnmounted = false;
			// Unmount pass: a provider with a Uuid is kept only if a removable volume's Path
			// equals its account RootPathName and the account is mounted; otherwise its account is
			// unmounted. Providers without a Uuid are never touched.
			for (int i=0; i<_Providers.size(); i++) {
				IProvider provider = _Providers.get(i);

				if (provider.getAccount().Uuid != null) {
					boolean foundVolume = false;

					for (Volume volume : newVolumes) {
						if (volume.Removable) {
							if (provider.getAccount().RootPathName.equals(volume.Path)) {
								if (provider.getAccount().Mounted) {
									foundVolume = true;
								}
							}
						}
					}

					if (!foundVolume) {
						unmountProvider(context, new File(provider.getAccount().RootPathName));

						isUnmounted = true;
					}
				}
			}

			if (isUnmounted) {
				((WindowView) TaskManager.getInstance().getActivity().getDesktopView().getActiveWindowView()).refresh();
			}

			if (isMounted || isUnmounted) {
				// Posted to the Handler created in initialize, so both WindowNotify broadcasts,
				// UpdateShortcuts then UpdateSummary, are sent from that thread.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent;

						intent = new Intent("WindowNotify");
						intent.putExtra("Action", "UpdateShortcuts");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

						intent = new Intent("WindowNotify");
						intent.putExtra("Action", "UpdateSummary");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
			}

			return false;
		}
	}

	/**
	 * Marks the volume's account mounted in one of three ways. A provider whose root name equals
	 * the uuid is updated directly. A stored account found by uuid is updated and providers are
	 * reloaded. Otherwise a new External account is inserted for the matching VolumeList entry and
	 * providers are reloaded.
	 */
	private void mountVolume(Context context, String volumeUuid) {
		AccountDao accountDao = new AccountDao();

		IProvider provider = getProviderByRootName(context, volumeUuid);

		if (provider != null) {
			ProviderAccount account = provider.getAccount();
			account.Mounted = true;

			accountDao.updateAccount(context, account);
		} else {
			int accountId = accountDao.getAccountId(context, volumeUuid);

			if (accountId <= 0) {
				for (Volume volume : VolumeList.getInstance().getVolumes()) {
					if (volume.Uuid != null) {
						if (volume.Uuid.equals(volumeUuid)) {
							// Failures while inserting or reloading are swallowed, so the volume
							// stays unknown and the next refresh tries again.
							try {
								ProviderAccount account = new ProviderAccount();

								account.Uuid = volume.Uuid;
								account.Name = volume.Name;
								account.Provider = "External";
								account.Mounted = true;

								accountDao.insertAccount(context, account.Provider, account.Name, null, account.RootPathName, null, null, 0, null, 0, account.Uuid, account.Mounted);

								getInstance().loadProviders(context);

								break;
							} catch (Exception ex) {

							}
						}
					}
				}
			} else {
				ProviderAccount account = accountDao.getAccount(context, accountId);
				account.Mounted = true;

				accountDao.updateAccount(context, account);

				getInstance().loadProviders(context);
			}


		}
	}

	/**
	 * Finds the first provider with a Uuid whose account RootPathName equals rootPath. It clears
	 * Mounted, persists the account, reloads providers and returns that provider, or null when
	 * none matches.
	 */
	private IProvider unmountProvider(Context context, File rootPath) {
		for (IProvider provider : _Providers) {
			if (provider.getAccount() != null) {
				if (provider.getAccount().Uuid != null) {
					if (provider.getAccount().RootPathName != null) {
						if (provider.getAccount().RootPathName.equals(rootPath.getPath())) {
							provider.getAccount().Mounted = false;

							(new AccountDao()).updateAccount(context, provider.getAccount());

							getInstance().loadProviders(context);

							return provider;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Empties the list, so the next initialize loads the providers anew.
	 */
	public static void init()
	{
		if (_This != null && _This._Providers != null) {
			_This._Providers.clear();
		}
	}

	public static ProviderList getInstance()
	{
		return _This;
	}

	/**
	 * Uuid of the first volume flagged Primary; "" when there is none or its uuid is null, so this
	 * side never yields null.
	 */
	public String getPrimaryVolumeUuid() {
		for (Volume volume : VolumeList.getInstance().getVolumes()) {
			if (volume.Primary) {
				if (volume.Uuid == null) {
					return "";
				} else {
					return volume.Uuid;
				}
			}
		}

		return "";
	}

	public AndroidProvider getAndroidProvider() {
		for (IProvider provider : _Providers) {
			if (provider instanceof AndroidProvider) {
				return (AndroidProvider) provider;
			}
		}

		return null;
	}

	public List<IProvider> getProviders() {
		return _Providers;
	}
}
