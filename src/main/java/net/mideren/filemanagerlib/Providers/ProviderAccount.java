/*
 * Serializable record of one account or external volume; ProviderList matches its Uuid,
 * RootPathName and Mounted against detected volumes.
 */
package net.mideren.filemanagerlib.Providers;

import java.io.Serializable;

public class ProviderAccount implements Serializable
{
	public int Id;

	public long Expiration;

	public String Name;

	public String Provider;

	public String RootPathName;

	public String Uuid;

	public String Data;

	public String RootPathId;

	public String RefreshToken;

	public String Token;

	public long Authenticated;

	public boolean Mounted;
}
