/*
 * Search state; FileListAdapter shows item paths whenever this is not NotSearching.
 */
package net.mideren.filemanagerlib.types;

public enum SearchMode {
    NotSearching,
    Results;
}
