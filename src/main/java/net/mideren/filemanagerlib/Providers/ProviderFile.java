/*
 * Describes one file or folder of any provider: its location as Parent plus FileName, an optional
 * provider-side Id and ParentId, the owning ProviderId, a display Label and state flags.
 * getFullPath, getUniqueId and getKey derive strings from these, falling back from ids to path
 * text when ids are null. Instances travel as Parcelables, but only the path, provider id, parent
 * fields, name, label, size, date, Id, directory and root fields are written. Selection, hidden,
 * read-only, overwrite, copy progress and Error stay behind.
 */
package net.mideren.filemanagerlib.Providers;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProviderFile implements Parcelable
{

	/***************************************************************************************************
	 * Public constants
	 ***************************************************************************************************/
	public static final int ADD = 1;
	public static final int DELETE = 2;
	public static final int MOVE_FROM = 3;
	public static final int MOVE_TO = 4;
	public static final int REFRESH = 5;

	/***************************************************************************************************
	 * Members
	 ***************************************************************************************************/
	private String Id;
	private String Parent;
	private String ParentId;
	private String FileName;
	private boolean IsDirectory;
	/**
	 * Declared transient, which only affects Java serialization; writeToParcel still writes
	 * FileSize and Date.
	 */
	private transient long FileSize;
	private transient long Date;
	public String Error;
	private int ProviderId;
	private ProviderPath Path;
	private transient boolean IsHidden;
	private transient boolean IsSelected;
	private transient long BytesCopied;
	private transient boolean Overwrite;
	private String Label;
	private transient boolean IsReadOnly;
	private boolean IsRoot;

	/***************************************************************************************************
	 * Functions
	 ***************************************************************************************************/
	public ProviderFile()
	{

	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so changing one side without
	 * the other shifts every later field. The casts unbox, so each primitive slot must hold a
	 * value of the matching wrapper type.
	 */
	protected ProviderFile(Parcel in)
	{
		ClassLoader loader = ProviderFile.class.getClassLoader();

		//Read data from parcel.
		Path = (ProviderPath)in.readValue(loader);
		ProviderId = (int)in.readValue(loader);

		Parent = (String)in.readValue(loader);
		ParentId = (String)in.readValue(loader);

		FileName = (String)in.readValue(loader);
		Label = (String)in.readValue(loader);

		FileSize = (long)in.readValue(loader);
		Date = (long)in.readValue(loader);

		Id = (String)in.readValue(loader);

		IsDirectory = (boolean)in.readValue(loader);
		IsRoot = (boolean)in.readValue(loader);
	}

	/**
	 * Copies location, size, date and state flags, and Path is the same object as in other. Label,
	 * IsRoot, IsSelected, Overwrite and Error keep their defaults.
	 */
	public ProviderFile(ProviderFile other) {
		//Clone data from other.
		this.Path = other.Path;
		this.ProviderId = other.ProviderId;

		this.Parent = other.Parent;
		this.ParentId = other.ParentId;
		this.Id = other.Id;

		this.FileName = other.FileName;

		this.FileSize = other.FileSize;
		this.Date = other.Date;

		this.IsDirectory = other.IsDirectory;
		this.IsHidden = other.IsHidden;
		this.IsReadOnly = other.IsReadOnly;
		this.BytesCopied = other.BytesCopied;
	}

	/**
	 * Joins Parent and FileName with the platform separator, e.g. "/storage/emulated/0" and
	 * "a.txt" give "/storage/emulated/0/a.txt". With only one part set it returns that part, and
	 * with neither it returns an empty string.
	 */
	public String getFullPath() {
		if (Parent == null) {
			return (FileName == null) ? "" : FileName;
		} else {
			return (FileName==null) ? Parent : (Parent + File.separatorChar + FileName);
		}
	}

	public void setProviderId(int providerId) {
		ProviderId = providerId;
	}

	public void setFileSize(long size)
	{
		FileSize = size;
	}

	public void setParent(String parent) {
		Parent = parent;
	}

	public void setParentId(String parentId) {
		ParentId = parentId;
	}

	public void setPath(ProviderPath path) {
		Path = path;
	}

	public void setDirectory(boolean directory)
	{
		IsDirectory = directory;
	}

	public ProviderPath getPath() {
		return Path;
	}

	public void setDate(long date) {
		Date = date;
	}

	public void setFileName(String fileName)
	{
		FileName = fileName;
	}

	public void setHidden(boolean hidden)
	{
		IsHidden = hidden;
	}

	public int getProviderId() {
		return ProviderId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getParent() {
		return Parent;
	}

	/**
	 * Prefers the provider-side ParentId and falls back to the Parent path.
	 */
	public String getParentKey() {
		return (ParentId == null) ? Parent : ParentId;
	}

	public void setOverwrite(boolean overwrite)
	{
		Overwrite = overwrite;
	}

	public String getFileName() {
		return FileName;
	}

	public String getDisplayName()
	{
		// Label wins over FileName, and an empty string is returned when both are null.
		return (Label == null) ? (FileName == null) ? "" : FileName : Label;
	}

	public String getUniqueId()
	{
		// Never null. A ProviderId of -1, as set by ProviderPath.createEmpty, gives "". Otherwise
		// Id is used, then Parent joined with FileName, and "" if either of those is null.
		return (getProviderId() == -1) ? "" : (Id != null) ? Id : (Parent==null || FileName==null) ? "" : Parent + File.separatorChar + FileName;
	}

	public boolean isDirectory()
	{
		return IsDirectory;
	}

	public boolean isHidden()
	{
		return IsHidden;
	}

	public boolean isSelected()
	{
		return IsSelected;
	}

	public boolean isRoot() {
		return IsRoot;
	}

	/**
	 * Write order must mirror the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//Write data to parcel.
		dest.writeValue(Path);
		dest.writeValue(ProviderId);

		dest.writeValue(Parent);
		dest.writeValue(ParentId);

		dest.writeValue(FileName);
		dest.writeValue(Label);

		dest.writeValue(FileSize);
		dest.writeValue(Date);

		dest.writeValue(Id);

		dest.writeValue(IsDirectory);
		dest.writeValue(IsRoot);
	}

	public void setSelected(boolean selected)
	{
		IsSelected = selected;
	}

	public void setLabel(String label)
	{
		Label = label;
	}

	public void setRoot(boolean root) {
		IsRoot = root;
	}

	public long getFileSize() {
		return FileSize;
	}

	public long getDate() {
		return Date;
	}

	public boolean isOverwrite()
	{
		return Overwrite;
	}

	public String getKey() {
		// Builds "providerId:parentKey". ProviderId 2 with ParentId null and Parent "/a" gives
		// "2:/a", and an empty parent key gives "2:". With both parent fields null, string
		// concatenation yields "2:null".
		return (getParentKey()==null) ? ProviderId + ":" +  getParent() : getParentKey().equals("") ? ProviderId + ":" : ProviderId + ":" + getParentKey();
	}

	/**
	 * Raw Creator whose typed helpers back createFromParcel and newArray, so unparceling goes
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ProviderFile> CREATOR = new Parcelable.Creator() {
		public ProviderFile createProviderFile(Parcel in) {
			return new ProviderFile(in);
		}

		@Override
		public Object createFromParcel(Parcel in)
		{
			return createProviderFile(in);
		}

		public ProviderFile[] newProviderFileArray(int size) {
			return new ProviderFile[size];
		}

		@Override
		public Object[] newArray(int size)
		{
			return newProviderFileArray(size);
		}
	};
}
