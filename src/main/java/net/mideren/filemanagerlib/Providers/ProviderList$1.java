package net.mideren.filemanagerlib.Providers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends UpdateShortcuts, then UpdateSummary, as local "WindowNotify" broadcasts to the stored
 * context.
 */
class ProviderList$1
	implements Runnable
{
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

	ProviderList providerList;
	Context context;

	ProviderList$1(ProviderList providerList, Context context)
	{
		this.providerList = providerList;
		this.context = context;
	}
}
