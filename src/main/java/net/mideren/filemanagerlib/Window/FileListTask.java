/*
 * Loads one directory listing off the UI thread and hands it to a listener. Callers set the
 * context, handler, path, window and listener before executing the task. setWindow also copies the
 * window's hidden-files setting at that moment. doInBackground calls loadFiles, which finds the
 * provider by the path's provider id and queries it. onPostExecute passes the result through
 * deliverResult to the listener. When the query fails, the listener receives null, and unless the
 * task was cancelled, a toast is posted through the handler.
 */
package net.mideren.filemanagerlib.Window;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.InterruptedIOException;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.IProviderTask;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;

public class FileListTask extends AsyncTask<Object, Void, ArrayList<ProviderFile>> implements IProviderTask {
	private WindowView window;
	private boolean showHiddenFiles;
	private Context context;
	private ProviderPath path;
	private LoadListener listener;
	private Handler handler;
	
	@Override
	protected void onPostExecute(final ArrayList<ProviderFile> files) {
		deliverResult(files);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	protected void deliverResult(ArrayList<ProviderFile> files) {
		super.onPostExecute(files);
		
		if (listener != null) {
			listener.onResult(files);
		}
	}

	/**
	 * Does nothing here; per-file progress is ignored.
	 */
	@Override
	public void onFileCompleted(ProviderFile providerFile) {
		
	}

	@Override
	protected ArrayList<ProviderFile> doInBackground(Object... params) {
		return loadFiles(params);
	}

	public void setPath(ProviderPath path) {
		this.path = path;
	}

	public void setWindow(final WindowView window) {
		this.window = window;
		// The flag is read once, so toggling hidden files on the window later does not affect a
		// task that is already set up.
		this.showHiddenFiles = window.getShowHiddenFiles();
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	protected ArrayList<ProviderFile> loadFiles(Object... params) {
		// Stays null when the query throws. Interruptions are swallowed silently, and the listener
		// then receives null.
		ArrayList<ProviderFile> files = null;
		IProvider provider = ProviderList.getInstance().getProviderById(path.getProviderId());

		try {
			files = provider.queryFiles(context, path, showHiddenFiles, null).Files;
		} catch (InterruptedException ex) {
		} catch (InterruptedIOException ex) {
		}
		catch (final Exception ex) {
			// loadFiles runs on the worker thread, so the loading flag and the toast are posted
			// through the handler instead of touching views here. A cancelled task reports
			// nothing.
			if (isCancelled() == false) {
				handler.post(new Runnable() {
					public void run() {
						window.setLoading(false);
						
						// Falls back to toString so the toast still names the exception type when
						// there is no message.
						if (ex.getMessage() != null) {
							Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();	
						} else {
							Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}

		return files;
	}

	/**
	 * Answers the provider-task cancellation query with AsyncTask's own cancelled flag.
	 */
	@Override
	public boolean isTaskCancelled() {
		return isCancelled();
	}
	
	public interface LoadListener {
		public void onResult(ArrayList<ProviderFile> files);
	}
}
