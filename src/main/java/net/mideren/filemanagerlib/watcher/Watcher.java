/*
 * A base watcher holding a path, a provider and a reference count. start and stop do nothing here,
 * so subclasses supply the actual watching.
 */
package net.mideren.filemanagerlib.watcher;

import android.content.Context;

import net.mideren.filemanagerlib.Providers.IProvider;

public class Watcher {

    protected String path;
    private IProvider provider;
    private int refCount;

    public Watcher() {
    }

    public Watcher(IProvider provider, String path) {
        this.provider = provider;
        this.path = path;
    }

    /**
     * WatcherRegistry calls this once for each startWatching on a key. It stops the watcher when
     * release brings the count back to zero.
     */
    public void acquire() {
        refCount++;
    }

    public void start(Context context) {
    }

    public void stop(Context context) {
    }

    /**
     * Decrements the reference count; always returns true
     */
    public boolean release() {
        refCount--;
        return true;
    }

    public int getRefCount() {
        return refCount;
    }

    @Override
    public String toString() {
        return path;
    }
}
