/*
 * Callback that receives raw touch events, which FileGridView and FileListView pass on before
 * their own handling.
 */
package net.mideren.filemanagerlib.views;

import android.view.MotionEvent;

public interface TouchListener {
    void handleTouch(MotionEvent m);
}
