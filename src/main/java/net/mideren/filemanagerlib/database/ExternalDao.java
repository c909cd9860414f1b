/*
 * Stores, per package name, whether it should be opened temporarily, as one row per package in the
 * external table. Each method opens and closes its own database. saveExternal inserts a value only
 * if the package has none yet, getOpenTemporary reads it back, and clearExternal empties the
 * table.
 */
package net.mideren.filemanagerlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ExternalDao {

    /**
     * Returns null when packageName is null or has no row, so "never saved" can be told apart from
     * false. It returns true only when the stored value is 1.
     */
    public Boolean getOpenTemporary (Context context, String packageName){
        if (packageName == null)
            return null;

        final String table = "external";
        final String idColumn = "packageName";
        final String openTemporaryColumn = "openTemporary";

        SQLiteDatabase db = null;

        try {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            String sql = "select " + openTemporaryColumn + " from " + table + " where " + idColumn + " = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{packageName});

            Boolean openTemporary = null;

            if (cursor != null) {
                if (cursor.moveToFirst())
                    openTemporary = cursor.getInt(0) == 1;
            }

            cursor.close();

            return openTemporary;
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Removes every saved package choice at once.
     */
    public void clearExternal (Context context){
        SQLiteDatabase db = null;

        try
        {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            db.execSQL("delete from external");
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Under CONFLICT_IGNORE an existing packageName keeps its old value and the insert returns -1.
     * So this returns false when the package was already saved, and changing the value requires
     * clearExternal first.
     */
    public boolean saveExternal (Context context, String packageName, boolean openTemporary) {
        SQLiteDatabase db = null;
        long result;

        try
        {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("packageName", packageName);
            values.put("openTemporary", openTemporary ? 0x01 : 0x00);

            result = db.insertWithOnConflict("external", "packageName", values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        finally {
            if (db != null)
                db.close();
        }

        return result != -1;
    }

}
