/*
 * Reads and writes rows of the accounts table, mapping each row to and from a ProviderAccount.
 * Each public method opens its own database through a new DatabaseHelper and closes it in a
 * finally block, so no connection is kept between calls. The mounted flag is stored as the integer
 * 1 or 0 and is read back as true only when it equals 1. getAccountId turns a uuid into the
 * integer id that the other lookups and writes take.
 */
package net.mideren.filemanagerlib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.mideren.filemanagerlib.Providers.ProviderAccount;

public class AccountDao {

    /**
     * Returns the id of the first row whose uuid matches. It returns -1 when uuid is null or when
     * no row matches, so -1 means "not found".
     */
    public int getAccountId (Context context, String uuid) {
        int id = -1;

        if (uuid == null)
            return id;

        SQLiteDatabase db = null;

        try {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            String sql = "select id from accounts where uuid = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{uuid});

            if (cursor != null)
                if (cursor.moveToNext())
                    id = cursor.getInt(0);

            cursor.close();
        }
        finally {
            if (db != null)
                db.close();
        }

        return id;
    }

    /**
     * Inserts one row and returns the row id from insertWithOnConflict. Under CONFLICT_FAIL a
     * constraint violation stops the insert instead of replacing an existing row.
     */
    public long insertAccount (Context context, String provider, String name, String rootPathId, String rootPathName, String token, String refreshToken, long expiration, String data, long authenticated, String uuid, boolean mounted) {
        SQLiteDatabase db = null;

        try {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("provider", provider);
            values.put("name", name);
            values.put("rootPathId", rootPathId);
            values.put("rootPathName", rootPathName);
            values.put("token", token);
            values.put("refresh_token", refreshToken);
            values.put("data", data);
            values.put("authenticated", authenticated);        // SQLITE sucks, has no datetime :(
            values.put("uuid", uuid);
            values.put("mounted", mounted ? 0x01 : 0x00);

            // An expiration of zero or less is not written, so the column stays NULL for that row.
            if (expiration > 0)
                values.put("expiration", expiration);

            return db.insertWithOnConflict("accounts", "id", values, SQLiteDatabase.CONFLICT_FAIL);
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Always returns a new ProviderAccount, even when no row has this id. On a miss every field
     * keeps the value the ProviderAccount constructor gave it, so only those fields show that
     * nothing was found.
     */
    public ProviderAccount getAccount (Context context, int accountId) {
        SQLiteDatabase db = null;
        ProviderAccount account = new ProviderAccount();

        try {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            // This select list orders its columns differently from the one in getAccounts, so each
            // cursor index below must follow this list.
            String sql = "select id, provider, name, token, refresh_token, expiration, data, authenticated, rootPathId, rootPathName, uuid, mounted from accounts where id = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(accountId)});

            if (cursor != null) {
                // id is the primary key, so at most one row matches and the loop body runs once or
                // not at all.
                while (cursor.moveToNext()) {
                    account.Id = cursor.getInt(0);
                    account.Provider = cursor.getString(1);
                    account.Name = cursor.getString(2);
                    account.Token = cursor.getString(3);
                    account.RefreshToken = cursor.getString(4);
                    account.Expiration = cursor.getLong(5);
                    account.Data = cursor.getString(6);
                    account.Authenticated = cursor.getLong(7);
                    account.RootPathId = cursor.getString(8);
                    account.RootPathName = cursor.getString(9);
                    account.Uuid = cursor.getString(10);
                    account.Mounted = cursor.getInt(11) == 1;

                }

                cursor.close();
            }
        }
        finally {
            if (db != null)
                db.close();
        }

        return account;
    }

    /**
     * In one statement, sets mounted to 0 for every account whose provider is "External" or
     * "Android"; the rows themselves stay in the table.
     */
    public void unmountExternalAccounts (Context context){
        SQLiteDatabase db = null;

        try
        {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            db.execSQL("update accounts set mounted = 0 where Provider = ? or Provider = ?", new String[] {"External", "Android"});
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Changes only the name column; it does not check for duplicate names, which isNameTaken does
     * separately.
     */
    public void renameAccount(Context context, int accountId, String newName) {
        SQLiteDatabase db = null;

        try
        {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            db.execSQL("update accounts set name = ? where id = ?", new String[] {
                    newName,
                    String.valueOf(accountId)
            });
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    public void deleteAccount(Context context, long accountId){
        SQLiteDatabase db = null;

        try
        {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            db.execSQL("DELETE FROM accounts WHERE id = ?", new Object[]{
                accountId
            });

        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Overwrites the row matching account.Id with the object's values; rootPathId and uuid are
     * never changed here.
     */
    public void updateAccount(Context context, ProviderAccount account){
        SQLiteDatabase db = null;

        try
        {
            db = (new DatabaseHelper(context)).getWritableDatabase();

            // A null RefreshToken selects the second statement, which leaves out refresh_token. An
            // account passed without a refresh token therefore keeps the stored one instead of
            // clearing it.
            if (account.RefreshToken != null)
                db.execSQL("update accounts set name = ?, provider = ?, rootPathName = ?, token = ?, data = ?, refresh_token = ?, expiration = ?, authenticated = ?, mounted = ? where id = ? ", new String[] {
                        account.Name,
                        account.Provider,
                        account.RootPathName,
                        account.Token,
                        account.Data,
                        account.RefreshToken,
                        String.valueOf(account.Expiration),
                        String.valueOf(account.Authenticated),
                        account.Mounted? "1" : "0",
                        String.valueOf(account.Id)
                });
            else
                db.execSQL("update accounts set name = ?, provider = ?, rootPathName = ?, token = ?, data = ?, expiration = ?, authenticated = ?, mounted = ? where id = ? ", new String[] {
                        account.Name,
                        account.Provider,
                        account.RootPathName,
                        account.Token,
                        account.Data,
                        String.valueOf(account.Expiration),
                        String.valueOf(account.Authenticated),
                        account.Mounted? "1" : "0",
                        String.valueOf(account.Id)
                });
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Counts rows with this name but a different id, so an account's own current name does not
     * count as taken. Passing an id that no row has, such as -1, checks the name against every
     * account. SQLite compares TEXT with = case-sensitively by default.
     */
    public boolean isNameTaken(Context context, long accountId, String name){
        SQLiteDatabase db = null;
        boolean taken = false;

        try
        {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            String query = "select count(*) from accounts where id != ? and name = ?";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accountId), name});

            if (cursor != null)
                if (cursor.moveToNext())
                    taken = cursor.getInt(0) > 0;

            cursor.close();
        }
        finally {
            if (db != null)
                db.close();
        }

        return taken;
    }

    /**
     * Returns every account sorted by name, each row as a new ProviderAccount, or an empty list
     * when the table is empty.
     */
    public ArrayList<ProviderAccount> getAccounts (Context context){
        SQLiteDatabase db = null;
        ArrayList<ProviderAccount> results = new ArrayList<>();

        try {
            db = (new DatabaseHelper(context)).getReadableDatabase();

            // The column order differs from the query in getAccount, so indexes 3 to 10 map to
            // different fields here.
            String sql = "select id, provider, name, rootPathId, rootPathName, token, refresh_token, expiration, data, authenticated, uuid, mounted from accounts order by name";

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ProviderAccount account = new ProviderAccount();

                    account.Id = cursor.getInt(0);
                    account.Provider = cursor.getString(1);
                    account.Name = cursor.getString(2);
                    account.RootPathId = cursor.getString(3);
                    account.RootPathName = cursor.getString(4);
                    account.Token = cursor.getString(5);
                    account.RefreshToken = cursor.getString(6);
                    account.Expiration = cursor.getLong(7);
                    account.Data = cursor.getString(8);
                    account.Authenticated = cursor.getLong(9);
                    account.Uuid = cursor.getString(10);
                    account.Mounted = cursor.getInt(11) == 1;

                    results.add(account);
                }

                cursor.close();
            }
        }
        finally {
            if (db != null)
                db.close();
        }

        return results;
    }
}
