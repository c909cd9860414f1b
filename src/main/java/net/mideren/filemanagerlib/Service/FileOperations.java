/*
 * Holds the static helpers behind each entry type. Each helper finds the source or target provider
 * in ProviderList by the provider id of the current entry's files, then hands the work to that
 * provider. copy checks what already exists at the target before writing. verify reads back both
 * sides in chunks under a timeout and compares them. All of them act on the task's current entry,
 * so the caller must set the current index first. Failures are thrown for FileOperationTask to
 * sort by type.
 */
package net.mideren.filemanagerlib.Service;

import android.content.Context;

import java.io.DataInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ValidateCallable;
import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.exceptions.FileExistsException;
import net.mideren.filemanagerlib.exceptions.MessageException;
import net.mideren.filemanagerlib.types.FindResult;

public class FileOperations {

    /**
     * For a directory, a file of the same name is an error, NotFound leads to upload, and any
     * other result marks the entry skipped so an existing folder is reused. For a file, a folder
     * of the same name is an error. An existing file without overwrite throws FileExistsException;
     * for example, copying a.txt onto an existing a.txt throws unless applyToAll "Y" set overwrite
     * first.
     */
    public static void copy(Context c, TaskInfo task) throws Exception {


        IProvider source = ProviderList.getInstance().getProviderById(task.getCurrentSource().getProviderId());
        IProvider dest = ProviderList.getInstance().getProviderById(task.getCurrentTarget().getProviderId());

        /* Verification */
        if(source == null)
            throw new MessageException("The source device has been removed");

        if(dest == null)
            throw new MessageException("The target device has been removed");

        /* Execution */
        if (task.getCurrentSource().isDirectory()) {
            FindResult result = dest.getFileInfo(c, task, task.getCurrentTarget());

            if (result == FindResult.FileFound)
                throw new MessageException("A file exists with the same name");
            else if (result == FindResult.NotFound) {
                dest.upload(c, task);
            } else {
                task.getCurrentEntry().skipped = true;
            }
        } else {
            FindResult result = dest.getFileInfo(c, task, task.getCurrentTarget());

            if (result == FindResult.FolderFound)
                throw new MessageException("A folder exists with the same name");
            else if (!task.getCurrentTarget().isOverwrite() && result != FindResult.NotFound)
                throw new FileExistsException();

            // The source provider opens the read stream for the current task, and the target
            // provider writes from it.
            dest.writeFile(c, source.openStream(c, task), task);
        }
    }

    /**
     * Compares source and target byte by byte after a copy. verified ends true only when every byte
     * matched, and it stays false for directories.
     */
    public static void verify(Context c, TaskInfo task) throws Exception {

        // Cleared first, so a throw at any later point leaves verified false. The paired DELETE
        // checks this flag in mirrored mode.
        task.getCurrentEntry().verified = false;

        IProvider source = ProviderList.getInstance().getProviderById(task.getCurrentSource().getProviderId());
        IProvider dest = ProviderList.getInstance().getProviderById(task.getCurrentTarget().getProviderId());

        // Directories are not compared, so their verified flag stays false.
        if(!task.getCurrentSource().isDirectory()){

            DataInputStream sourceStream = source.openDataStream(c, task.getCurrentSource());
            DataInputStream destStream = dest.openDataStream(c, task.getCurrentTarget());
            // The executor exists so that each read can be bounded by a timeout.
            final ExecutorService service = Executors.newCachedThreadPool();

            try
            {
                long totalBytes = task.getCurrentSource().getFileSize();

                task.setValidating(true);
                TaskManager.getInstance().postTaskUpdate(task);

                long bytesRead = 0;

                while(bytesRead < totalBytes) {

                    // Each chunk is the buffer size or what is left, whichever is smaller. For
                    // example, a 10,000-byte file with a 4,096-byte buffer is read in chunks of
                    // 4,096, 4,096 and 1,808.
                    int chunkSize = (int) Math.min(AppPreferences.getBufferSize(c), totalBytes - bytesRead);

                    byte[] sourceBytes = new byte[chunkSize];
                    byte[] destBytes = new byte[chunkSize];

                    ValidateCallable sourceRead = new ValidateCallable(sourceStream, sourceBytes);
                    ValidateCallable destRead = new ValidateCallable(destStream, destBytes);

                    // The source read runs, then the target read. Each must finish within the
                    // configured timeout, or get throws TimeoutException.
                    service.submit(sourceRead).get(AppPreferences.getTimeoutMillis(c), TimeUnit.MILLISECONDS);
                    service.submit(destRead).get(AppPreferences.getTimeoutMillis(c), TimeUnit.MILLISECONDS);

                    // Read failures come back through getError, not from get. Setting overwrite
                    // means a retried copy replaces the target instead of stopping on
                    // FileExistsException.
                    Exception err = sourceRead.getError();
                    if(err != null) {
                        task.getCurrentEntry().target.setOverwrite(true);
                        throw err;
                    }

                    err = destRead.getError();
                    if(err != null) {
                        task.getCurrentEntry().target.setOverwrite(true);
                        throw err;
                    }

                    // The first byte that differs fails the whole verify.
                    for(int i = 0; i < chunkSize; i++)
                        if(sourceBytes[i] != destBytes[i]){
                            task.getCurrentEntry().target.setOverwrite(true);
                            throw new Exception("Verification failed");
                        }

                    bytesRead += chunkSize;
                    // extraBytes holds the number of bytes verified so far, for progress updates.
                    task.getCurrentEntry().extraBytes = bytesRead;

                    TaskManager.getInstance().postTaskUpdate(task);
                    // The sleep also makes the loop respond to interruption, since it throws
                    // InterruptedException, which FileOperationTask treats as a silent stop.
                    Thread.sleep(1);
                }
            }
            finally
            {
                // The validating flag is cleared on every path, including failures, so the UI
                // never stays in the validating state. The read threads and both streams are
                // released on every path too.
                task.setValidating(false);
                TaskManager.getInstance().postTaskUpdate(task);
                // Stops any read still running on the pool.
                service.shutdownNow();
                sourceStream.close();
                destStream.close();
            }

            // Reached only when every chunk has matched.
            task.getCurrentEntry().verified = true;
        }
    }

    public static void delete(Context c, TaskInfo task) throws Exception {

        IProvider source = ProviderList.getInstance().getProviderById(task.getCurrentSource().getProviderId());
        // Deleting is done by the provider that owns the current source.
        source.delete(c, task);
    }

    public static void rename(Context c, TaskInfo task) throws Exception {

        IProvider source = ProviderList.getInstance().getProviderById(task.getCurrentSource().getProviderId());
        // A rename is carried out as a move by the provider that owns the current source.
        source.move(c, task);
    }

    public static void createDirectory(Context c, TaskInfo task) throws Exception {
        IProvider dest = ProviderList.getInstance().getProviderById(task.getCurrentTarget().getProviderId());
        // A directory is created by the target provider's upload.
        dest.upload(c, task);
    }
}
