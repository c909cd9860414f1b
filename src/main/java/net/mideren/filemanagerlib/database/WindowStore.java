/*
 * Persists the state of each file panel window in the windows table: provider and folder, bounds,
 * view and sort settings, display flags and a stacking order. saveWindow inserts a row and returns
 * its id, which the update methods and removeWindow then use to change or delete that row, while
 * getWindows reads every row back in z_order into WindowState objects. Enum settings are stored as
 * their toString text and parsed back with valueOf, and booleans are stored as 1 or 0. Folders of
 * the internal and external providers are written in relative form and resolved to absolute form
 * on read. Each method opens and closes its own database connection.
 */
package net.mideren.filemanagerlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.types.PanelState;
import net.mideren.filemanagerlib.types.SortField;
import net.mideren.filemanagerlib.types.SortOrder;
import net.mideren.filemanagerlib.types.ViewMode;

public class WindowStore {
    /**
     * Inserts a new window row and returns its id; insertWithOnConflict yields -1 if the insert
     * fails. z_order is not written here; updateWindowZOrder sets it.
     */
    public int saveWindow(Context context, int providerType, String folder,
                          ViewMode viewMode, SortField sortField,
                          SortOrder sortDirection,
                          PanelState open, boolean shortcuts, boolean hidden,
                          boolean extensions, boolean thumbnails, Rect bounds) {

        long id;
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();

            // A null folder is stored as null and skips the provider lookup. Otherwise
            // providerType must name a registered provider, because its display name is read
            // directly.
            if (folder != null) {
                IProvider provider = ProviderList.getInstance().getProviderById(providerType);
                if (provider.getDisplayName().equals("internal") || provider.getDisplayName().equals("external")) {
                    Gson gson = new Gson();
                    // Stores the relative form of the folder path so getWindows can resolve it
                    // back to absolute form.
                    folder = gson.toJson(ProviderPath.toRelativePath(gson.fromJson(folder, ProviderPath.class)));
                }
            }


            values.put("provider", providerType);
            values.put("folder", folder);
            // Enum values go in as their toString text, which getWindows parses with valueOf, so
            // toString on each of these enums must return the constant name.
            values.put("view", viewMode.toString());
            values.put("sort", sortField.toString());
            values.put("direction", sortDirection.toString());
            values.put("open", open.toString());
            // Booleans are stored as 1 or 0 and read back by comparing with 1.
            values.put("hidden", hidden ? 1 : 0);
            values.put("shortcuts", shortcuts ? 1 : 0);
            values.put("extensions", extensions ? 1 : 0);
            values.put("thumbnails", thumbnails ? 1 : 0);
            values.put("left", bounds.left);
            values.put("top", bounds.top);
            values.put("right", bounds.right);
            values.put("bottom", bounds.bottom);
            id = db.insertWithOnConflict("windows", "id", values,
                    SQLiteDatabase.CONFLICT_FAIL);
        } finally {
            if (db != null) {
                db.close();
            }
        }


