package net.mideren.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.mideren.filemanagerlib.Desktop.DesktopView;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Service.TaskService;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.menu.PopupMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

/** Steps the window tests share: start the app, wait for background work, find and touch views. */
class Desk {
    final ActivityController<LocalMainActivity> controller;
    final LocalMainActivity activity;
    final DesktopView desktop;

    Desk() {
        this(true);
    }

    Desk(boolean setUp) {
        if (setUp) {
            Device.setUp();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(LocalMainActivity.class).setup().visible();
        activity = controller.get();
        desktop = (DesktopView) activity.findViewById(R.id.DesktopView);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or five seconds pass. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    List<WindowView> windows() {
        List<WindowView> out = new ArrayList<>();
        for (int i = 0; i < desktop.getChildCount(); i++)
            if (desktop.getChildAt(i) instanceof WindowView)
                out.add((WindowView) desktop.getChildAt(i));
        return out;
    }

    WindowView active() {
        return (WindowView) desktop.getActiveWindowView();
    }

    static AbsListView list(WindowView window) {
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof AbsListView && window.getChildAt(i).getId() != R.id.WindowShortcuts)
                return (AbsListView) window.getChildAt(i);
        return null;
    }

    /** The labels of the rows the window's file list shows. */
    static List<String> names(WindowView window) {
        AbsListView list = list(window);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.ShortcutText)).getText().toString());
        return out;
    }

    static List<String> texts(View view) {
        return StartTest.texts(view, new ArrayList<String>());
    }

    /** Taps the entry of the desktop's window menu, or of its open submenu, that shows label. */
    void menu(String label) {
        idle();
        for (AbsListView list : lists(desktop.getMenuPopup(), new ArrayList<AbsListView>())) {
            for (int i = 0; list.isShown() && i < list.getCount(); i++)
                if (label.equals(((PopupMenuItem) list.getItemAtPosition(i)).label)) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    idle();
                    return;
                }
        }
        throw new AssertionError("no menu entry " + label);
    }

    private static List<AbsListView> lists(View view, List<AbsListView> out) {
        if (view instanceof AbsListView)
            out.add((AbsListView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lists(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Presses the middle of the view, as a finger on the screen, until the long press fires. */
    void longPress(View view) {
        float[] at = centre(view);
        touch(decor(), MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Moves the pressed finger, which starts the drag, and carries it over the target to drop at
     * dy from the target's top.
     */
    void dragTo(View from, View target, float dy) {
        dragTo(from, target, dy, true);
    }

    /** As dragTo, but without drop the finger stays on the target. */
    void dragTo(View from, View target, float dy, boolean drop) {
        float[] start = centre(from);
        touch(decor(), MotionEvent.ACTION_MOVE, start[0] + 10, start[1] + 10);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        drag(DragEvent.ACTION_DRAG_STARTED, start[0], start[1]);
        drag(DragEvent.ACTION_DRAG_LOCATION, x, at[1] + target.getHeight() / 2f);
        drag(DragEvent.ACTION_DRAG_LOCATION, x, at[1] + dy);
        if (!drop)
            return;
        drag(DragEvent.ACTION_DROP, x, at[1] + dy);
        drag(DragEvent.ACTION_DRAG_ENDED, x, at[1] + dy);
        touch(decor(), MotionEvent.ACTION_UP, x, at[1] + dy);
        idle();
    }

    private void drag(int action, float x, float y) {
        decor().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Taps an item of the action bar the long press opened. */
    void action(int id) {
        MenuBuilder menu = (MenuBuilder) activity.getActionMode().getMenu();
        menu.performItemAction(menu.findItem(id), 0);
        idle();
    }

    /**
     * Waits for the task the app queued and hands its start request to the task service the app
     * is bound to, as the system would. (The app reuses one intent for its binding and its start
     * requests, so only the last request is delivered.)
     */
    static void runTask() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> TaskManager.getInstance().getTaskList().getCount() > 0);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        shadowOf(app).clearStartedServices();
        TaskService service = (TaskService) TaskManager.getInstance().getTaskList().getContext();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
