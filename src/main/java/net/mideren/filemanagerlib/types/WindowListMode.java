/*
 * Three listing modes: window, window list and task list.
 */
package net.mideren.filemanagerlib.types;

public enum WindowListMode {
    Window,
    WindowList,
    TaskList
}
