package net.mideren.filemanagerlib.Window;

import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;

/**
 * A helper class used to store a pair of Sort Field and SortOrder values.
 */
public class ProviderPair {
	/**
	 * fileDescriptor holds the sort field and folderDescriptor the sort order.
	 */
	public SortField fileDescriptor;
	public SortOrder folderDescriptor;
	
	public ProviderPair(SortField fileDescriptor, SortOrder folderDescriptor) {
		this.fileDescriptor = fileDescriptor;
		this.folderDescriptor = folderDescriptor;
	}
}
