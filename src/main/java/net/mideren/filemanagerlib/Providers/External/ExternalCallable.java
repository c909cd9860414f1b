/*
 * Copies one input stream to one output stream in chunks on a worker thread and reports progress
 * as it goes. Each chunk updates the running byte total on the task's current entry, posts a task
 * update and broadcasts a ProviderFile snapshot of the target to local listeners. Another thread
 * polls isComplete and getError instead of reading the result. The stream and task fields must be
 * set through the constructor before call runs.
 */
package net.mideren.filemanagerlib.Providers.External;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskType;

public class ExternalCallable implements Callable {
    /**
     * Volatile because these two flags are written by the copy thread and polled by the thread
     * that submitted the copy.
     */
    private volatile boolean _Complete;
    private volatile Exception _Error;
    private TaskInfo _TaskData;
    private BufferedInputStream _InputStream;
    private BufferedOutputStream _OutputStream;
    /**
     * Sets the chunk size in bytes. A negative size makes the array allocation throw, which the
     * catch stores as the error.
     */
    private int _CacheSize;


    public ExternalCallable(TaskInfo taskData, BufferedInputStream inputStream, BufferedOutputStream outputStream, int cacheSize) {

        _TaskData = taskData;
        _InputStream = inputStream;
        _OutputStream = outputStream;
        _CacheSize = cacheSize;
    }



    public boolean isComplete() {
        return _Complete;
    }
    public Exception getError() {
        return _Error;
    }


    /**
     * Always returns 0 and always sets _Complete, even after a failure. The streams are closed
     * either way.
     */
    public Integer copyStream() {
        try {
            int bytesRead;
            long read = 0;
            boolean proceed = true;
            byte[] data = new byte[_CacheSize];

            while (proceed) {
                // read returns -1 at end of stream, which ends the loop through the else branch.
                bytesRead = _InputStream.read(data);
                if (bytesRead > 0) {
                    _OutputStream.write(data, 0, bytesRead);
                    read += bytesRead;

                    // startBytes is the running byte total. The provider's timeout loop compares it
                    // between checks to detect a stalled copy.
                    _TaskData.getCurrentEntry().startBytes = read;
                    TaskManager.getInstance().postTaskUpdate(_TaskData);


                    // A File is built from the target path only to split it into parent and name
                    // and to read directory and hidden flags.
                    File file = new File(_TaskData.getCurrentTarget().getFullPath());

                    ProviderFile providerFile = new ProviderFile();
                    providerFile.setProviderId(_TaskData.getCurrentTarget().getProviderId());
                    providerFile.setParent(file.getParent());
                    providerFile.setFileName(file.getName());
                    providerFile.setDate(Calendar.getInstance().getTimeInMillis());
                    providerFile.setFileSize(read);
                    providerFile.setDirectory(file.isDirectory());
                    providerFile.setHidden(file.isHidden());

                    // Notify listeners of the target folder about the copy progress
                    Intent intent = new Intent();
                    intent.putExtra("File", providerFile);
                    intent.putExtra("Action", TaskType.COPY);
                    // The action pairs the provider id with the parent folder, so provider 3
                    // writing into /storage/x/a broadcasts to "3:/storage/x/a".
                    intent.setAction(_TaskData.getCurrentTarget().getProviderId() + ":" + providerFile.getParent());
                    LocalBroadcastManager.getInstance(TaskManager.getInstance().getActivity()).sendBroadcast(intent);

                    // Sleeping lets an interrupt from a cancelled Future surface as
                    // InterruptedException, which the catch below records.
                    Thread.sleep(1);
                }
                else
                    proceed = false;
            }
            _InputStream.close();
            _OutputStream.close();

            // Only a finished copy stamps the target with its final date and byte count.
            _TaskData.getCurrentTarget().setDate(Calendar.getInstance().getTimeInMillis());
            _TaskData.getCurrentTarget().setFileSize(read);
            _TaskData.setRunning(true);
            TaskManager.getInstance().postTaskUpdate(_TaskData);
        }
        catch (Exception e) {
            // The exception is kept rather than thrown because the poller reads it through
            // getError.
            _Error = e;

            // A failed or cancelled copy closes both streams too.
            try { _InputStream.close(); } catch (Exception ex) { }
            try { _OutputStream.close(); } catch (Exception ex) { }
        }

        _Complete = true;
        return 0;
    }



    /**
     * Returns copyStream's Integer through the raw Callable, which matches the Future<Integer> the
     * provider submits.
     */
    @Override
    public Object call() {
        return copyStream();
    }
}
