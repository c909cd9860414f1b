/*
 * Outcome of a lookup: nothing found, a file, or a folder.
 */
package net.mideren.filemanagerlib.types;

public enum FindResult {
    NotFound,
    FileFound,
    FolderFound
}
