package net.mideren.filemanagerlib.Providers;

/**
 * Callback handed to searchFiles and queryFiles.
 */
public interface IProviderTask
{
	void onFileCompleted(ProviderFile file);

	boolean isTaskCancelled();
}
