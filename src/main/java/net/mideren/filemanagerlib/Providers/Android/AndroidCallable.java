/*
 * Copies an input stream into a file's buffered output stream on a worker thread and reports
 * progress through the task info after every chunk. call() runs copyStream, which loops read,
 * write, update until the input ends, then closes both streams and records the target's
 * modification date. Any exception is stored in error instead of being thrown, and complete is set
 * last, so a polling thread such as AndroidProvider.writeFile waits on isComplete and then reads
 * getError.
 */
package net.mideren.filemanagerlib.Providers.Android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;

public class AndroidCallable implements Callable
{
    private TaskInfo taskData;
    /**
     * Written by the copy thread and read by the polling thread; volatile makes the stored
     * exception visible across threads.
     */
    private volatile Exception error;
    private File file;
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    /**
     * Set only after error is stored, so a reader that sees true also sees any error.
     */
    private volatile boolean complete;
    private int cacheSize;

    public AndroidCallable(TaskInfo taskData, File file, BufferedInputStream inputStream, BufferedOutputStream outputStream, int cacheSize)
    {
        this.taskData = taskData;
        this.file = file;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.cacheSize = cacheSize;
    }

    public boolean isComplete() { return complete; }
    public Exception getError() { return error; }

    public Integer copyStream()
    {
        long count = 0;
        long prevLength = 0;

        try
        {
            // Each read fills at most cacheSize bytes; with a cacheSize of 0 the first read
            // returns 0 and the copy ends at once with nothing written and no error.
            byte buf[] = new byte[cacheSize];

            for(boolean keepGoing = true; keepGoing;)
            {
                int n = inputStream.read(buf);

                // read returns -1 at end of stream; 0 is also treated as the end.
                if(n > 0)
                {
                    // The target file must never shrink while it is being written
                    if(file.length() < prevLength)
                        throw new Exception("A file write error has occurred");

                    // The length is sampled before this chunk is written, and buffered bytes may
                    // not yet be on disk, so the on-disk length can lag count.
                    prevLength = file.length();
                    outputStream.write(buf, 0, n);
                    count += n;

                    // startBytes holds the running total, such as 8192 after two 4096-byte chunks;
                    // writeFile compares it between checks to detect a stalled copy.
                    taskData.getCurrentEntry().startBytes = count;
                    TaskManager.getInstance().postTaskUpdate(taskData);

                    // The sleep also makes the loop respond to future.cancel(true): the interrupt
                    // raises InterruptedException, which lands in the catch below.
                    Thread.sleep(1);
                }
                else keepGoing = false;
            }

            inputStream.close();
            outputStream.close();

            // The date is read after close so it reflects the final flush.
            taskData.getCurrentTarget().setDate(file.lastModified());
            taskData.setRunning(true);

            TaskManager.getInstance().postTaskUpdate(taskData);
        }
        catch (Exception ex)
        {
            error = ex;

            // A failed or cancelled copy closes both streams too.
            try { inputStream.close(); } catch (Exception e) { }
            try { outputStream.close(); } catch (Exception e) { }
        }

        complete = true;
        // The same value is returned whether or not the copy succeeded; the outcome is read
        // through isComplete and getError.
        return 0;
    }

    @Override
    public Object call()
    {
        return copyStream();
    }

}
