package net.mideren.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.adapters.WindowEntry;
import net.mideren.filemanagerlib.database.WindowStore;
import net.mideren.filemanagerlib.window.WindowDragPreview;
import net.mideren.filemanagerlib.window.WindowResizeOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land-mdpi")
public class WindowsTest {

    static void longPress(View view, float x, float y) {
        Desk.touch(view, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
    }

    static Rect stored(Desk d, WindowView window) {
        for (WindowStore.WindowState s : new WindowStore().getWindows(d.activity))
            if (s.windowId == window.getId())
                return new Rect(s.left, s.top, s.right, s.bottom);
        return null;
    }

    @Test
    public void newWindowComesOffsetTouchBringsToFrontLongPressMovesAndResizes() {
        Desk d = new Desk();
        WindowView first = d.windows().get(0);
        Rect firstRect = new Rect(first.getWindowPosition());

        shadowOf(d.activity).clickMenuItem(R.id.action_new_window);
        Desk.waitFor(() -> Desk.names(d.active()).contains("Internal Storage"));
        List<WindowView> windows = d.windows();
        assertEquals(2, windows.size());
        WindowView second = windows.get(1);
        assertSame(second, d.active());
        assertEquals("Home", second.getTitle());
        assertEquals(firstRect.left + 30, second.getWindowPosition().left);
        assertEquals(firstRect.top + 30, second.getWindowPosition().top);

        // A touch on the first window's title brings it to the front.
        Desk.touch(first, MotionEvent.ACTION_DOWN, 200, 30);
        Desk.touch(first, MotionEvent.ACTION_UP, 200, 30);
        Desk.idle();
        assertSame(first, d.active());
        assertSame(first, d.windows().get(1));

        // Long press and drag moves it.
        longPress(first, 200, 30);
        assertEquals(View.INVISIBLE, first.getVisibility());
        Desk.touch(first, MotionEvent.ACTION_MOVE, 250, 70);
        Desk.touch(first, MotionEvent.ACTION_UP, 250, 70);
        Desk.idle();
        assertEquals(View.VISIBLE, first.getVisibility());
        Rect moved = new Rect(firstRect);
        moved.offset(50, 40);
        assertEquals(moved, first.getWindowPosition());
        assertEquals(moved, stored(d, first));
        assertEquals(moved.left, first.getLeft());

        // Long press and release shows the resize frame; dragging its right edge widens the window.
        longPress(first, 200, 30);
        Desk.touch(first, MotionEvent.ACTION_UP, 200, 30);
        Desk.idle();
        View overlay = d.desktop.getChildAt(d.desktop.getChildCount() - 1);
        assertTrue(overlay instanceof WindowResizeOverlay);
        int edge = moved.right - 17;
        Desk.touch(overlay, MotionEvent.ACTION_DOWN, edge, 200);
        Desk.touch(overlay, MotionEvent.ACTION_MOVE, edge + 60, 200);
        Desk.touch(overlay, MotionEvent.ACTION_UP, edge + 60, 200);
        Desk.idle();
        Rect resized = new Rect(moved);
        resized.right += 60;
        assertEquals(resized, first.getWindowPosition());
        assertEquals(resized, stored(d, first));
        assertEquals(resized.width(), first.getWidth());
    }

    @Test
    public void maximizeHidesOthersHomeButtonGivesRestoreAndCloseAndCloseButtonCloses() {
        Desk d = new Desk();
        WindowView first = d.windows().get(0);
        shadowOf(d.activity).clickMenuItem(R.id.action_new_window);
        WindowView second = d.active();
        Desk.idle();

        second.findViewById(R.id.WindowMaximize).performClick();
        Desk.idle();
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(d.desktop.getWidth(), second.getWidth());
        Toolbar toolbar = (Toolbar) d.activity.findViewById(R.id.my_toolbar);
        navigationButton(toolbar).performClick();
        Desk.idle();
        assertTrue(Desk.texts(d.desktop.getMenuPopup()).containsAll(Arrays.asList("View", "Sort", "Options", "Restore", "Close")));
        d.menu("Restore");
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(null, toolbar.getNavigationIcon());

        second.findViewById(R.id.WindowMaximize).performClick();
        navigationButton(toolbar).performClick();
        d.menu("Close");
        assertEquals(Arrays.asList(first), d.windows());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertSame(first, d.active());

        first.findViewById(R.id.WindowClose).performClick();
        Desk.idle();
        assertTrue(d.windows().isEmpty());
        assertTrue(new WindowStore().getWindows(d.activity).isEmpty());
    }

    /** On a short desktop the window menu's panel, its frame included, stays on the desktop. */
    @Test
    @Config(qualifiers = "w800dp-h200dp-land-mdpi")
    public void windowMenuPanelFitsAShortDesktop() {
        Desk d = new Desk();
        d.windows().get(0).findViewById(R.id.WindowMenu).performClick();
        Desk.idle();
        View panel = d.desktop.getMenuPopup().getChildAt(0);
        assertTrue(panel.getBottom() + " > " + d.desktop.getHeight(), panel.getBottom() <= d.desktop.getHeight());
    }

    static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                return toolbar.getChildAt(i);
        throw new AssertionError("no navigation button");
    }

