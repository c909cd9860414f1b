package net.mideren.filemanagerlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

/**
 * Maps source file names to generated PNG names under the external cache's ".thumbnails" folder.
 */
public class ThumbnailStore {
    /**
     * Returns null when no external cache directory is available. Names use 0-9 and A-Z, eight
     * characters per pass, plus ".png".
     */
    private String generateThumbnailName(Context context) {
        File cache = context.getExternalCacheDir();
        if (cache == null) return null;

        // we now have a dir we can create a file in.  we need to check to see if
        // the new name exists.  if not, then we have a good dir
        boolean doesExists = true;
        String name = "";
        String validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        while (doesExists) {
            String testDir = cache + "/.thumbnails/" + name;
            for (int i = 0; i < 8; i++) {
                // Math.random() is in [0, 1), so the index stays within 0 to 35.
                name += String.valueOf(validChars.charAt((int) (validChars.length() *
                        Math.random())));
                testDir += name.charAt(name.length() - 1);
            }

            // check to see if the new name exists. if it doesn't then we are good
            File thisFile = new File(testDir + ".png");
            doesExists = thisFile.exists();
        }
        return name + ".png";
    }

    /**
     * Only records the name and returns the full path for the caller to write; no file is created
     * here. CONFLICT_REPLACE removes any row the new one clashes with. Returns null, recording
     * nothing, when no external cache directory is available.
     */
    public String addThumbnail(Context context, String fileName, long time) {
        SQLiteDatabase db = null;
        String tempFileName = generateThumbnailName(context);
        if (tempFileName == null) return null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("fileName", fileName);
            values.put("fileDate", time);
            values.put("tempFileName", tempFileName);
            db.insertWithOnConflict("thumbnails", "fileName", values, SQLiteDatabase.CONFLICT_REPLACE);

        } finally {
            if (db != null) {
                db.close();
            }
        }
        return context.getExternalCacheDir().getPath() + "/.thumbnails/" + tempFileName;
    }

    /**
     * Removes the rows only; image files already in the cache stay on disk.
     */
    public void clearThumbnails(Context context) {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
            db.execSQL("DELETE FROM thumbnails");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    public String getThumbnailPath(Context context, String fileName, long time) {
        String name = null;


        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();

            // see if we have an icon for this file, as it was at this time, yet
            String sql = "select tempFileName from thumbnails where fileName = ? and fileDate = ?";
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, fileName);
            statement.bindLong(2, time);
            // Throws SQLiteDoneException when no row matches; the catch turns that, and any other
            // failure, into null.
            try {
                name = statement.simpleQueryForString();
            } finally {
                statement.close();
            }
            if (name != null) {
                // we have a match, so now build up the full path
                name = context.getExternalCacheDir().getPath() + "/.thumbnails/" + name;
            }

        } catch (Exception e) {
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return name;
    }

}
