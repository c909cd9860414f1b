/*
 * One mutable shortcut entry, whose checked field holds its selection state in the list.
 */
package net.mideren.filemanagerlib.Shortcut;

public class ShortcutItem {
    public boolean checked;

    public String label;
    public String path;
    public int providerType;
    public String uri;
    public int id;
    public int order;
}
