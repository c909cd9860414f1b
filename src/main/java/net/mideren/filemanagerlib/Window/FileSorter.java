/*
 * Sorts file entries by name, date or size, either in a plain list through Collections.sort or in
 * a FileListAdapter through its own sort method. One comparator class per field does the
 * comparing, each taking a SortOrder. A SortField outside these three cases leaves the list
 * unchanged, and a null sortField throws from the switch.
 */
package net.mideren.filemanagerlib.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.views.FileListAdapter;

public class FileSorter {

	public static void sortList(ArrayList<ProviderFile> list, SortField sortField, SortOrder sortOrder) {

		switch (sortField) {
		case Name: Collections.sort(list, new NameComparator(sortOrder)); break;
		case Date: Collections.sort(list, new DateComparator(sortOrder)); break;
		case Size: Collections.sort(list, new SizeComparator(sortOrder)); break;
		}
	}

	public static void sortFileList(FileListAdapter list, SortField sortField, SortOrder sortOrder) {

		switch (sortField) {
		case Name: list.sort(new NameComparator(sortOrder)); break;
		case Date: list.sort(new DateComparator(sortOrder)); break;
		case Size: list.sort(new SizeComparator(sortOrder)); break;
		}
	}

	/**
	 * Raw Comparator, so compare casts both arguments to ProviderFile and any other element type
	 * throws ClassCastException.
	 */
	private static class NameComparator implements Comparator {

		private SortOrder order;

		public NameComparator(SortOrder sortOrder) {
			this.order = sortOrder;
		}

		public int compareByName(ProviderFile file1, ProviderFile file2) {

			// Compares display names ignoring case and negates for any order but Ascending, e.g.
			// "apple" sorts before "Banana" when ascending.
			return order == SortOrder.Ascending ?
					file1.getDisplayName().compareToIgnoreCase(file2.getDisplayName()) :
						-file1.getDisplayName().compareToIgnoreCase(file2.getDisplayName());
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareByName((ProviderFile) object1, (ProviderFile) object2);
		}
	}

	private static class DateComparator implements Comparator {

		private SortOrder order;

		public DateComparator(SortOrder sortOrder) {
			this.order = sortOrder;
		}

		public int compareByDate(ProviderFile file1, ProviderFile file2) {

			// Returns only -1, 0 or 1: dates 100 and 200 give -1 when ascending, putting the older
			// file first, and 1 otherwise, putting the newer file first.
			return (order == SortOrder.Ascending ? (file1.getDate() > file2.getDate() ? 1 : (file1.getDate() < file2.getDate() ? -1 : 0)) : (file1.getDate() < file2.getDate() ? 1 : (file1.getDate() > file2.getDate() ? -1 : 0)));
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareByDate((ProviderFile) object1, (ProviderFile) object2);
		}
	}

	private static class SizeComparator implements Comparator {

		private SortOrder order;

		public SizeComparator(SortOrder sortOrder) {
			this.order = sortOrder;
		}

		public int compareBySize(ProviderFile file1, ProviderFile file2) {

			// Same three-way scheme on file size: sizes 10 and 5 give 1 when ascending, so the
			// smaller file comes first, and -1 otherwise.
			return (order == SortOrder.Ascending ? (file1.getFileSize() > file2.getFileSize() ? 1 : (file1.getFileSize() < file2.getFileSize() ? -1 : 0)) : (file1.getFileSize() < file2.getFileSize() ? 1 : (file1.getFileSize() > file2.getFileSize() ? -1 : 0)));
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareBySize((ProviderFile) object1, (ProviderFile) object2);
		}
	}
}
