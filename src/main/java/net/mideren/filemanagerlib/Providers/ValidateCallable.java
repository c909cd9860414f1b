/*
 * Fills the given buffer with exactly its length in bytes from the stream. Any failure, including
 * a stream that ends early, is stored for getError rather than thrown, and the result is always 0.
 */
package net.mideren.filemanagerlib.Providers;

import java.io.DataInputStream;
import java.util.concurrent.Callable;

public class ValidateCallable implements Callable
{
	private DataInputStream _InputStream;
	private byte[] _Contents;
	private Exception _Error;

	public ValidateCallable(DataInputStream inputStream, byte[] contents) {
		_InputStream = inputStream;
		_Contents = contents;
	}

	public Exception getError() {
		return _Error;
	}

	@Override
	public Object call()
	{
		return readContents();
	}

	public Integer readContents() {
		try {
			_InputStream.readFully(_Contents);
		} catch (Exception ex) {
			_Error = ex;
		}

		return 0;
	}
}
