package net.mideren.filemanagerlib.adapters;

/**
 * One row of the window list: the window's id, its label and its provider's icon.
 */
public class WindowEntry {
	public int id;
	public String label;
	public int iconRes;

	public WindowEntry(int id, String label, int iconRes) {
		this.id = id;
		this.label = label;
		this.iconRes = iconRes;
	}
}
