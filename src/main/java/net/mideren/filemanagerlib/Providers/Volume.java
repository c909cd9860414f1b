/*
 * Plain record of one storage volume, matched against accounts by ProviderList.
 */
package net.mideren.filemanagerlib.Providers;

public class Volume
{
	public boolean Removable;
	public boolean Primary;
	public boolean Mounted;
	public String Name;
	public String Uuid;
	public String Path;
}
