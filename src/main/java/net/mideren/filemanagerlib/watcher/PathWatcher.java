/*
 * Watches one task's temp file through a DesktopFileWatcher. It carries the source file, temp file
 * and provider path so that the watcher's broadcast can describe which file to update.
 */
package net.mideren.filemanagerlib.watcher;

import android.content.Context;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;

public class PathWatcher extends Watcher {

    private DesktopFileWatcher watcher;
    private ProviderFile sourceFile;
    private ProviderFile tempFile;
    private ProviderPath providerPath;
    private String providerPathId;

    public PathWatcher(Context context, String path, ProviderFile sourceFile, ProviderFile tempFile, ProviderPath providerPath) {
        // Always registered under provider 0 from ProviderList.
        super(ProviderList.getInstance().getProviderById(0), path);

        this.sourceFile = sourceFile;
        this.tempFile = tempFile;
        this.providerPath = providerPath;
        providerPathId = providerPath.getKey();
    }

    @Override
    public void start(Context context) {
        // DesktopFileWatcher starts watching and schedules its first check one second later, both
        // from its own constructor.
        watcher = new DesktopFileWatcher(context, path, sourceFile, tempFile, providerPath, providerPathId);
    }

    @Override
    public void stop(Context context) {
        watcher.stopWatching();
    }
}
