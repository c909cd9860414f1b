/*
 * Kinds of item: shortcut, folder, window or file.
 */
package net.mideren.filemanagerlib.types;

public enum ItemKind {
    Shortcut,
    Folder,
    Window,
    File
}
