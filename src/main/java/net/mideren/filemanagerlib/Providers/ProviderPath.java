/*
 * Breadcrumb of ProviderFile entries from a provider root at index 0 to the current folder at the
 * end; the last entry decides the provider id and key. Static helpers build one-entry paths and
 * convert entries between absolute form and form relative to the provider root. Only the entry
 * list is parceled.
 */
package net.mideren.filemanagerlib.Providers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProviderPath implements Parcelable {
	private List<ProviderFile> _Paths;
	private String _SearchText;

	public ProviderPath() {
		_Paths = new ArrayList<>();
	}

	protected ProviderPath(Parcel in)
	{
		_Paths = (ArrayList<ProviderFile>)in.readValue(ProviderPath.class.getClassLoader());
	}

	/**
	 * Shallow copy: a null source gives an empty path, and the entries are the same objects as in
	 * the source.
	 */
	public ProviderPath(ProviderPath path) {
		_Paths = new ArrayList<>();

		if(path != null) {
			for(ProviderFile file : path.getFiles()) {
				_Paths.add(file);
			}
		}
	}

	/**
	 * Keeps the first stopAt entries; a stopAt outside 0..size throws IndexOutOfBoundsException
	 * from subList.
	 */
	public ProviderPath(ProviderPath path, int stopAt) {
		_Paths = new ArrayList<>();

		if(path != null) {
			for(ProviderFile file : path.getFiles().subList(0, stopAt)) {
				_Paths.add(file);
			}
		}
	}

	/**
	 * Requires a provider with id 0 in ProviderList; its account RootPathName is split into parent
	 * and name for a single root entry.
	 */
	public static ProviderPath createInternalPath(final Context context) {
		IProvider provider = ProviderList.getInstance().getProviderById(0);
		File rootPath = new File(provider.getAccount().RootPathName);

		ProviderFile file = new ProviderFile();
		file.setParent(rootPath.getParent());
		file.setFileName(rootPath.getName());
		file.setLabel("Internal Storage");
		file.setRoot(true);
		file.setProviderId(0);
		file.setDirectory(true);

		ProviderPath result = new ProviderPath();

		result.append(file);

		return result;
	}

	public static ProviderPath resolveAbsolute(final Context context, final ProviderPath path) {
		// The copy shares entries, so the setters below also change the path passed in. If the
		// provider or its root cannot be resolved, the exception is swallowed and the root entry
		// gets an empty name and a null parent.
		ProviderPath workingPath = new ProviderPath(path);
		IProvider provider = ProviderList.getInstance().getProviderById(workingPath.getProviderId());

		File rootPath = new File("");
		try
		{
			rootPath = new File(provider.getRootFile(context).getFullPath());
		}
		catch (Exception ex)
		{

		}

		workingPath.getFile(0).setFileName(rootPath.getName());
		workingPath.getFile(0).setParent(rootPath.getParent());

		// Prefix every following entry with the provider's root path.
		for (int i = 1; i < workingPath.getSize(); i++) {
			// An entry with Parent "/" and FileName "Download" gives
			// "/storage/emulated/0///Download", which File reduces to parent "/storage/emulated/0"
			// and name "Download".
			File file = new File(rootPath.getPath() + "/" + workingPath.getFile(i).getFullPath());

			workingPath.getFile(i).setParent(file.getParent());
			workingPath.getFile(i).setFileName(file.getName());
		}

		return workingPath;
	}

	public static ProviderPath toRelativePath(final ProviderPath path) {
		ProviderPath workingPath = new ProviderPath(path);
		// Inverse of resolveAbsolute, also changing the shared entries. With root
		// "/storage/emulated/0", the entry "/storage/emulated/0/Download" becomes "/Download", so
		// its parent is "/" and its name "Download".
		String rootFilePath = workingPath.getFile(0).getFullPath();

		workingPath.getFile(0).setFileName(null);
		workingPath.getFile(0).setParent("");

		for (int i = 1; i < workingPath.getSize(); i++) {
			File file = new File(workingPath.getFile(i).getFullPath().replace(rootFilePath, "").replace("//", "/"));

			workingPath.getFile(i).setParent(file.getParent());
			workingPath.getFile(i).setFileName(file.getName());
		}

		return workingPath;
	}

	/**
	 * Placeholder path whose single entry has provider id -1, so getKey yields "-1:".
	 */
	public static ProviderPath createEmpty() {
		ProviderFile file = new ProviderFile();
		file.setProviderId(-1);

		ProviderPath result = new ProviderPath();

		result.append(file);

		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(_Paths);
	}

	public static final Parcelable.Creator<ProviderPath> CREATOR = new Parcelable.Creator() {
		public ProviderPath createProviderPath(Parcel in) {
			return new ProviderPath(in);
		}

		@Override
		public Object createFromParcel(Parcel in)
		{
			return createProviderPath(in);
		}

		public ProviderPath[] newProviderPathArray(int size) {
			return new ProviderPath[size];
		}

		@Override
		public Object[] newArray(int size)
		{
			return newProviderPathArray(size);
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	public ProviderFile getFile(int offset) {
		return _Paths.get(offset);
	}

	public void removeLast() {
		_Paths.remove(_Paths.size()-1);
	}

	public void append(ProviderFile file) {
		if(file != null) {
			_Paths.add(file);
		}
	}

	public ProviderFile getLast() {
		return _Paths.get(_Paths.size()-1);
	}

	public int getSize() {
		return _Paths.size();
	}

	protected List<ProviderFile> getFiles() {
		return _Paths;
	}

	public String getSearchText() {
		return _SearchText;
	}

	/**
	 * First entry's full path, then each further name after a slash: root "/storage/emulated/0"
	 * plus "Download" gives "/storage/emulated/0/Download".
	 */
	public String toPathString() {
		String result = _Paths.get(0).getFullPath();

		for(int i = 1; i < _Paths.size(); i++) {
			result += "/" + _Paths.get(i).getFileName();
		}

		return  result;
	}

	/**
	 * Gives providerId:uniqueId of the last entry, e.g. "0:/storage/emulated/0/Download" for
	 * Parent "/storage/emulated/0", FileName "Download" and no Id.
	 */
	public String getKey() {
		return (getLast().getUniqueId() == null) ? getLast().getProviderId() + ":" +  toPathString() : getLast().getProviderId() + ":" + getLast().getUniqueId();
	}

	public int getProviderId() {
		return getLast().getProviderId();
	}
}
