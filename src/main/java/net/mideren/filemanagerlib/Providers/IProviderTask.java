package net.mideren.filemanagerlib.Providers;

/**
 * Callback handed to copyFiles and queryFiles.
 */
public interface IProviderTask
{
	void onFileCompleted(ProviderFile file);

	boolean isCancelled2();
}
