/*
 * Pairs the files returned by IProvider.queryFiles with a cursor string.
 */
package net.mideren.filemanagerlib.Providers;

import java.util.ArrayList;

public class ProviderResult
{
	public ArrayList<ProviderFile> Files;

	public String Cursor;

	public ProviderResult(ArrayList<ProviderFile> files, String cursor)
	{
		Files = files;
		Cursor = cursor;
	}
}
