/*
 * Display modes; FileListAdapter inflates a different row layout for each value.
 */
package net.mideren.filemanagerlib.types;

public enum ViewMode {
    Icon,
    IconLarge,
    List,
    Detail;
}
