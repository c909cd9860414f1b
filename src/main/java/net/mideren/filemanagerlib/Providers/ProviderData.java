/*
 * Account summary holding an e-mail and labeled numeric items read by index; getItem throws
 * outside 0..getItemCount()-1.
 */
package net.mideren.filemanagerlib.Providers;

import java.util.ArrayList;

public class ProviderData
{
	private String _EMail;

	private ArrayList<Item> _Items = new ArrayList<>();

	public int getItemCount()
	{
		return _Items.size();
	}

	public Item getItem(int position) { return _Items.get(position); }

	public String getEMail()
	{
		return _EMail;
	}

	public class Item
	{
		public String Label;
		public long Value;
	}
}
