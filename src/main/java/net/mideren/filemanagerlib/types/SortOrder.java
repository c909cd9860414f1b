/*
 * Sort direction, ascending or descending.
 */
package net.mideren.filemanagerlib.types;

public enum SortOrder {
    Ascending,
    Descending
}
