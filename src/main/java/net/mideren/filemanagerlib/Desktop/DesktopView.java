/*
 * Hosts floating file-browser windows, a task-list window, a cascading menu, a drag/resize preview
 * frame and a message toast, and places every child itself in onLayout. Each WindowView is backed
 * by a WindowStore row whose id becomes the view id. Opening, restoring, activating and closing a
 * window keep the stored rows and z-order in step with the children. Two local broadcast receivers
 * feed in outside events: one holds temp-file data until the view is resumed, the other shows or
 * hides the task view from TaskManager's pending count. onAttachedToWindow must run before layout,
 * since it creates the menu, preview frame, toast and task view that onLayout and many methods use
 * without null checks.
 */
package net.mideren.filemanagerlib.Desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import net.mideren.filemanagerlib.AppPreferences;
import net.mideren.filemanagerlib.BaseBrowserActivity;
import net.mideren.filemanagerlib.LayoutMetrics;
import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.views2.MessageToast;
import net.mideren.filemanagerlib.database.ShortcutStore;
import net.mideren.filemanagerlib.database.WindowStore;
import net.mideren.filemanagerlib.dialog.TempFileDialog;
import net.mideren.filemanagerlib.menu.CascadingMenu;
import net.mideren.filemanagerlib.watcher.WatcherRegistry;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderFile;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Task.TaskManager;
import net.mideren.filemanagerlib.Task.TaskView;
import net.mideren.filemanagerlib.Window.WindowView;
import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.types.ViewMode;
import net.mideren.filemanagerlib.types.WindowListMode;
import net.mideren.filemanagerlib.window.BaseWindowView;
import net.mideren.filemanagerlib.window.WindowDragPreview;
import net.mideren.filemanagerlib.window.WindowResizeOverlay;

public class DesktopView extends ViewGroup {
    /**
     * These three values come from the DesktopListener broadcast and stay here until
     * showPendingTempFile hands them to the dialog or clearPending drops them.
     */
    private ProviderPath pendingProviderPath;
    private ProviderFile pendingSourceFile;
    private ProviderFile pendingTempFile;
    /**
     * First drag location seen since ACTION_DRAG_STARTED; the drop moves the window by the
     * distance from this point. It stays null until a location event arrives.
     */
    private PointF dragStartPoint;
    /**
     * Full-size overlay added on a drop that had no location events; onLayout stretches every
     * WindowResizeOverlay over the whole view.
     */
    private WindowResizeOverlay dragGhost;
    private CascadingMenu menuPopup;
    private MessageToast romaToast;
    private WindowDragPreview resizeFrame;
    /**
     * Current drag offset of the resize frame, applied to windowBounds both in onLayout and in
     * getDragRect. beginResize sets it to zero and applyWindowOffset clamps it.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Bounds of the window being resized, padded by paddingSmall on each side. It is null until
     * beginResize runs, and onLayout and getDragRect read it whenever the preview frame is used.
     */
    private Rect windowBounds;
    private TaskView taskView;
    /**
     * Set by resumeWindows and cleared by stopUpdates. It decides whether a DesktopListener
     * broadcast opens the dialog at once or leaves the data pending.
     */
    private boolean resumed;
    private BaseWindowView activeWindowView;
    /**
     * When set, the next resumeWindows clears TaskManager's icon cache and then resets the flag.
     */
    private boolean iconsDirty;
    /**
     * Origin for the cascade in getNewWindowRect. It is held as a private copy so callers' Rect
     * objects cannot move it.
     */
    private Rect lastWindowRect;
    private PointF dragCurrentPoint;
    /**
     * When true, onLayout stretches visible WindowViews over the whole view and setMaximized keeps
     * only one of them visible.
     */
    private boolean isMaximized;

    private BroadcastReceiver desktopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The stored values are replaced on every broadcast, so only the latest temp-file
            // request is kept while the view is paused.
            DesktopView.this.pendingSourceFile = intent.getParcelableExtra("SourceFile");
            DesktopView.this.pendingTempFile = intent.getParcelableExtra("TempFile");
            DesktopView.this.pendingProviderPath = intent.getParcelableExtra("ProviderPath");

