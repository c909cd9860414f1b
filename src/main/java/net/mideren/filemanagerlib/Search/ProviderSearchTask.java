/*
 * Runs one provider's searchFiles on an AsyncTask background thread. Files it finds reach the
 * IProviderTask given to the constructor, not publishProgress. When the task finishes,
 * onPostExecute tells the SearchCallback and counts down the shared CountDownLatch, so a caller
 * waiting on the latch knows when every task has ended. A SearchCallback must be set before the
 * task completes.
 */
package net.mideren.filemanagerlib.Search;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderPath;

public class ProviderSearchTask  extends AsyncTask<Object,ProviderFile,Void> {
    private SearchCallback callback;
    private IProviderTask taskCallback;
    private CountDownLatch latch;

    public interface SearchCallback {
        void onResultFound(ProviderFile file);
        void onTaskFinished();
        void onSearchComplete();
    }

    public ProviderSearchTask(IProviderTask callback, CountDownLatch latch)
    {
        this.taskCallback = callback;
        this.latch = latch;
    }

    /**
     * Expects params in the order Context, IProvider, ProviderPath, String query, Boolean. An
     * argument of the wrong type throws ClassCastException on the worker thread.
     */
    protected Void runSearch(Object... params) {

        Context c = (Context) params[0];
        IProvider provider = (IProvider) params[1];
        ProviderPath path = (ProviderPath) params[2];
        String query = (String) params[3];
        boolean recursive = (Boolean) params[4];

        if(query.equals("") && !query.equals(""))
            return null;

        try
        {
            // Providers always receive the query in lower case. Any exception from the provider is
            // swallowed, so the task still reaches onPostExecute and releases the latch.
            provider.searchFiles(c, path, query.toLowerCase(), recursive, taskCallback);
        }
        catch (Exception err)
        {
        }

        return null;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return runSearch(params);
    }

    protected void finishSearch(Void results){

        super.onPostExecute(results);

        // Runs on the main thread after the background work returns, before the latch is released.
        callback.onTaskFinished();

        // A null latch is allowed; the task then just skips the countdown.
        if(latch != null)
            latch.countDown();
    }

    @Override
    protected void onPostExecute(Void results) {
        finishSearch(results);
    }

    /**
     * A cancelled task gets this instead of onPostExecute; it releases the latch too, so the
     * search waiting on it ends.
     */
    @Override
    protected void onCancelled(Void results) {
        if(latch != null)
            latch.countDown();
    }


    /**
     * Can be swapped while the task runs, and the search manager's setListener does so. The
     * callback in place at completion is the one told.
     */
    public void setCallback(SearchCallback callback) {
        this.callback = callback;
    }
}
