/*
 * Creates and upgrades the schema of the "RomaFileManager" SQLite database, currently at version
 * 3, which the DAO classes open. A fresh install runs onCreate, which builds all five tables in
 * their version-3 shape inside one transaction. An existing database runs onUpgrade, which
 * applies, in order, each migration step above its old version. The version-2 step also rewrites
 * stored path JSON for local shortcuts and windows, so that each path element holds a parent and a
 * file name relative to the root element.
 */
package net.mideren.filemanagerlib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.ProviderPath;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public DatabaseHelper(Context context) {
        // This version number has to match the last step checked in onUpgrade. Raising it without
        // a matching step would leave upgraded databases without the new schema.
        super(context, "RomaFileManager", null, 3);

        this.context = context;
    }

    /**
     * Adds the external table and the uuid and mounted columns. It marks every existing account
     * mounted, then rewrites the path JSON of shortcuts with providerId 0 and windows with
     * provider 0.
     */
    private void migrateToV2(SQLiteDatabase db){
        db.execSQL("CREATE TABLE external (packageName TEXT PRIMARY KEY," +
                "openTemporary INTEGER"
                + ")");

        db.execSQL("ALTER TABLE accounts ADD uuid TEXT");
        db.execSQL("ALTER TABLE accounts ADD mounted INTEGER");
        // Without this, existing accounts would hold NULL in mounted, and since only a stored 1
        // counts as mounted, they would all read as unmounted.
        db.execSQL("UPDATE accounts SET mounted = 1");

        // Holds one row's id and JSON text between reading the row and writing it back.
        class Row{
            Integer id;
            String path;
        }

        // All rows are collected first, so the cursor is fully read and closed before the same
        // table is updated.
        ArrayList<Row> rows = new ArrayList<>();

        String sql = "select id, pathName from shortcuts where providerId = 0";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Row row = new Row();

                row.id = cursor.getInt(0);
                row.path = cursor.getString(1);

                rows.add(row);
            }

            cursor.close();
        }

        for(Row row : rows) {
            ProviderPath path = (new Gson()).fromJson(row.path, ProviderPath.class);

            // The root's full path is read before the next two lines clear its name and parent.
            String androidRoot = path.getFile(0).getFullPath();

            path.getFile(0).setFileName(null);
            path.getFile(0).setParent("");

            for (int j = 1; j < path.getSize(); j++){
                // Removes every occurrence of the root text, then collapses doubled slashes. With
                // root "/storage/emulated/0" and element "/storage/emulated/0/Music/Rock" this
                // gives "/Music/Rock", which File splits into parent "/Music" and name "Rock".
                String androidPath = path.getFile(j).getFullPath().replace(androidRoot, "").replace("//", "/");

                File file = new File(androidPath);

                path.getFile(j).setParent(file.getParent());
                path.getFile(j).setFileName(file.getName());
            }

            // Writes the rewritten path back as JSON into the same row.
            db.execSQL("update shortcuts set pathName = ? where id = ?", new String[] {
                    (new Gson()).toJson(path),
                    String.valueOf(row.id)
            });
        }

        // WINDOWS

        rows.clear();

        // Applies the same rewrite to windows whose provider is 0; their path is kept in the
        // folder column.
        sql = "select id, folder from windows where provider = 0";

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Row row = new Row();

                row.id = cursor.getInt(0);
                row.path = cursor.getString(1);

                rows.add(row);
            }

            cursor.close();
        }

        for(Row row : rows) {
            ProviderPath path = (new Gson()).fromJson(row.path, ProviderPath.class);

            String androidRoot = path.getFile(0).getFullPath();

            path.getFile(0).setFileName(null);
            path.getFile(0).setParent("");

            for (int j = 1; j < path.getSize(); j++){
                String androidPath = path.getFile(j).getFullPath().replace(androidRoot, "").replace("//", "/");

                File file = new File(androidPath);

                path.getFile(j).setParent(file.getParent());
                path.getFile(j).setFileName(file.getName());
            }

            db.execSQL("update windows set folder = ? where id = ?", new String[] {
                    (new Gson()).toJson(path),
                    String.valueOf(row.id)
            });
        }
    }

    /**
     * Adds the thumbnails table and two windows columns. Window rows that already exist get NULL
     * in both new columns.
     */
    private void migrateToV3(SQLiteDatabase db){
        db.execSQL("CREATE TABLE thumbnails (fileName TEXT PRIMARY KEY," +
                "fileDate INTEGER, " +
                "tempFileName TEXT"
                + ")");

        db.execSQL("ALTER TABLE windows ADD extensions INTEGER");
        db.execSQL("ALTER TABLE windows ADD thumbnails INTEGER");
    }

    /**
     * Runs only for a new database, and no migration runs after it, so these tables must already
     * contain every column the migrations add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();

        try {
            db.execSQL("CREATE TABLE accounts (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "provider TEXT," +
                            "name TEXT," +
                            "rootPathName TEXT," +
                            "rootPathId TEXT, " +
                            "token TEXT," +
                            "refresh_token TEXT," +
                            "expiration INTEGER," +
                            "data TEXT," +
                            "authenticated INTEGER," +
                            "uuid TEXT," +
                            "mounted INTEGER" +
                            ")"
            );

            db.execSQL("CREATE TABLE windows (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "provider INTEGER," +
                    "folder TEXT," +
                    "z_order INTEGER," +
                    "view TEXT," +
                    "sort TEXT," +
                    "direction TEXT," +
                    "shortcuts TEXT," +
                    "hidden INTEGER," +
                    "extensions INTEGER, " +
                    "thumbnails INTEGER, " +
                    "open INTEGER," +
                    "left INTEGER," +
                    "top INTEGER," +
                    "right INTEGER," +
                    "bottom INTEGER" +
                    ")");

            db.execSQL("CREATE TABLE shortcuts (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "providerId INTEGER," +
                    "label TEXT," +
                    "pathName TEXT," +
                    "pathId TEXT, " +
                    "position INTEGER" +
                    ")");

            db.execSQL("CREATE TABLE external (packageName TEXT PRIMARY KEY," +
                    "openTemporary INTEGER"
                    + ")");

            db.execSQL("CREATE TABLE thumbnails (fileName TEXT PRIMARY KEY," +
                    "fileDate INTEGER, " +
                    "tempFileName TEXT"
                    + ")");

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * The steps are separate ifs, not else-ifs, so they add up. oldVersion 1 runs migrateToV2 and
     * then migrateToV3, while oldVersion 2 runs only migrateToV3.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2)
            migrateToV2(db);

        if (oldVersion < 3)
            migrateToV3(db);
    }
}
