package net.mideren.filemanagerlib.watcher;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;

/**
 * Watches a task's temp file. It sends a "DesktopListener" intent after events have been quiet for
 * 1 second and the modification time has changed.
 */
public class DesktopFileWatcher extends FileObserver {

    private Context context;
    private long lastModified;
    private boolean stopped;
    private String path;
    private ProviderFile sourceFile;
    private ProviderFile tempFile;
    private ProviderPath providerPath;
    private String providerPathId;

    /**
     * Needs a Looper on the constructing thread. pollTask always runs there, though onEvent fires
     * on another thread.
     */
    private Handler handler = new Handler();
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            // Every run checks, the first included, so a save within the first second is reported.
            if(!stopped) {
                File f = new File(path);
                // Events that leave the timestamp unchanged send nothing.
                if (f.lastModified() != lastModified) {
                    //  The parent screen will catch this event and decide what to do
                    Intent intent = new Intent("DesktopListener");
                    intent.putExtra("SourceFile", sourceFile);
                    intent.putExtra("TempFile", tempFile);
                    intent.putExtra("ProviderPath", providerPath);
                    intent.putExtra("ProviderPathId", providerPathId);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    // Stored after sending, so the next intent needs a newer time.
                    lastModified = f.lastModified();
                }
            }
        }
    };

    public DesktopFileWatcher(Context context, String path, ProviderFile sourceFile, ProviderFile tempFile, ProviderPath providerPath, String providerPathId) {
        super(path);

        this.path = path;
        this.context = context;
        // Holds all the information we need to do an update of the file
        this.sourceFile = sourceFile;
        this.tempFile = tempFile;
        this.providerPath = providerPath;
        this.providerPathId = providerPathId;

        // Baseline is taken before watching so the file's current state is not reported.
        lastModified = new File(path).lastModified();
        startWatching();

        // Postpone checking for 1 second
        handler.postDelayed(pollTask, 1000);
    }

    @Override
    public void onEvent(int event, String file) {
        // Restart the polling activity task (to delay notifying changes until they are ready)
        handler.removeCallbacks(pollTask);
        // Each event resets the 1 second timer, so a burst of writes gives one check after the
        // last event.
        handler.postDelayed(pollTask, 1000);
    }

    @Override
    public void stopWatching() {
        super.stopWatching();

        // A pending pollTask still runs after this but sends nothing.
        stopped = true;
    }
}