    @Test
    public void windowListShowsEveryWindowActivatesClosesOneAndClosesAll() {
        Desk d = new Desk();
        shadowOf(d.activity).clickMenuItem(R.id.action_new_window);
        shadowOf(d.activity).clickMenuItem(R.id.action_new_window);
        Desk.waitFor(() -> Desk.names(d.active()).contains("Internal Storage"));
        List<WindowView> windows = d.windows();
        // The window menu, the drag frame and the message come to the front when shown, which
        // leaves the back window as the desktop's first child.
        windows.get(2).findViewById(R.id.WindowMenu).performClick();
        d.desktop.clearMenu();
        longPress(windows.get(2), 200, 30);
        Desk.touch(windows.get(2), MotionEvent.ACTION_MOVE, 210, 40);
        Desk.touch(windows.get(2), MotionEvent.ACTION_UP, 210, 40);
        d.desktop.getRomaToast().showMessage("Pin folder");
        Desk.idle();
        assertSame(windows.get(0), d.desktop.getChildAt(0));

        shadowOf(d.activity).clickMenuItem(R.id.action_windows);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount());
        // The front window first.
        assertEquals(windows.get(2).getId(), ((WindowEntry) list.getItemAtPosition(0)).id);
        assertEquals(windows.get(0).getId(), ((WindowEntry) list.getItemAtPosition(2)).id);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Desk.idle();
        assertSame(windows.get(0), d.active());

        shadowOf(d.activity).clickMenuItem(R.id.action_windows);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        list = dialog.getListView();
        Desk.idle();
        list.getChildAt(1).findViewById(R.id.WindowClose).performClick();
        Desk.idle();
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList(windows.get(1), windows.get(0)), d.windows());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Desk.idle();
        assertTrue(d.windows().isEmpty());
        assertTrue(new WindowStore().getWindows(d.activity).isEmpty());
    }

    @Test
    public void cancelledPressLeavesTheWindowShownAndInPlace() {
        Desk d = new Desk();
        WindowView window = d.windows().get(0);
        Rect rect = new Rect(window.getWindowPosition());
        Desk.touch(window, MotionEvent.ACTION_DOWN, 200, 30);
        Desk.touch(window, MotionEvent.ACTION_CANCEL, 200, 30);
        longPress(window, 200, 30);
        Desk.touch(window, MotionEvent.ACTION_CANCEL, 200, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(rect, window.getWindowPosition());
        for (int i = 0; i < d.desktop.getChildCount(); i++)
            if (d.desktop.getChildAt(i) instanceof WindowDragPreview)
                assertEquals(View.GONE, d.desktop.getChildAt(i).getVisibility());
    }
}
