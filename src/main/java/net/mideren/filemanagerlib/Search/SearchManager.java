package net.mideren.filemanagerlib.Search;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;

/**
 * Fans a search out over one provider, or over every mounted provider when started from the home
 * view, and blocks until all of them finish.
 */
public class SearchManager implements IProviderTask {

    private volatile boolean running;
    private ProviderSearchTask.SearchCallback listener;
    private ArrayList<ProviderSearchTask> tasks;

    /**
     * Blocks on the latch, so it must be called off the main thread: each task counts the latch
     * down in onPostExecute (or onCancelled), which runs on the main thread.
     */
    public void search(Context c, IProvider provider, ProviderPath path, String query, boolean includeSubs) {

        /* Initialize */
        // The list exists before running is set, so a cancel from then on finds it.
        this.tasks = new ArrayList<>();
        this.running = true;
        CountDownLatch latch = null;

        try {

            /* If the end path is the home view */
            if (provider.getProviderId() == -1) {

                /* Get a count of the providers in the search path */
                int count = 0;
                // This filter must match the launch loop below exactly. A count that differs from
                // the number of started tasks either never reaches zero or releases the wait
                // early.
                for (IProvider provider2 : ProviderList.getInstance().getProviders())
                    count = (provider2.getProviderId() == -1 || !provider2.getAccount().Mounted) ? count : count + 1;
                // With no mounted providers the count is 0, await returns at once, and
                // onSearchComplete fires with no results.
                latch = new CountDownLatch(count);

                /* Begin searching each of the active providers */
                for (IProvider actProvider : ProviderList.getInstance().getProviders()) {

                    if (actProvider.getProviderId() == -1 || !actProvider.getAccount().Mounted) continue;

                    // Convert the single provider into a path
                    ProviderPath actPath = new ProviderPath();
                    actPath.append(actProvider.getRootFile(c));

                    /* Create the task */
                    ProviderSearchTask task = new ProviderSearchTask(this, latch);
                    // setListener later re-points every task in this list, so each task must be
                    // added to it.
                    task.setCallback(this.listener);

                    /* Begin the task */
                    task.executeOnExecutor(Executors.newCachedThreadPool(), c, actProvider, actPath, query, includeSubs);

                    tasks.add(task);
                }

            } else {

                /* Create and execute the task */
                latch = new CountDownLatch(1);
                ProviderSearchTask task = new ProviderSearchTask(this, latch);
                task.setCallback(this.listener);
                task.executeOnExecutor(Executors.newCachedThreadPool(), c, provider, path, query, includeSubs);
                tasks.add(task);
            }

            /* Wait for all the tasks to finish */
            latch.await();
        }
        catch (Exception e) { }

        /* Search has completed, notify the listener */
        if(this.running) this.listener.onSearchComplete();
        this.running = false;
    }

    /**
     * Results arriving after cancel() are dropped because running is false.
     */
    @Override
    public void onFileCompleted(ProviderFile file) {
        if (this.running) this.listener.onResultFound(file);
    }

    public void setListener(ProviderSearchTask.SearchCallback listener) {

        this.listener = listener;

        if(this.tasks != null)
            for(ProviderSearchTask task : this.tasks)
                task.setCallback(listener);
    }

    /**
     * Lets providers poll for cancellation during long scans.
     */
    @Override
    public boolean isTaskCancelled() {
        return !running;
    }

    /**
     * Sets running false first so that in-flight results and the completion callback are
     * suppressed. cancel(false) does not interrupt threads that are already running.
     */
    public void cancel() {
        this.running = false;

        for (ProviderSearchTask task : tasks)
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(false);
    }

    public boolean isRunning() {
        return this.running;
    }
}
