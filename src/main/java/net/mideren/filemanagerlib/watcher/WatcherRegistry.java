/*
 * Keeps two process-wide tables of watchers. Directory watchers are keyed by provider path and
 * shared through reference counts. Task watchers are keyed by source file id, one per file.
 * startWatching creates or reuses a directory watcher, releaseWatch drops one reference and stops
 * the watcher at zero, startTaskWatch replaces any earlier watcher for the same file, and stopAll
 * stops every task watcher.
 */
package net.mideren.filemanagerlib.watcher;

import android.content.Context;

import java.util.Hashtable;
import java.util.Iterator;

import net.mideren.filemanagerlib.Providers.Android.AndroidProvider;
import net.mideren.filemanagerlib.Providers.Home.HomeProvider;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;

public class WatcherRegistry {
    /**
     * Both tables are static but are created only inside getInstance, so every use goes through
     * getInstance first.
     */
    private static Hashtable<String, Watcher> internalWatchers;
    private static Hashtable<String, Watcher> taskWatchers;
    private static WatcherRegistry instance;

    public static WatcherRegistry getInstance() {
        if(instance == null) {
            instance = new WatcherRegistry();
            internalWatchers = new Hashtable<>();
            taskWatchers = new Hashtable<>();
        }

        return instance;
    }

    /**
     * internalWatchers is left untouched here; only releaseWatch stops those watchers.
     */
    public void stopAll(Context context) {
        // Stop any and all task watchers
        Iterator<Watcher> it = taskWatchers.values().iterator();
        while(it.hasNext()) {
            it.next().stop(context);
        }
        taskWatchers.clear();
    }

    public void startWatching(Context context, IProvider provider, ProviderPath providerPath) {
        // Only Android providers other than the home provider are watched here
        if(!(provider instanceof HomeProvider) && provider instanceof AndroidProvider
                && ProviderList.getInstance().getProviderById(providerPath.getLast().getProviderId()) != null) {
            String androidProviderName = ProviderList.getInstance().getProviderById(providerPath.getLast().getProviderId()).getName();

            // A repeat call for a key already present only adds a reference. Two calls for one
            // path share one watcher with count 2.
            if(!internalWatchers.containsKey(providerPath.getKey())) {
                // Create the appropriate watcher class
                Watcher watcher;
                // Only a provider named "Internal Storage" gets a real observer on the path
                // string. Any other name gets a base Watcher whose start and stop do nothing,
                // stored under the path key.
                switch (androidProviderName) {
                    case "Internal Storage":
                        watcher = new InternalStorageWatcher(context, provider, providerPath.toPathString());
                        break;
                    default:
                        watcher = new Watcher(provider, providerPath.getKey());
                        break;
                }

                // Increment the reference count and start the watcher
                watcher.acquire();
                watcher.start(context);

                internalWatchers.put(providerPath.getKey(), watcher);
            } else {
                internalWatchers.get(providerPath.getKey()).acquire();
            }
        } 
    }

    public void startTaskWatch(Context context, ProviderFile sourceFile, ProviderFile tempFile, ProviderPath providerPath) {

        // Ensure that a watcher is not double registered
        String uniqueId = sourceFile.getUniqueId();
        // A second task watch on the same source file stops and discards the first one, so each
        // unique id holds at most one task watcher.
        if(taskWatchers.containsKey(uniqueId)) {
            taskWatchers.get(uniqueId).stop(context);
            taskWatchers.remove(uniqueId);
        }

        // Create a watcher for the task's temp file
        ProviderPath tempProviderPath = new ProviderPath();
        tempProviderPath.append(tempFile);

        // Create the appropriate watcher class
        Watcher watcher = new PathWatcher(context, tempProviderPath.toPathString(), sourceFile, tempFile, providerPath);
        watcher.start(context);

        taskWatchers.put(uniqueId, watcher);
    }

    public void releaseWatch(Context context, ProviderPath providerPath) {
        // A null path or a key that was never registered is ignored. With count 2, the first
        // release leaves the watcher running at 1; the second reaches 0, stops it and removes its
        // entry.
        if((providerPath != null) && (internalWatchers.containsKey(providerPath.getKey()))) {
            Watcher watcher = internalWatchers.get(providerPath.getKey());
            if(watcher.release()) {
                if(watcher.getRefCount() == 0) {
                    watcher.stop(context);
                    internalWatchers.remove(providerPath.getKey());
                }
            }
        }
    }
}
