/*
 * Watches a local directory with a FileChangeObserver that start creates and stop ends. start must
 * run before stop.
 */
package net.mideren.filemanagerlib.watcher;

import android.content.Context;

import net.mideren.filemanagerlib.Providers.IProvider;

public class InternalStorageWatcher extends Watcher {

    private FileChangeObserver observer;

    public InternalStorageWatcher(Context context, IProvider provider, String path) {
        super(provider, path);
    }

    @Override
    public void start(Context context) {
        // Each call replaces the field with a new observer, which starts watching in its own
        // constructor.
        observer = new FileChangeObserver(context, path);
    }

    @Override
    public void stop(Context context) {
        observer.stopWatching();
    }
}
