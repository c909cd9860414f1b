/*
 * Computes screen-dependent sizes for windows, the task view, the shortcut panel and padding, and
 * caches them in one shared instance with public fields. refresh reads the display metrics, theme
 * and configuration and derives pixel sizes from density. It then picks window and panel sizes by
 * screen size class. Callers read the fields afterwards, so refresh must run before they are used
 * and again after the display changes. detectOrientation records the natural orientation and also
 * runs at the start of refresh.
 */
package net.mideren.filemanagerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class LayoutMetrics {
    private static LayoutMetrics instance;

    public static LayoutMetrics getInstance() {
        if (instance == null) {
            instance = new LayoutMetrics();
        }

        return instance;
    }

    public int orientationMode; // natural orientation: 1=portrait 2=landscape
    public int widthPixels;
    public int usableHeightPixels;
    public int dpWidth;
    public int dpHeight;
    public int taskViewWidth;
    public int taskViewHeight;
    public int windowWidth;
    public int windowHeight;
    public int minWindowWidth;
    public int shortcutPanelWidth;
    public int gridRows;
    public int gridColumns;
    public int defaultGridRows;
    public int defaultGridColumns;
    public int minWindowHeight;
    public int marginSmall;
    public int dragSlop;
    public int borderWidth;
    public int windowPadding;
    public int paddingMedium;
    public int minVisibleEdge;
    public int paddingSmall;

    public boolean isWideScreen;
    public boolean isLargeScreen;
    public boolean isPortrait;
    public float density;
    public float fontScale;
    public int screenLayoutSize;

    /**
     * Scales by the current density and truncates: 5 dp at density 2.75 is 13.75, giving 13
     * pixels.
     */
    public int dpToPixels(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale);
        return pixels;
    }

    public void refresh(Context context) {
        TypedValue tv = new TypedValue();

        detectOrientation(context);

        // The mask keeps only the size-class bits of screenLayout, which the branches below
        // compare against.
        screenLayoutSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        density = metrics.density;
        // Dividing pixels by dots per inch gives the size in inches, so isWideScreen compares
        // physical dimensions rather than pixel counts.
        float physicalHeight = ((float) metrics.heightPixels / metrics.ydpi);
        float physicalWidth = ((float) metrics.widthPixels / metrics.xdpi);

        int actionBarHeight;
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // actionBarSize is a theme attribute; complexToDimensionPixelSize turns its packed
        // dimension into pixels for the current metrics.
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);

        widthPixels = metrics.widthPixels;
        // Subtracts the action bar and status bar: 2000 px tall, minus 168 and 72, leaves 1760.
        usableHeightPixels = metrics.heightPixels - actionBarHeight - statusBarHeight;

        // The cast truncates: 1080 px at density 2.75 gives 392 dp.
        dpWidth = (int) ((float) metrics.widthPixels / density);
        dpHeight = (int) ((float) metrics.heightPixels / density);

        isWideScreen = physicalWidth > physicalHeight;
        fontScale = context.getResources().getConfiguration().fontScale;

        // Fixed dp values scaled by density and truncated; at density 2.75, borderWidth is 5 and
        // windowPadding is 46.
        borderWidth = (int) (2 * density);
        windowPadding = (int) (17 * density);
        paddingMedium = (int) (12 * density);
        minVisibleEdge = (int) (21 * density);
        paddingSmall = (int) (10 * density);

        // isPortrait is assigned only in this small-screen branch, so other size classes keep
        // whatever value it already had.
        if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            isPortrait = false;
            if (isWideScreen) {
                windowWidth = (int) (widthPixels * .9);
                windowHeight = (int) (usableHeightPixels * .8);
            } else {
                windowWidth = widthPixels - dpToPixels(context, 5);
                windowHeight = (int) (usableHeightPixels * .9);
            }
            // Width adds padding on both sides: 480 x 760 usable with paddingSmall 15 gives a task
            // view of 510 x 288.
            taskViewWidth = Math.min(widthPixels, usableHeightPixels) + paddingSmall * 2;
            taskViewHeight = (int) (Math.min(widthPixels, usableHeightPixels) * .6);
            isLargeScreen = false;
            shortcutPanelWidth = (int) (70 * density);
        } else if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            windowWidth = (int) (widthPixels * .9);
            windowHeight = (int) (usableHeightPixels * .8);
            taskViewWidth = Math.min(widthPixels, usableHeightPixels);
            taskViewHeight = (int) (Math.min(widthPixels, usableHeightPixels) * .6);
            isLargeScreen = true;
            shortcutPanelWidth = (int) (110 * density);
        } else if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            windowWidth = (int) (widthPixels * .8);
            windowHeight = (int) (usableHeightPixels * .8);
            taskViewWidth = (int) (500 * density);
            taskViewHeight = (int) (250 * density);
            isLargeScreen = true;
            shortcutPanelWidth = (int) (160 * density);
        } else { // Xlarge
            windowWidth = (int) (widthPixels * .8);
            windowHeight = (int) (usableHeightPixels * .8);
            taskViewWidth = (int) (600 * density);
            taskViewHeight = (int) (300 * density);
            isLargeScreen = true;
            shortcutPanelWidth = (int) (180 * density);
        }

        // Set after the branches, so the minimums are the same for every size class.
        minWindowHeight = (int) (150 * density);
        minWindowWidth = (int) (250 * density);
        marginSmall = dpToPixels(context, 5);
        dragSlop = (int) (10 * density);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to defaultGridRows and defaultGridColumns, which refresh never assigns, so
        // these are 0 unless other code sets them first.
        gridRows = prefs.getInt("prefGridSizeRows", defaultGridRows);
        gridColumns = prefs.getInt("prefGridSizeColumns", defaultGridColumns);
    }

    public void onReset() {
    }

    /**
     * Compares display rotation with the reported orientation. Landscape at 0 or 180 degrees, or
     * portrait at 90 or 270, means the natural position is landscape. Every other combination,
     * including an undefined or square orientation, counts as portrait.
     */
    public void detectOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Natural position is Landscape
            orientationMode = Configuration.ORIENTATION_LANDSCAPE;
        } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Natural position is Landscape
            orientationMode = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            // Natural position is Portrait
            orientationMode = Configuration.ORIENTATION_PORTRAIT;
        }

    }
}
