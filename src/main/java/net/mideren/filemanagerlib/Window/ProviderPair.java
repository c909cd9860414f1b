package net.mideren.filemanagerlib.Window;

import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;

/**
 * A helper class used to store a pair of Sort Field and SortOrder values.
 */
public class ProviderPair {
	public SortField sortField;
	public SortOrder sortOrder;
	
	public ProviderPair(SortField sortField, SortOrder sortOrder) {
		this.sortField = sortField;
		this.sortOrder = sortOrder;
	}
}
