/*
 * The two states of a panel, open or closed.
 */
package net.mideren.filemanagerlib.types;

public enum PanelState {
    Open,
    Closed;

}
