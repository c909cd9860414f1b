/*
 * Implemented by views that take a TouchListener for their touch events.
 */
package net.mideren.filemanagerlib.views;

public interface TouchListenerHost {
    void setMyTouchListener(TouchListener l);
}
