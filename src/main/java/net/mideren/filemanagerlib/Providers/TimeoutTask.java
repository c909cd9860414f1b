/*
 * Watchdog that polls once a second until wall-clock time reaches the _Timeout deadline in
 * milliseconds, then sets _IsTimeoutError and disconnects the HTTP connection. A _Timeout of zero
 * or less ends the run at once with no action.
 */
package net.mideren.filemanagerlib.Providers;

import java.net.HttpURLConnection;
import java.util.Calendar;

import net.mideren.filemanagerlib.Task.TaskInfo;

public class TimeoutTask implements Runnable {
	private long _Timeout;
	private boolean _IsTimeoutError;

	private HttpURLConnection _Connection;
	private TaskInfo _TaskData;

	@Override
	public void run() {
		// Wait until the deadline passes; leave without a timeout if the sleep fails.
		while (_Timeout > 0 && Calendar.getInstance().getTimeInMillis() < _Timeout) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				return;
			}
		}

		if (_Timeout > 0) {
			_IsTimeoutError = true;

			if (_Connection != null) {
				_Connection.disconnect();
			}

			if (_TaskData != null) {
				throw (new RuntimeException("TEST"));
			}
		}
	}
}
