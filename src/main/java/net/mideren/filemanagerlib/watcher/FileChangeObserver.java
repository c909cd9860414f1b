/*
 * Turns filesystem events under one path into local broadcasts that describe the affected file.
 * onEvent builds a ProviderFile for the event's file and maps the event kind to a TaskType.
 * dispatchChange builds the broadcast action from the provider id and the parent directory. It
 * sends COPY and DELETE at once, and passes UPDATE to a Debouncer whose listener sends the
 * broadcast.
 */
package net.mideren.filemanagerlib.watcher;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Task.Debouncer;
import net.mideren.filemanagerlib.Task.TaskType;

public class FileChangeObserver extends FileObserver {

    private Context context;
    private String path;
    /**
     * Receives UPDATE changes keyed by directory. Its listener sends the same intent shape as
     * dispatchChange, always with UPDATE.
     */
    private Debouncer worker;

    public FileChangeObserver(Context context, String path) {
        super(path);
        this.path = path;
        this.context = context;

        // Creates a worker which notifies the UI of rapidly changing items
        worker = new Debouncer(250);
        worker.setListener(new Debouncer.Listener() {
            @Override
            public void onValueReady(String key, Object value) {
                Intent intent = new Intent();
                intent.putExtra("File",(ProviderFile) value);
                intent.putExtra("Action", TaskType.UPDATE);
                intent.setAction(key);

                LocalBroadcastManager.getInstance(FileChangeObserver.this.context).sendBroadcast(intent);
            }
        });

        // Watching starts last, after the worker and its listener exist, so no event can reach an
        // unset worker.
        startWatching();
    }

    public void dispatchChange(TaskType action, ProviderFile file) {
        //  The parent screen will catch this event and decide what to do
        String key = file.getProviderId() + ":" + file.getFullPath().substring(0, file.getFullPath().lastIndexOf("/"));

        // The action string is the provider id joined to the directory part of the full path. For
        // example, provider 0 and "/sdcard/Docs/a.txt" give "0:/sdcard/Docs", so a receiver
        // listening on a directory hears about its children.
        if(action != TaskType.UPDATE) {
            Intent intent = new Intent();
            intent.putExtra("File", file);
            intent.putExtra("Action", action);
            intent.setAction(key);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            worker.onValueReady(key, file);
         }
    }

    @Override
    public void onEvent(int event, String file) {
        // A null name, as for events on the watched path itself, becomes "". The File below is
        // then the watched path with a trailing separator.
        if(file == null)
            file = "";

        File f = new File(path + File.separator + file);

        ProviderFile providerFile = new ProviderFile();
        providerFile.setProviderId(0);
        providerFile.setParent(f.getParent());
        providerFile.setFileName(f.getName());
        providerFile.setDate(f.lastModified());
        providerFile.setFileSize(f.length());
        providerFile.setDirectory(f.isDirectory());
        providerFile.setHidden(f.isHidden());

        // Only the first matching bit, in this order, is dispatched. MODIFY, ATTRIB and
        // CLOSE_WRITE become UPDATE. CREATE and MOVED_TO become COPY. DELETE, DELETE_SELF and
        // MOVED_FROM become DELETE. ACCESS, OPEN and CLOSE_NOWRITE send nothing.
        if ((event & FileObserver.MODIFY) != 0) {
	        dispatchChange(TaskType.UPDATE, providerFile);
        } else if ((event & FileObserver.ACCESS) != 0) {
            // No action
        } else if ((event & FileObserver.OPEN) != 0) {
            // No action
        } else if ((event & FileObserver.CLOSE_NOWRITE) != 0) {
            // No action
        } else if ((event & FileObserver.CREATE) != 0) {
            dispatchChange(TaskType.COPY, providerFile);
        } else if ((event & FileObserver.ATTRIB) != 0) {
            dispatchChange(TaskType.UPDATE, providerFile);
        } else if ((event & FileObserver.CLOSE_WRITE) != 0) {
	        dispatchChange(TaskType.UPDATE, providerFile);
        } else if ((event & FileObserver.DELETE) != 0) {
            dispatchChange(TaskType.DELETE, providerFile);
        } else if ((event & FileObserver.DELETE_SELF) != 0) {
	        dispatchChange(TaskType.DELETE, providerFile);
        } else if ((event & FileObserver.MOVED_FROM) != 0) {
            dispatchChange(TaskType.DELETE, providerFile);
        } else if ((event & FileObserver.MOVED_TO) != 0) {
            dispatchChange(TaskType.COPY, providerFile);
        }
    }
}
