/*
 * Static accessors for user settings held in the app's default SharedPreferences. Each getter
 * reads one key and supplies its own fallback when the key is unset. A few fallbacks come from
 * string resources and count as true only when they equal "true" exactly. Enum getters convert the
 * stored text with valueOf, so a stored string must match a constant name. Setters go through
 * private helpers that commit synchronously, and two values are fixed numbers rather than stored
 * settings.
 */
package net.mideren.filemanagerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.types.ViewMode;

public class AppPreferences {
    public static boolean isShowHiddenValues(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefWindowShowHiddenValues", false);
    }

    public static boolean isShowButtonText(Context context) {
        // The resource fallback is case-sensitive: a value of "True" or "yes" yields false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefToolbarShowButtonText", context.getString(R.string.show_button_text).equals("true"));
    }

    public static boolean isShowAppTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefToolbarShowAppTitle", context.getString(R.string.show_app_title).equals("true"));
    }

    public static PanelState getWindowShortcutsStyle(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no PanelState constant;
        // with nothing stored, "Open" is converted, so it must stay a constant name.
        return PanelState.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("prefWindowShortcutsStyle", "Open"));
    }

    public static boolean isShowShortcuts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefWindowShowShortcuts", true);
    }

    public static ViewMode getWindowView(Context context) {
        // Same valueOf rule: renaming a ViewMode constant makes a previously stored old name
        // throw.
        return ViewMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("prefWindowView", "Icon"));
    }

    public static boolean isClearUponExiting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefClearUponExiting", true);
    }

    public static boolean isVerifyCopy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefVerifyCopy", false);
    }

    public static boolean isVerifyMove(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefVerifyMove", false);
    }

    public static boolean isVerifyTempFile(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefVerifyTempFile", false);
    }

    /**
     * A fixed 60,000 ms, one minute, with no preference read.
     */
    public static int getTimeoutMillis(Context context) {
        return 60_000;
    }

    /**
     * Likewise a fixed 4096, not read from preferences.
     */
    public static int getBufferSize(Context context) {
        return 4096;
    }

    public static boolean isFirstTime(Context context) {
        // Reports true until setFirstTime stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IsFirstTime", true);
    }

    public static void setFirstTime(Context context, boolean isFirstTime) {
        putBoolean(context, "IsFirstTime", isFirstTime);
    }

    public static boolean isTermsAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TermsAccepted", false);
    }

    public static void setTermsAccepted(Context context, boolean isTermsAccepted) {
        putBoolean(context, "TermsAccepted", isTermsAccepted);
    }

    public static boolean isShowTaskView(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowTaskView", true);
    }

    public static String getTaskWindowPosition(Context context) {
        // Returns null, not an empty string, when no position has been saved, so callers must
        // check for null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("TaskWindowPosition", null);
    }

    public static boolean isShowThumbnails(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefWindowShowThumbnails", false);
    }

    public static boolean isShowExtensions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefWindowShowExtensions", false);
    }

    public static boolean isShowMaximized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowMaximized", context.getString(R.string.show_maximized).equals("true"));
    }

    public static void setShowMaximized(Context context, boolean showMaximized) {
        putBoolean(context, "ShowMaximized", showMaximized);
    }

    public static SortField getWindowSort(Context context) {
        // Same valueOf rule for SortField, with "Name" used when nothing is stored.
        return SortField.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("prefWindowSort", "Name"));
    }

    public static ViewMode getSearchViewType(Context context) {
        return ViewMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("SearchViewType", "Detail"));
    }

    public static void setSearchViewType(Context context, ViewMode searchViewType) {
        // Stores toString() while the getter parses with valueOf, so the round trip relies on
        // toString returning the constant name, which an enum does unless it overrides it.
        putString(context, "SearchViewType", searchViewType.toString());
    }

    public static SortOrder getWindowSortDirection(Context context) {
        return SortOrder.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("prefWindowSortDirection", "Ascending"));
    }

    public static boolean isOpenCloudFilesLocally(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("OpenCloudFilesLocally", false);
    }

    public static void setOpenCloudFilesLocally(Context context, boolean isOpenCloudFilesLocally) {
        putBoolean(context, "OpenCloudFilesLocally", isOpenCloudFilesLocally);
    }

    public static int getAccessRequiredWindowId(Context context) {
        // 0 is returned when nothing is stored, which cannot be told apart from a stored id of 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("AccessRequiredWindowId", 0);
    }

    public static void setAccessRequiredWindowId(Context context, int windowId) {
        putInt(context, "AccessRequiredWindowId", windowId);
    }

    public static String getAccessRequiredProviderPath(Context context) {
        // Empty string, not null, when unset, unlike getTaskWindowPosition.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("AccessRequiredProviderPath", "");
    }

    public static void setAccessRequiredProviderPath(Context context, String path) {
        putString(context, "AccessRequiredProviderPath", path);
    }

    public static int getAccessRequiredTaskId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("AccessRequiredTaskId", 0);
    }

    public static void setAccessRequiredTaskId(Context context, int taskId) {
        putInt(context, "AccessRequiredTaskId", taskId);
    }

    public static void setLatestVersion(Context context, int latestVersion) {
        putInt(context, "LatestVersion", latestVersion);
    }

    private static void putString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so a getter called right after sees
        // the new value.
        editor.commit();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static void putInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // Same synchronous commit pattern as putString, used for the int keys such as the
        // access-required ids.
        editor.commit();
    }
}
