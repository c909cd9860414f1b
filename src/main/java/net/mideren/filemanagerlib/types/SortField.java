/*
 * Fields that items can be sorted by: name, date or size.
 */
package net.mideren.filemanagerlib.types;

public enum SortField {
    Name,
    Date,
    Size
}
