/*
 * Keeps the user's shortcut list in the shortcuts table, where each row holds a provider id,
 * label, path id, serialized path and a position that fixes display order. Each method opens its
 * own database through DatabaseHelper and closes it in a finally block, so no connection is shared
 * between calls. For providers whose display name is "internal" or "external", paths are stored in
 * relative form through ProviderPath.toRelativePath, and getShortcuts turns them back into
 * absolute form with resolveAbsolute, so every write path and the read path must agree on this
 * conversion. Adding appends after the highest position, removing shifts later rows down, and
 * replacing renumbers from zero.
 */
package net.mideren.filemanagerlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderList;
import net.mideren.filemanagerlib.Providers.ProviderPath;
import net.mideren.filemanagerlib.Shortcut.ShortcutItem;

public class ShortcutStore {
    /**
     * Appends a shortcut after all existing ones and returns the new row id from
     * insertWithOnConflict, which is -1 if the insert fails under CONFLICT_FAIL. The uri argument
     * is the JSON form of a ProviderPath.
     */
    public long addShortcut(Context context, int providerType, String label, String uri,
                            String path) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            // Get the max position
            int newPosition = 0;
            // The new row goes one past the current highest position. For example, with positions
            // 0, 1 and 2 the new shortcut gets 3, so it sorts last in getShortcuts.
            String sql = "select max(position) from shortcuts";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            newPosition = c.getInt(0);
            newPosition++;
            c.close();

            // figure out if we need to save relative or absolute
            IProvider simpleProvider = ProviderList.getInstance().getProviderById(providerType);
            // Only the internal and external providers get the relative conversion; any other
            // provider's uri is stored exactly as passed. providerType must name a provider
            // registered in ProviderList, because its display name is read directly.
            if (simpleProvider.getDisplayName().equals("internal") || simpleProvider.getDisplayName().equals("external")) {
                Gson gson = new Gson();
                // The JSON is parsed into a ProviderPath, made relative and serialized again, so
                // the stored text is the relative form that getShortcuts later resolves.
                uri = gson.toJson(ProviderPath.toRelativePath(gson.fromJson(uri, ProviderPath.class)));
            }


            ContentValues values = new ContentValues();
            values.put("providerId", providerType);
            values.put("label", label);
            values.put("pathName", uri);
            values.put("pathId", path);
            values.put("position", newPosition);
            long id = db.insertWithOnConflict("shortcuts", "id", values,
                    SQLiteDatabase.CONFLICT_FAIL);

            return id;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns shortcuts in ascending position order, with internal and external paths expanded to
     * absolute form. The list is empty, not null, when the table has no rows.
     */
    public ArrayList<ShortcutItem> getShortcuts(Context context) {
        ArrayList<ShortcutItem> shortcuts = new ArrayList<>();

        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            String sql =
                    "select id, providerId, label, pathId, pathName, position from shortcuts " +
                            "order by position";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ShortcutItem item = new ShortcutItem();
                    // item.order carries the stored position.
                    item.id = cursor.getInt(0);
                    item.providerType = cursor.getInt(1);
                    item.label = cursor.getString(2);
                    item.path = cursor.getString(3);
                    item.uri = cursor.getString(4);
                    item.order = cursor.getInt(5);


                    // need to make sure the provider exists
                    IProvider provider = ProviderList.getInstance().getProviderById(item.providerType);
                    // Rows whose provider id is not registered are left out of the result but stay
                    // in the table.
                    if (provider != null) {
                        // If this is for internal/external then we need to resolve the uri to a real path
                        Gson gson;
                        if (provider.getDisplayName().equals("internal") || provider.getDisplayName().equals("external")) {
                            // resolve if the path is relative
                            gson = new Gson();
                            ProviderPath path = gson.fromJson(item.uri, ProviderPath.class);
                            // Reverses the relative conversion done on write, and item.uri is
                            // replaced with the resolved JSON.
                            path = ProviderPath.resolveAbsolute(context, path);
                            item.uri = gson.toJson(path);
                        }
                        shortcuts.add(item);
                    }
                }
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return shortcuts;
    }

    /**
     * Deletes every shortcut with the given provider id. The remaining positions are not
     * renumbered, so gaps can appear; this does not change the order getShortcuts returns.
     */
    public void removeShortcutsByProvider(Context context, int providerType) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            db.execSQL("DELETE FROM shortcuts WHERE providerId = " + providerType);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Deletes one shortcut and closes the gap it leaves in the position sequence.
     */
    public void removeShortcut(Context context, long id) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            SQLiteStatement statement =
                    db.compileStatement("select position from shortcuts where id = ?");
            statement.bindLong(1, id);
            long removedPosition;
            try {
                // simpleQueryForLong throws when no row has this id, so for an unknown id nothing
                // is deleted or shifted and the exception reaches the caller.
                removedPosition = statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
            // The position is read before the delete because the row that holds it is gone
            // afterwards.
            db.execSQL("DELETE FROM shortcuts WHERE id = " + id);
            // Rows after the removed one move down by one. For example, positions 0, 1, 2, 3 with
            // position 1 removed become 0, 1, 2.
            db.execSQL("update shortcuts set position=position-1 where position > ?",
                    new String[]{String.valueOf(removedPosition)});
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Changes only the label; an unknown id updates no rows and raises no error.
     */
    public void renameShortcut(Context context, long id, String name) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            String sql = "update shortcuts set label = ? where id = ?";
            db.execSQL(sql, new String[]{name, String.valueOf(id)});
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Rewrites the whole table from the list and gives each item its list index as its position,
     * so positions become 0, 1, 2 in list order whatever the items' order values are.
     */
    public void replaceShortcuts(Context context, ArrayList<ShortcutItem> shortcuts) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            // Any exception below is swallowed and rolls the transaction back, so the table keeps
            // its old rows.
            db.beginTransaction();
            db.execSQL("delete from shortcuts");

            for (int idx = 0; idx < shortcuts.size(); ++idx) {
                ShortcutItem item = shortcuts.get(idx);

                IProvider provider = ProviderList.getInstance().getProviderById(item.providerType);
                if (provider.getDisplayName().equals("internal") || provider.getDisplayName().equals("external")) {
                    Gson gson = new Gson();
                    // item.uri is overwritten on the caller's objects, so after the call the
                    // internal and external items in the passed list hold the relative form.
                    item.uri = gson.toJson(ProviderPath.toRelativePath(gson.fromJson(item.uri, ProviderPath.class)));
                }

                ContentValues values = new ContentValues();
                values.put("providerId", item.providerType);
                values.put("label", item.label);
                values.put("pathName", item.uri);
                values.put("pathId", item.path);
                values.put("position", idx);
                // item.id is not written into the row.
                db.insert("shortcuts", null, values);
            }
            // Without this mark endTransaction rolls back, so it is reached only when every insert
            // has run.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // errors are ignored; the database is closed below
        } finally {
            if (db != null) {
                // endTransaction must run before close; it commits or rolls back depending on
                // whether setTransactionSuccessful was reached.
                db.endTransaction();
                db.close();
            }
        }
    }
}