        // The long row id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
        return (int) id;
    }

    /**
     * Returns all saved windows in ascending z_order, or an empty list when none are saved.
     */
    public ArrayList<WindowState> getWindows(Context context) {
        ArrayList<WindowState> windows = new ArrayList<WindowState>();
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getReadableDatabase();

            // The column order here fixes the indexes read below, for example index 10 is
            // shortcuts and 11 is open, so the query and the reads must change together.
            String sql =
                    "select id, provider, folder, left, top, right, bottom, view, sort, direction, " +
                            "shortcuts, open, hidden, extensions, thumbnails from windows order by " +
                            "z_order";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    WindowState state = new WindowState();
                    state.windowId = cursor.getInt(0);
                    state.providerId = cursor.getInt(1);
                    state.folder = cursor.getString(2);
                    state.left = cursor.getInt(3);
                    state.top = cursor.getInt(4);
                    state.right = cursor.getInt(5);
                    state.bottom = cursor.getInt(6);
                    // valueOf throws IllegalArgumentException if the stored text does not name a
                    // constant, and that aborts the whole read.
                    state.view = ViewMode.valueOf(cursor.getString(7));
                    state.sort = SortField.valueOf(cursor.getString(8));
                    state.direction = SortOrder.valueOf(cursor.getString(9));
                    state.showShortcuts = cursor.getInt(10) == 1;
                    state.open = PanelState.valueOf(cursor.getString(11));
                    state.hidden = cursor.getInt(12) == 1;
                    state.showExtensions = cursor.getInt(13) == 1;
                    state.showThumbnails = cursor.getInt(14) == 1;

                    IProvider simpleProvider = ProviderList.getInstance().getProviderById(state.providerId);
                    // Unlike getShortcuts, a window whose provider is not registered is still
                    // returned, with its folder left unresolved.
                    if (simpleProvider != null) {
                        if (simpleProvider.getDisplayName().equals("internal") || simpleProvider.getDisplayName().equals("external")) {
                            // resolve if the path is relative
                            Gson gson = new Gson();
                            ProviderPath path = gson.fromJson(state.folder, ProviderPath.class);
                            path = ProviderPath.resolveAbsolute(context, path);
                            state.folder = gson.toJson(path);
                        }
                    }

                    windows.add(state);
                }
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return windows;
    }

    /**
     * Deletes the row with this id; an unknown id deletes nothing.
     */
    public void removeWindow(Context context, int windowId) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            db.execSQL("DELETE FROM windows WHERE id = " + windowId);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Sets the stacking value used by the ORDER BY in getWindows; lower values come first in the
     * returned list.
     */
    public void updateWindowZOrder(Context context, int windowId, int zOrder) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            db.execSQL("UPDATE windows SET z_order = " + zOrder + " WHERE id = " + windowId);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Switches the window to another provider and folder. For internal and external providers the
     * folder is converted to relative form before the database is opened, so a failed lookup or
     * parse leaves the row unchanged.
     */
    public void updateWindowProvider(Context context, int windowId, int providerType,
                                     String folder) {
        SQLiteDatabase db = null;

        try {
            IProvider simpleProvider = ProviderList.getInstance().getProviderById(providerType);
            // providerType must name a registered provider, because its display name is read
            // directly.
            if (simpleProvider.getDisplayName().equals("internal") || simpleProvider.getDisplayName().equals("external")) {
                Gson gson = new Gson();
                folder = gson.toJson(ProviderPath.toRelativePath(gson.fromJson(folder, ProviderPath.class)));
            }


            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            String sql = "UPDATE windows SET provider = ?, folder = ? WHERE id = ?";
            db.execSQL
                    (sql, new String[]{String.valueOf(providerType), folder, String.valueOf(windowId)});
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Overwrites the four edge coordinates from the Rect, which getWindows returns as left, top,
     * right and bottom.
     */
    public void updateWindowBounds(Context context, int windowId, Rect bounds) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            String sql = "UPDATE windows SET left=" + bounds.left + ", top=" + bounds.top +
                    ", right=" + bounds.right + ", bottom=" + bounds.bottom + " WHERE id = " +
                    windowId;
            db.execSQL(sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Rewrites every display setting of one window in a single UPDATE; provider, folder, bounds
     * and z_order are untouched.
     */
    public void updateWindowSettings(Context context, int windowId, ViewMode view,
                                     SortField sort, SortOrder direction, PanelState open,
                                     boolean shortcuts, boolean hidden, boolean extensions,
                                     boolean thumbnails) {
        SQLiteDatabase db = null;

        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            StringBuilder sb = new StringBuilder();

            // The enum values are appended as their toString text inside single quotes, matching
            // what saveWindow stores and what getWindows parses with valueOf.
            sb.append("UPDATE windows SET view = '");
            sb.append(view);
            sb.append("', sort = '");
            sb.append(sort);
            sb.append("', direction = '");
            sb.append(direction);
            sb.append("', shortcuts=");
            sb.append(shortcuts ? "1" : "0");
            sb.append(", open='");
            sb.append(open);
            sb.append("', hidden = ");
            sb.append(hidden ? "1" : "0");
            sb.append(", extensions = ");
            sb.append(extensions ? "1" : "0");
            sb.append(", thumbnails = ");
            sb.append(thumbnails ? "1" : "0");
            sb.append(" WHERE id = ");
            sb.append(windowId);

            db.execSQL(sb.toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Plain holder for one row as getWindows returns it. Because it is a non-static inner class,
     * creating one needs an enclosing WindowStore instance.
     */
    public class WindowState {

        public int windowId;
        public int providerId;
        /**
         * Serialized ProviderPath JSON, resolved to absolute form for internal and external
         * providers.
         */
        public String folder;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public ViewMode view;
        public SortField sort;
        public SortOrder direction;
        public boolean showShortcuts;
        public PanelState open;
        /**
         * Read from the hidden column, which saveWindow and updateWindowSettings fill from their
         * hidden argument.
         */
        public boolean hidden;
        public boolean showExtensions;
        public boolean showThumbnails;

    }
}