            // While paused, nothing more happens here. resumeWindows shows the dialog later, but
            // only if pendingTempFile is non-null.
            if (resumed) {
                // Every watcher is stopped before the dialog opens. The same step is repeated in
                // resumeWindows.
                WatcherRegistry.getInstance().stopAll(getContext());
                showPendingTempFile();
            }
        }
    };
    private BroadcastReceiver taskReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // taskView is null until createTaskView runs in onAttachedToWindow, so broadcasts that
            // arrive earlier are ignored.
            if (taskView != null) {
                taskView.setTaskAdapter(TaskManager.getInstance().getTaskList());

                // The task view is hidden when no task is pending or when the user preference
                // turns it off.
                if (TaskManager.getInstance().getPendingCount() <= 0 || !(AppPreferences.isShowTaskView(getContext()))) {
                    // Only the first WindowResizeOverlay child is looked at. It is removed only if
                    // its window is the task list, and the loop stops at that overlay either way.
                    for (int i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i) instanceof WindowResizeOverlay) {
                            if (((WindowResizeOverlay) getChildAt(i)).getBaseWindowView().getWindowType() == WindowListMode.TaskList) {
                                removeView(getChildAt(i));
                            }
                            break;
                        }
                    }

                    taskView.setVisibility(GONE);

                    requestLayout();

                    ((BaseBrowserActivity) getContext()).invalidateOptionsMenu();

                } else {
                    // Showing is delayed by 250 ms and the pending count is checked again. A task
                    // that finishes within that time therefore never flashes the task view.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TaskManager.getInstance().getPendingCount() > 0) {
                                taskView.setVisibility(VISIBLE);
                                taskView.bringToFront();
                                requestLayout();

                                ((BaseBrowserActivity) getContext()).invalidateOptionsMenu();
                            }
                        }
                    }, 250);
                }
            }
        }
    };

    public DesktopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs only on first launch from onAttachedToWindow. The default window is only written to
     * WindowStore, with provider id -1 and an empty path, and is not added as a view. The restore
     * runnable posted afterwards then reads that row back and opens it like any other saved
     * window.
     */
    private void createDefaultWindows() {
        Rect newWindowRect = getNewWindowRect();

        ViewMode viewMode = AppPreferences.getWindowView(this.getContext());
        SortField sort = AppPreferences.getWindowSort(this.getContext());
        SortOrder direction = AppPreferences.getWindowSortDirection(this.getContext());
        PanelState panelStyle = AppPreferences.getWindowShortcutsStyle(this.getContext());
        boolean showExtensions = AppPreferences.isShowExtensions(this.getContext());
        boolean showThumbnails = AppPreferences.isShowThumbnails(this.getContext());
        boolean showShortcuts = AppPreferences.isShowShortcuts(this.getContext());
        boolean showHidden = AppPreferences.isShowHiddenValues(this.getContext());

        WindowStore windowStore = new WindowStore();
        windowStore.saveWindow(this.getContext(), -1, new Gson().toJson(ProviderPath.createEmpty()), viewMode, sort, direction, panelStyle, showShortcuts, showHidden, showExtensions, showThumbnails, newWindowRect);

        // The maximized state is read again from preferences here because it is stored with the
        // new defaults.
        isMaximized = AppPreferences.isShowMaximized(this.getContext());

        // The two default shortcuts use ids -1 and 0. Any exception while adding them is
        // swallowed, so a failure here does not stop the first-run setup.
        try {
            ShortcutStore shortcutStore = new ShortcutStore();

            shortcutStore.addShortcut(getContext(), -1, "Home", new Gson().toJson(ProviderPath.createEmpty()), null);
            shortcutStore.addShortcut(getContext(), 0, "Internal Storage", new Gson().toJson(ProviderPath.createInternalPath(getContext())), null);

        } catch (Exception e) {
        }

    }

    /**
     * Passes the held values to the dialog and clears them at once. This way a later resumeWindows
     * does not open the same dialog a second time.
     */
    private void showPendingTempFile() {
        TempFileDialog.show((BaseBrowserActivity) getContext(), pendingSourceFile, pendingTempFile, pendingProviderPath);

        pendingTempFile = null;
        pendingSourceFile = null;
        pendingProviderPath = null;
    }

    /**
     * Only WindowView children match; other children with the same id are skipped. It returns null
     * when no window has that id.
     */
    public WindowView findWindowById(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof WindowView && child.getId() == id) {
                return (WindowView) child;
            }
        }

        return null;
    }

    public void clearPending() {
        this.pendingSourceFile = null;
        this.pendingTempFile = null;
        this.pendingProviderPath = null;
    }

    /**
     * menuPopup exists only after onAttachedToWindow. It is raised above all windows before being
     * made visible, so it is not hidden behind them.
     */
    public void showMenuAt(int x, int y) {
        menuPopup.setOffset(x, y);
        menuPopup.bringToFront();
        menuPopup.setVisibility(View.VISIBLE);
    }


    /**
     * Saves the new path as JSON together with its provider id in the row whose id equals the
     * window's view id.
     */
    public void updateWindowPath(int windowId, int pid, ProviderPath path) {
        WindowStore windowStore = new WindowStore();

        windowStore.updateWindowProvider(this.getContext(), windowId, pid, new Gson().toJson(path));
    }


    /**
     * Only BaseWindowView children other than the task view are shown or hidden. The menu, preview
     * frame and toast keep their own visibility. When maximizing, only the window whose id is
     * lastId stays visible; when restoring, every window is shown again.
     */
    public void setMaximized(int lastId, boolean isMaximized) {
        this.isMaximized = isMaximized;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof BaseWindowView && !(child instanceof TaskView)) {
                if (isMaximized) {
                    if (child.getId() == lastId) {
                        child.setVisibility(View.VISIBLE);

                    } else {
                        child.setVisibility(View.GONE);
                    }
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }
        }

        // The task view is raised after the visibility pass so that it stays above the one
        // maximized window.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof TaskView) {
                child.bringToFront();
            }
        }

        ((BaseBrowserActivity) this.getContext()).setToolbarBackVisible(isMaximized);

        // A new layout pass is needed because onLayout sizes windows differently depending on
        // isMaximized.
        requestLayout();
    }

    /**
     * The order matters here. The WindowStore row is created first because its returned id becomes
     * the view id, which later store updates and z-order saving rely on. The view is added before
     * openPath and setActiveWindow so it is already a child when it gets focus and is brought to
     * front.
     */
    public void openWindow(ProviderPath path) {
        Rect newWindowRect = getNewWindowRect();

        ViewMode viewMode = AppPreferences.getWindowView(getContext());
        SortField sort = AppPreferences.getWindowSort(getContext());
        SortOrder direction = AppPreferences.getWindowSortDirection(getContext());
        PanelState panelStyle = AppPreferences.getWindowShortcutsStyle(getContext());
        boolean showExtensions = AppPreferences.isShowExtensions(getContext());
        boolean showThumbnails = AppPreferences.isShowThumbnails(getContext());
        boolean showShortcuts = AppPreferences.isShowShortcuts(getContext());
        boolean showHidden = AppPreferences.isShowHiddenValues(getContext());

        // update the database to include this new window id
        WindowStore windowStore = new WindowStore();
        // Unlike openNewWindow, the row records the provider id of the path being opened.
        // restoreWindow later uses that id to check whether the provider is still mounted.
        int windowId = windowStore.saveWindow(getContext(), path.getProviderId(), new Gson().toJson(path), viewMode, sort, direction, panelStyle, showShortcuts, showHidden, showExtensions, showThumbnails, newWindowRect);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowView mWindow = (WindowView) inflater.inflate(R.layout.window, null, false);

        mWindow.setId(windowId);

        mWindow.setWindowPosition(newWindowRect.left, newWindowRect.top, newWindowRect.right, newWindowRect.bottom);
        mWindow.restoreState(viewMode, sort, direction, panelStyle, showShortcuts, showHidden, showExtensions, showThumbnails);

        addView(mWindow);
        mWindow.openPath(path);

        setActiveWindow(mWindow);

        // While maximized, every other window is hidden so the new one fills the desktop alone.
        if (isMaximized) {
            setMaximized(windowId, true);
        }

        // taskView must already exist, so this requires onAttachedToWindow to have run first.
        if (taskView.getVisibility() == VISIBLE) {
            taskView.bringToFront();
        }
    }

    /**
     * The task view is never removed: closing it only hides it through the activity and asks
     * TaskManager to report the list again. Closing any other window removes the view and deletes
     * its WindowStore row.
     */
    public void closeWindow(BaseWindowView window) {
        final BaseBrowserActivity activity = (BaseBrowserActivity) getContext();

        if (window instanceof TaskView) {
            activity.setTasksVisible(false);

            TaskManager.getInstance().notifyTaskListChanged();

        } else {
            // While maximized, the first other WindowView in child order becomes active and
            // visible. setActiveWindow raises it and hides the rest, so the desktop does not go
            // empty while windows remain.
            if (isMaximized && !(window instanceof TaskView)) {
                activeWindowView = null;

                for (int i = 0; i < this.getChildCount(); i++) {
                    View child = getChildAt(i);

                    if (child instanceof WindowView && child.getId() != window.getId()) {
                        setActiveWindow((WindowView) child);

                        child.setVisibility(View.VISIBLE);

                        break;
                    }
                }

                // Set the back icon invisible
                if (activeWindowView == null) {
                    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);

                    toolbar.setNavigationIcon(null);
                }
            }

            removeView(window);

            // Any open action mode belongs to the window being closed, so it is finished together
            // with it.
            if (window instanceof WindowView && activity.getActionMode() != null) {
                activity.getActionMode().finish();
            }

            WindowStore stateStore = new WindowStore();

            stateStore.removeWindow(getContext(), window.getId());


            if (window instanceof TaskView) {
                activity.setTasksVisible(false);
            }

            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Any failure shows a toast, takes the window off the desktop again and deletes the stored row,
     * so a broken entry is not retried on every launch.
     */
    public void restoreWindow(WindowStore.WindowState windowState) {
        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            WindowView mWindow = (WindowView) inflater.inflate(R.layout.window, null, false);

            // The stored row id is reused as the view id, so later path, position and z-order
            // updates go to the same row.
            mWindow.setId(windowState.windowId);
            mWindow.setWindowPosition(windowState.left, windowState.top, windowState.right, windowState.bottom);
            // windowState.open fills the panel-style argument that openWindow gives from the
            // shortcuts-style preference.
            mWindow.restoreState(windowState.view, windowState.sort, windowState.direction, windowState.open, windowState.showShortcuts, windowState.hidden, windowState.showExtensions, windowState.showThumbnails);

            this.addView(mWindow);

            // Check if the provider this window was on is still mounted..
            IProvider provider = ProviderList.getInstance().getProviderById(windowState.providerId);

            // If the saved provider is missing or unmounted, the window opens the internal path
            // instead of the saved folder.
            if (provider != null && provider.getAccount() != null && provider.getAccount().Mounted) {
                ProviderPath path = new Gson().fromJson(windowState.folder, ProviderPath.class);

                mWindow.openPath(path);
            } else {
                mWindow.openPath(ProviderPath.createInternalPath(this.getContext()));
            }
            // Each restored window becomes active in turn while maximized, so after the loop in
            // onAttachedToWindow the last restored one is active.
            if (isMaximized) {
                activeWindowView = mWindow;
            }

        } catch (Exception e) {
            Toast.makeText(this.getContext(), "Unable to reopen window", Toast.LENGTH_LONG).show();

            // If the view was already added before the failure, findViewById finds it by its id
            // and it is removed. This way no half-built window stays on screen.
            removeView(findViewById(windowState.windowId));

            final WindowStore stateStore = new WindowStore();

            stateStore.removeWindow(this.getContext(), windowState.windowId);
        }
    }

    /**
     * Sets up the resize frame for a window. For example, window bounds (100, 200, 500, 600) with
     * paddingSmall 8 give windowBounds (92, 192, 508, 608) with a zero offset. The frame is
     * returned so the caller can move it through applyWindowOffset and finish with getDragRect.
     */
    public WindowDragPreview beginResize(BaseWindowView window) {
        LayoutMetrics metrics = LayoutMetrics.getInstance();

        offsetX = 0;
        offsetY = 0;

        Rect originalBounds = window.getWindowPosition();
        windowBounds = new Rect(originalBounds.left - metrics.paddingSmall, originalBounds.top - metrics.paddingSmall, originalBounds.right + metrics.paddingSmall, originalBounds.bottom + metrics.paddingSmall);

        resizeFrame.show(getContext(), window, metrics.paddingSmall);
        resizeFrame.setVisibility(View.VISIBLE);

        // onLayout places the frame only while it is visible, so a layout pass is requested once
        // the bounds and visibility are set.
        requestLayout();

        return resizeFrame;
    }

    /**
     * Pairs with unregisterReceivers, which takes off the same two receiver objects and also stops
     * all watchers.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(desktopReceiver, new IntentFilter("DesktopListener"));
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(taskReceiver, new IntentFilter("TaskListener"));
    }

    /**
     * Only WindowView children are matched, and the search stops at the first match. The call does
     * nothing when the id is not found.
     */
    public void closeWindowById(int windowId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof WindowView && child.getId() == windowId) {
                this.closeWindow((BaseWindowView) child);

                break;
            }
        }
    }

    /**
     * Clamps the drag offset so that at least minVisibleEdge pixels of the frame stay inside the
     * view on every side. For example, with width 1080, windowBounds.right 1000, minVisibleEdge 48
     * and offsetX 200, 1000 - 48 + 200 = 1152 exceeds 1080, so offsetX becomes 1080 - 1000 + 48 =
     * 128. The right edge then lands at 1128, leaving exactly 48 px visible. The left and top
     * checks run last, so they win when a frame is too large for both limits. With no windowBounds
     * the offsets are stored unclamped.
     */
    public void applyWindowOffset(int offsetX, int offsetY) {
        LayoutMetrics metrics = LayoutMetrics.getInstance();

        if (windowBounds != null) {
            if (windowBounds.right - metrics.minVisibleEdge + offsetX > getWidth()) {
                offsetX = getWidth() - windowBounds.right + metrics.minVisibleEdge;
            }

            if (windowBounds.bottom - metrics.minVisibleEdge + offsetY > getHeight()) {
                offsetY = getHeight() - windowBounds.bottom + metrics.minVisibleEdge;
            }

            if (windowBounds.left + metrics.minVisibleEdge + offsetX < 0) {
                offsetX = -windowBounds.left - metrics.minVisibleEdge;
            }

            if (windowBounds.top + metrics.minVisibleEdge + offsetY < 0) {
                offsetY = -windowBounds.top - metrics.minVisibleEdge;
            }
        }

        // The clamped values are stored so that onLayout and getDragRect use the same offset.
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        requestLayout();
    }

    /**
     * Icons are cleared before the view counts as resumed. A held temp file is then shown, which
     * covers broadcasts that came in while stopUpdates was in effect.
     */
    public void resumeWindows() {
        if (iconsDirty) {
            TaskManager.getInstance().clearIconCache();

            iconsDirty = false;
        }

        resumed = true;

        if (pendingTempFile != null) {
            WatcherRegistry.getInstance().stopAll(getContext());

            this.showPendingTempFile();
        }
    }

    public void pauseWindows() {
    }

    /**
     * Asks each WindowView to refresh; other children are not touched.
     */
    public void updateWindowContents() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof WindowView) {
                ((WindowView) child).refresh();
            }
        }
    }

    /**
     * Broadcasts received after this are only stored, not shown, until the next resumeWindows.
     */
    public void stopUpdates() {
        resumed = false;
    }

    /**
     * Watchers are stopped along with the receivers, because no pending dialog can be shown after
     * this point.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(desktopReceiver);
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(taskReceiver);

        WatcherRegistry.getInstance().stopAll(this.getContext());
    }

    public BaseWindowView getActiveWindowView() {
        return activeWindowView;
    }

    /**
     * The field is overwritten from preferences on every call, so a state set only through
     * setMaximized is lost. For example, after setMaximized(id, true) with the preference false,
     * this returns false and isMaximized becomes false.
     */
    public boolean getIsMaximized() {
        isMaximized = AppPreferences.isShowMaximized(getContext());

        return isMaximized;
    }

    public CascadingMenu getMenuPopup() {
        return menuPopup;
    }

    /**
     * Cascades new windows by 30dp. The first call seeds a rect from (-paddingSmall,
     * -paddingSmall) to (windowWidth, windowHeight). With no WindowView open, the last rect is reused
     * unchanged. Otherwise each edge shifts by 30dp, and an axis that passes the view edge wraps
     * back to -paddingSmall with the previous size. For example, with paddingSmall 8, 30dp = 90 px
     * and a 1080 px wide view, a rect from 700 to 1100 moves to 790..1190. Since 1182 > 1080, it
     * wraps to -8..392. The stored rect itself is returned, so callers must not modify it.
     */
    public Rect getNewWindowRect() {
        LayoutMetrics metrics = LayoutMetrics.getInstance();
        int boundsOffset = LayoutMetrics.getInstance().paddingSmall;

        if (lastWindowRect == null) {
            lastWindowRect = new Rect(-boundsOffset, -boundsOffset, metrics.windowWidth, metrics.windowHeight);

        } else if (getOpenWindows() == 0) {
            return lastWindowRect;

        } else {
            Rect newWindowRect = new Rect(lastWindowRect);

            // The 30 dp step is converted to pixels for each edge, so the rect keeps its size
            // while moving down and to the right.
            newWindowRect.left += metrics.dpToPixels(getContext(), 30);
            newWindowRect.top += metrics.dpToPixels(getContext(), 30);
            newWindowRect.right += metrics.dpToPixels(getContext(), 30);
            newWindowRect.bottom += metrics.dpToPixels(getContext(), 30);

            if (newWindowRect.right - boundsOffset > getWidth()) {
                newWindowRect.left = -boundsOffset;
                newWindowRect.right = newWindowRect.left + lastWindowRect.width();
            }

            if (newWindowRect.bottom - boundsOffset > getHeight()) {
                newWindowRect.top = -boundsOffset;
                newWindowRect.bottom = newWindowRect.top + lastWindowRect.height();
            }

            // A copy is stored so the next call cascades from this position. The same object is
            // also returned below.
            lastWindowRect = new Rect(newWindowRect);
        }

        return lastWindowRect;
    }

    /**
     * Counts only WindowView children. getNewWindowRect uses this count to decide whether to
     * restart the cascade.
     */
    public int getOpenWindows() {
        int count = 0;

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WindowView) {
                count++;
            }
        }

        return count;
    }

    public MessageToast getRomaToast() {
        return romaToast;
    }

    /**
     * The task view is found by scanning the children rather than reading the field. It returns
     * null until createTaskView has added the view.
     */
    public TaskView getTaskView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof TaskView) {
                return (TaskView) child;
            }
        }

        return null;
    }

    /**
     * Delegates the mount check to each WindowView in child order.
     */
    public void ensureProvidersMounted() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof WindowView) {
                ((WindowView) child).ensureProviderMounted();
            }
        }
    }

    /**
     * Same steps as openWindow, but with an empty path and provider id -1. The extra
     * saveOpenWindows at the end records child order after setMaximized and the task view may have
     * been raised again.
     */
    public void openNewWindow() {
        Rect newWindowRect = getNewWindowRect();

        ViewMode viewMode = AppPreferences.getWindowView(getContext());
        SortField sort = AppPreferences.getWindowSort(getContext());
        SortOrder direction = AppPreferences.getWindowSortDirection(getContext());
        PanelState panelStyle = AppPreferences.getWindowShortcutsStyle(getContext());
        ProviderPath path = ProviderPath.createEmpty();
        boolean showExtensions = AppPreferences.isShowExtensions(getContext());
        boolean showThumbnails = AppPreferences.isShowThumbnails(getContext());
        boolean showShortcuts = AppPreferences.isShowShortcuts(getContext());
        boolean showHidden = AppPreferences.isShowHiddenValues(getContext());

        // update the database to include this new window id
        final WindowStore windowStore = new WindowStore();
        final int windowId = windowStore.saveWindow(getContext(), -1, new Gson().toJson(path), viewMode, sort, direction, panelStyle, showShortcuts, showHidden, showExtensions, showThumbnails, newWindowRect);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final WindowView mWindow = (WindowView) inflater.inflate(R.layout.window, null, false);

        mWindow.setId(windowId);

        mWindow.setWindowPosition(newWindowRect.left, newWindowRect.top, newWindowRect.right, newWindowRect.bottom);
        mWindow.restoreState(viewMode, sort, direction, panelStyle, showShortcuts, showHidden, showExtensions, showThumbnails);

        addView(mWindow);
        mWindow.openPath(path);

        setActiveWindow(mWindow);

        if (isMaximized) {
            setMaximized(windowId, true);
        }

        if (taskView.getVisibility() == VISIBLE) {
            taskView.bringToFront();
        }

        saveOpenWindows();
    }

    /**
     * Without a saved position, the task view is centred. For example, widthPixels 1080 and
     * taskViewWidth 800 give left 140, while usableHeightPixels 1800 and taskViewHeight 1200 give top
     * 300. The result is Rect(140, 300, 940, 1500).
     */
    public void createTaskView() {
        LayoutMetrics metrics = LayoutMetrics.getInstance();

        // Check if the taskwindow position has been set or not
        String taskWindowPos = AppPreferences.getTaskWindowPosition(this.getContext());
        Rect windowRect = null;

        // A saved position is a JSON Rect string. It is null when the user has never placed the
        // task view.
        if (taskWindowPos == null) {
            int left = (metrics.widthPixels - metrics.taskViewWidth) / 2;
            int top = (metrics.usableHeightPixels - metrics.taskViewHeight) / 2;
            int right = left + metrics.taskViewWidth;
            int bottom = top + metrics.taskViewHeight;

            windowRect = new Rect(left, top, right, bottom);

        } else {
            windowRect = new Gson().fromJson(taskWindowPos, Rect.class);
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        taskView = (TaskView) inflater.inflate(R.layout.tasklist, null, false);
        taskView.setWindowPosition(windowRect.left, windowRect.top, windowRect.right, windowRect.bottom);
        taskView.onDragFinished();
        taskView.setWindowType(WindowListMode.TaskList);
        // The task view starts hidden, and taskReceiver shows it once tasks are pending.
        taskView.setVisibility(View.GONE);

        addView(taskView);
    }

    public void clearMenu() {
        menuPopup.hide();
    }

    /**
     * Requires createTaskView to have run; before that taskView is null.
     */
    public boolean isTaskViewVisible() {
        return taskView.getVisibility() == View.VISIBLE;
    }

    /**
     * Each window's z-order is its index among all children. The menu, preview frame, toast and
     * overlays also take up indices, so the stored numbers can have gaps, though their order still
     * matches the stacking.
     */
    public void saveOpenWindows() {
        final WindowStore windowStore = new WindowStore();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof BaseWindowView) {
                windowStore.updateWindowZOrder(this.getContext(), child.getId(), i);
            }
        }
    }

    /**
     * Hides the preview and returns the final frame bounds. For example, windowBounds (92, 192,
     * 508, 608) with offset (40, -10) give (132, 182, 548, 598). windowBounds must have been set
     * by beginResize.
     */
    public Rect getDragRect() {
        resizeFrame.hidePreview();

        return new Rect(windowBounds.left + offsetX, windowBounds.top + offsetY, windowBounds.right + offsetX, windowBounds.bottom + offsetY);
    }

    /**
     * Passes the shortcut refresh on to every WindowView.
     */
    public void refreshShortcuts() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof WindowView) {
                ((WindowView) child).refreshShortcuts();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LayoutMetrics metrics = LayoutMetrics.getInstance();

        // Metrics are refreshed before anything reads sizes such as paddingSmall or the task view
        // dimensions.
        metrics.refresh(getContext());

        isMaximized = getIsMaximized();

        // The first-time flag is cleared right after the defaults are written, so the defaults are
        // created only once.
        if (AppPreferences.isFirstTime(getContext())) {
            createDefaultWindows();

            AppPreferences.setFirstTime(getContext(), false);
        }

        // Reopen the saved windows once the view is attached
        this.post(new Runnable() {
            @Override
            public void run() {
                WindowStore windowStore = new WindowStore();

                for (WindowStore.WindowState windowState : windowStore.getWindows(getContext())) {
                    restoreWindow(windowState);

                    setMaximized(windowState.windowId, isMaximized);
                }
            }
        });

        // These three helper children must exist before the first onLayout, which uses menuPopup
        // and romaToast without null checks.
        menuPopup = new CascadingMenu(this.getContext());
        menuPopup.setVisibility(GONE);
        this.addView(menuPopup);

        resizeFrame = new WindowDragPreview(this.getContext());
        resizeFrame.setVisibility(GONE);
        this.addView(resizeFrame);

        romaToast = new MessageToast(this.getContext());
        romaToast.setVisibility(GONE);
        this.addView(romaToast);

        createTaskView();

        // Asks TaskManager to announce its task list now that the task view exists and can be
        // shown or hidden.
        TaskManager.getInstance().notifyTaskListChanged();
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean success = true;

        switch (event.getAction()) {
            // Returning true for ACTION_DRAG_STARTED tells Android this view wants the rest of the
            // drag's events. The start point is reset so that a stale point from an earlier drag
            // is not reused.
            case DragEvent.ACTION_DRAG_STARTED:
                dragStartPoint = null;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Only the first location is kept; later locations do not move the window until
                // the drop.
                if (dragStartPoint == null) {
                    dragStartPoint = new PointF(event.getX(), event.getY());

                }

                break;
            // The dragged window travels as the drag's local state. The new position is its old
            // position plus the pointer movement. For example, rect.left 100 with start x 300 and
            // drop x 420 gives left 220, while the width and height stay the same.
            case DragEvent.ACTION_DROP:
                BaseWindowView window = (BaseWindowView) event.getLocalState();

                if (window != null) {
                    dragCurrentPoint = new PointF(event.getX(), event.getY());
                    Rect rect = window.getWindowPosition();

                    // With no location events, start and current are the same point, so the move
                    // is zero and a full-view WindowResizeOverlay is added instead.
                    if (dragStartPoint == null) {
                        dragStartPoint = dragCurrentPoint;

                        dragGhost = new WindowResizeOverlay(getContext(), window, rect);

                        addView(dragGhost);
                    }

                    int left = rect.left + (int) (dragCurrentPoint.x - dragStartPoint.x);
                    int top = rect.top + (int) (dragCurrentPoint.y - dragStartPoint.y);

                    window.setWindowPosition(left, top, left + window.getWidth(), top + window.getHeight());

                    window.setVisibility(VISIBLE);

                    DesktopView desktopView = (DesktopView) this.findViewById(R.id.DesktopView);

                    desktopView.requestLayout();
                }

                break;
            // Every other action, including entered, exited and ended, gets the superclass result.
            default:
                success = super.onDragEvent(event);
        }

        return success;
    }

    @Override
    public void onLayout(boolean changed, int left, int top,
                             int right, int bottom) {

        LayoutMetrics metrics = LayoutMetrics.getInstance();

        // The menu is always sized to the whole view, and the toast to its own rect, whatever the
        // window mode.
        menuPopup.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        menuPopup.layout(0, 0,
                menuPopup.getMeasuredWidth(),
                menuPopup.getMeasuredHeight());


        Rect childRect = romaToast.getRect();

        romaToast.measure(MeasureSpec.makeMeasureSpec(childRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childRect.height(), MeasureSpec.EXACTLY));
        romaToast.layout(childRect.left,
                childRect.top,
                childRect.left + romaToast.getMeasuredWidth(),
                childRect.top + romaToast.getMeasuredHeight());

        // In maximized mode, only the task view keeps its own rect. Visible WindowViews fill the
        // view, and hidden ones are not laid out at all.
        if (this.isMaximized) {
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                if (child instanceof TaskView) {
                    TaskView windowView = (TaskView) child;
                    Rect taskRect = windowView.getWindowPosition();
                    boolean hasChanged = false;

                    // Prevent the window from going off of the screen..
                    if (taskRect.right > getWidth() + metrics.paddingSmall) {
                        taskRect.offsetTo((getWidth() + metrics.paddingSmall) - taskRect.width(), taskRect.top);

                        // A rect wider than the view plus its padding would start left of
                        // -paddingSmall. Its left edge is pinned there instead, so it becomes
                        // narrower.
                        if (taskRect.left < -metrics.paddingSmall) {
                            taskRect.left = -metrics.paddingSmall;
                        }

                        hasChanged = true;
                    }

                    if (taskRect.bottom > getHeight() + metrics.paddingSmall) {
                        taskRect.offsetTo(taskRect.left, (getHeight() + metrics.paddingSmall) - taskRect.height());

                        if (taskRect.top < -metrics.paddingSmall) {
                            taskRect.top = -metrics.paddingSmall;
                        }

                        hasChanged = true;
                    }

                    child.measure(MeasureSpec.makeMeasureSpec(taskRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(taskRect.height(), MeasureSpec.EXACTLY));

                    child.layout(taskRect.left,
                            taskRect.top,
                            taskRect.right,
                            taskRect.bottom);

                    // The task view is told through onDragFinished only when its rect was actually
                    // moved.
                    if (hasChanged) {
                        windowView.onDragFinished();
                    }

                } else if (child instanceof WindowResizeOverlay) {
                    child.layout(left, top, right, bottom);

                } else if (child instanceof WindowView && child.getVisibility() == View.VISIBLE) {
                    child.measure(MeasureSpec.makeMeasureSpec(right, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom, MeasureSpec.EXACTLY));

                    child.layout(0, 0, right, bottom);


                } else if (child instanceof WindowDragPreview && child.getVisibility() == View.VISIBLE) {
                    child.measure(MeasureSpec.makeMeasureSpec(windowBounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowBounds.height(), MeasureSpec.EXACTLY));

                    child.layout(windowBounds.left + offsetX,
                            windowBounds.top + offsetY,
                            windowBounds.right + offsetX,
                            windowBounds.bottom + offsetY);
                }
            }

        } else {
            // In normal mode, every BaseWindowView, visible or not, is measured and placed at its
            // own window rect after the same clamping to the view.
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                boolean hasChanged = false;

                if (child instanceof BaseWindowView) {
                    BaseWindowView windowView = (BaseWindowView) child;
                    Rect windowRect = windowView.getWindowPosition();

                    // Prevent the window from going off of the screen..
                    if (windowRect.right > getWidth() + metrics.paddingSmall) {
                        windowRect.offsetTo((getWidth() + metrics.paddingSmall) - windowRect.width(), windowRect.top);

                        if (windowRect.left < -metrics.paddingSmall) {
                            windowRect.left = -metrics.paddingSmall;
                        }

                        hasChanged = true;
                    }

                    if (windowRect.bottom > getHeight() + metrics.paddingSmall) {
                        windowRect.offsetTo(windowRect.left, (getHeight() + metrics.paddingSmall) - windowRect.height());

                        if (windowRect.top < -metrics.paddingSmall) {
                            windowRect.top = -metrics.paddingSmall;
                        }

                        hasChanged = true;
                    }

                    child.measure(MeasureSpec.makeMeasureSpec(windowRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowRect.height(), MeasureSpec.EXACTLY));

                    child.layout(windowRect.left,
                            windowRect.top,
                            windowRect.right,
                            windowRect.bottom);

                } else if (child instanceof WindowDragPreview) {
                    if (child.getVisibility() == View.VISIBLE) {
                        child.measure(MeasureSpec.makeMeasureSpec(windowBounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowBounds.height(), MeasureSpec.EXACTLY));

                        child.layout(windowBounds.left + offsetX,
                                windowBounds.top + offsetY,
                                windowBounds.right + offsetX,
                                windowBounds.bottom + offsetY);
                    }
                } else if (child instanceof WindowResizeOverlay) {
                    child.layout(left, top, right, bottom);
                }

                // Windows that were pushed back on screen are notified through onDragFinished.
                if (hasChanged) {
                    ((BaseWindowView) child).onDragFinished();
                }
            }
        }
    }

    /**
     * The task view can be focused but is never stored as activeWindowView. Raising the chosen
     * window and then the task view keeps the task list on top.
     */
    public void setActiveWindow(BaseWindowView window) {
        if (!(window instanceof TaskView)) {
            activeWindowView = window;

            window.bringToFront();
        }

        TaskView taskView = getTaskView();

        if (taskView != null) {
            taskView.bringToFront();
        }

        // Exactly the passed window gets focus, and all other window views lose it.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof BaseWindowView) {
                ((BaseWindowView) child).setFocus(child == window);
            }
        }

        // While maximized, activating a window also hides the others so it is the only one
        // visible.
        if (isMaximized && !(window instanceof TaskView)) {
            setMaximized(window.getId(), true);
        }

        // bringToFront changed the child order, so the z-order is saved after the reordering.
        saveOpenWindows();

        // Each window is redrawn and laid out again so its focus state shows.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);

            if (child instanceof BaseWindowView) {
                child.invalidate();
                child.requestLayout();
            }
        }
    }

    /**
     * Only recorded here; resumeWindows acts on the flag.
     */
    public void setIconsDirty(boolean isDirty) {
        iconsDirty = isDirty;
    }

    /**
     * The rect is copied so that later changes to the caller's Rect do not move the cascade origin
     * used by getNewWindowRect.
     */
    public void setLastWindowRect(Rect rect) {
        this.lastWindowRect = new Rect(rect);
    }
}
