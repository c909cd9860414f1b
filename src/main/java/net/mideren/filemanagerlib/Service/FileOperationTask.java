/*
 * Runs a TaskInfo's entries in order on a background thread. It first waits for the entry listing
 * to finish. It then sends each entry not yet done to the FileOperations method for its type, and
 * reports progress through TaskManager. On a failure it records the error on the current entry,
 * notifies the main activity and stops, leaving later entries pending. Entries marked done are
 * skipped, so running the same TaskInfo again resumes where it stopped. Only a pass that reaches
 * the end removes the task from TaskManager.
 */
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
     * Expects params in the order Context, TaskInfo.
     */
    protected Void runOperations(Object... params) {
        Context c = (Context) params[0];
        TaskInfo task = (TaskInfo) params[1];

        TaskManager ts = TaskManager.getInstance();

        // Wait for the search to finish
        while (task.isSearching()) {
            try
            {
                // Polls every 100 ms until the entry listing is complete.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                // Interrupted: the task was cancelled while its entries were still being listed.
                return null;
            }
        }

        // The remaining count starts at the full entry count, entries already done included.
        task.setRemainingCount(task.getEntries().size());

        for (int i = 0; i < task.getEntries().size(); i++) {

            // Cancellation is checked only between entries; an entry already running is not
            // stopped here.
            if (isCancelled()) {
                return null;
            }

            // Must come before anything else in the loop, because getCurrentEntry and every
            // FileOperations method read the current index.
            task.setCurrentIndex(i);

            // Handle overwriteNotification: "Y" lets every copy overwrite; "N" is handled where a
            // copy clashes. A move's DELETE entries have no target.
            if ("Y".equals(task.applyToAll) && task.getCurrentEntry().target != null)
                task.getCurrentEntry().target.setOverwrite(true);

            // The overwrite flag above is applied even to entries that end up skipped here.
            if (task.getCurrentEntry().done)
                continue;

            try {

                switch (task.getCurrentEntry().type) {

                    case CREATE_DIRECTORY:
                        FileOperations.createDirectory(c,task);
                        // Creating a directory and copying broadcast with the flags (false, true),
                        // while renaming and deleting use (true, false).
                        ts.broadcastAction(task,false,true);
                        break;
                    case RENAME:
                        FileOperations.rename(c, task);
                        ts.broadcastAction(task,true,false);
                        break;
                    case DELETE:
                        // A move's delete runs only when its copy (the parent entry) was not
                        // skipped and, in mirrored mode, when the copy's verify completed (verify
                        // sets verified true only after all bytes match).
                        if(task.getCurrentEntry().parent == null || !task.getCurrentEntry().parent.skipped && (task.getCurrentEntry().parent.verified || !task.mirrored)) {
                            FileOperations.delete(c,task);
                            ts.broadcastAction(task,true,false);
                        }
                        break;
                    case OVERWRITE:
                    case COPY:
                        FileOperations.copy(c,task);

                        // A copy marked skipped, such as a directory that already exists at the
                        // target, is neither broadcast nor verified.
                        if(!task.getCurrentEntry().skipped) {
                            if (task.mirrored) {
                                ts.broadcastAction(task, false, true);
                                // In mirrored mode the verify follows the broadcast. A mismatch
                                // throws into the general catch below, and verify has already set
                                // the target to overwrite, so a later run rewrites that file.
                                FileOperations.verify(c, task);
                            } else
                                ts.broadcastAction(task, false, true);
                        }

                        break;
                }

                // Reached only when the operation threw nothing, so a failed entry stays pending
                // for a retry.
                task.getCurrentEntry().done = true;
                ts.postTaskUpdate(task);
            } catch (TimeoutException e) {

                // Comes, for example, from a verify read that takes longer than the configured
                // timeout.
                task.getCurrentEntry().error = new Exception("The operation has timed out");
                ts.notifyMainActivity(task);

                return null;

            } catch (MessageException e) {

                task.getCurrentEntry().error = e;
                ts.notifyMainActivity(task);

                return null;

            } catch (FileExistsException e) {

                // After "skip all" ("N") a clashing copy is skipped without asking.
                if ("N".equals(task.applyToAll)) {
                    // A skipped file's startBytes takes the source's full size, and the entry
                    // counts as done.
                    task.getCurrentEntry().startBytes = task.getCurrentEntry().source.getFileSize();
                    task.getCurrentEntry().skipped = true;
                    task.getCurrentEntry().done = true;
                    ts.postTaskUpdate(task);
                    continue;
                }

                task.getCurrentEntry().error = e;
                ts.notifyMainActivity(task);

                return null;

            } catch (AccessDeniedException e) {

                task.getCurrentEntry().error = e;
                ts.notifyMainActivity(task);
                return null;

            } catch (InterruptedException | InterruptedIOException ex) {
                // An interrupted run stops without recording an error and without removing the
                // task.
                return null;
            } catch (Exception err) {

                task.getCurrentEntry().error = err;
                ts.notifyMainActivity(task);
                // Unlike the other failures, a general error also posts a task update.
                ts.postTaskUpdate(task);

                return null;
            }
        }

        // Only a run that gets through every entry without returning early removes the task.
        ts.removeTask(task);

        return null;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return runOperations(params);
    }
}
