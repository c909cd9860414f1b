package net.mideren.filemanagerlib.Service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

import net.mideren.filemanagerlib.Task.TaskInfo;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.exceptions.AccessDeniedException;
import net.mideren.filemanagerlib.exceptions.FileExistsException;
import net.mideren.filemanagerlib.exceptions.MessageException;

public class FileOperationTask extends AsyncTask<Object, String, Void> {

    /**
     * Processes a task's entries in order and stops at the first failing entry. Only a full run
     * removes the task, so a failed task keeps its entries for a later run.
     */
    protected Void runOperations(Object... params) {
        Context c = (Context) params[0];
        TaskInfo task2 = (TaskInfo) params[1];

        TaskManager ts = TaskManager.getInstance();

        // Wait for the search to finish
        while (task2.isSearching()) {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                // Interrupted: the task was cancelled while its entries were still being listed.
                return null;
            }
        }

        task2.setRemainingCount(task2.getEntries().size());

        for (int i = 0; i < task2.getEntries().size(); i++) {

            if (isCancelled()) {
                return null;
            }

            task2.setCurrentIndex(i);

            // Handle overwriteNotification: "Y" lets every copy overwrite; "N" is handled where a
            // copy clashes. A move's DELETE entries have no target.
            if ("Y".equals(task2.applyToAll) && task2.getCurrentEntry().target != null)
                task2.getCurrentEntry().target.setOverwrite(true);

            // Entries already done are skipped, so rerunning the task resumes at the first
            // unfinished entry.
            if (task2.getCurrentEntry().done)
                continue;

            try {

                switch (task2.getCurrentEntry().type) {

                    case CREATE_DIRECTORY:
                        FileOperations.createDirectory(c,task2);
                        ts.broadcastAction(task2,false,true);
                        break;
                    case RENAME:
                        FileOperations.rename(c, task2);
                        ts.broadcastAction(task2,true,false);
                        break;
                    case DELETE:
                        // A move's delete runs only when its copy (the parent entry) was not
                        // skipped and, in mirrored mode, when the copy's verify completed (verify
                        // sets verified true only after all bytes match).
                        if(task2.getCurrentEntry().parent == null || !task2.getCurrentEntry().parent.skipped && (task2.getCurrentEntry().parent.verified || !task2.mirrored)) {
                            FileOperations.delete(c,task2);
                            ts.broadcastAction(task2,true,false);
                        }
                        break;
                    case OVERWRITE:
                    case COPY:
                        FileOperations.copy(c,task2);

                        // Skipped entries (an existing folder) are neither broadcast nor verified.
                        if(!task2.getCurrentEntry().skipped) {
                            if (task2.mirrored) {
                                ts.broadcastAction(task2, false, true);
                                // The broadcast comes before verify, so listeners see the copy
                                // even if verification then fails.
                                FileOperations.verify(c, task2);
                            } else
                                ts.broadcastAction(task2, false, true);
                        }

                        break;
                }

                task2.getCurrentEntry().done = true;
                ts.postTaskUpdate(task2);
            } catch (TimeoutException e) {

                // A timeout from verify's reads ends the whole task here. The entry stays not
                // done, so it is retried on the next run.
                task2.getCurrentEntry().error = new Exception("The operation has timed out");
                ts.notifyMainActivity(task2);

                return null;

            } catch (MessageException e) {

                task2.getCurrentEntry().error = e;
                ts.notifyMainActivity(task2);

                return null;

            } catch (FileExistsException e) {

                // After "skip all" ("N") a clashing copy is skipped without asking.
                if ("N".equals(task2.applyToAll)) {
                    task2.getCurrentEntry().startBytes = task2.getCurrentEntry().source.getFileSize();
                    task2.getCurrentEntry().skipped = true;
                    task2.getCurrentEntry().done = true;
                    ts.postTaskUpdate(task2);
                    continue;
                }

                task2.getCurrentEntry().error = e;
                ts.notifyMainActivity(task2);

                return null;

            } catch (AccessDeniedException e) {

                task2.getCurrentEntry().error = e;
                ts.notifyMainActivity(task2);
                return null;

            } catch (InterruptedException | InterruptedIOException ex) {
                return null;
            } catch (Exception err) {

                task2.getCurrentEntry().error = err;
                ts.notifyMainActivity(task2);
                ts.postTaskUpdate(task2);

                return null;
            }
        }

        ts.removeTask(task2);

        return null;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return runOperations(params);
    }
}
