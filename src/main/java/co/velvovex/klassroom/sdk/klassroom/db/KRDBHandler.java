/*
 * Stores string values under string keys in a single SQLite table and exposes them through a
 * lazily created shared instance. setObjectForKey tries an update first and inserts only when no
 * row changed, so each key holds at most one value. getObjectForKey falls back to a caller default
 * when the key is absent or its stored value is null. The write and delete methods close the
 * database after use.
 */
package co.velvovex.klassroom.sdk.klassroom.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KRDBHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Klassroom";
    private static final String TABLE_PREFS = "prefs";

    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    private static KRDBHandler instance;


    /**
     * The handler is created on the first call with the given context, and later calls return it
     * and ignore their context argument.
     */
    public static KRDBHandler getInstance(Context context) {
        if (instance == null) {
            instance = new KRDBHandler(context);
        }

        return instance;
    }

    public KRDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public KRDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public KRDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Making key the primary key keeps at most one row per key, which the update-then-insert
        // in setObjectForKey relies on.
        String CREATE_PREFS_TABLE = "CREATE TABLE " + TABLE_PREFS + "(" +
                KEY_KEY + " TEXT PRIMARY KEY," +
                KEY_VALUE + " TEXT " +
                ")";
        db.execSQL(CREATE_PREFS_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void setObjectForKey(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_VALUE, value);

        // update returns the number of rows changed. A count of 0 means the key is new, and only
        // then is the key column added and a row inserted. Storing null keeps the row, and a later
        // read of it returns the default.
        int count = db.update(TABLE_PREFS, values, KEY_KEY + " = ?",
                new String[]{key});
        if (count == 0) {
            values.put(KEY_KEY, key);

            db.insert(TABLE_PREFS, null, values);
        }

        db.close();
    }

    public String getObjectForKey(String key) {
        return getObjectForKey(key, null);
    }

    public String getObjectForKey(String key, String dflt) {
        SQLiteDatabase db = this.getReadableDatabase();

        // String.valueOf turns a null key into the text "null", so a lookup with null matches only
        // a row stored under that literal key.
        Cursor cursor = db.query(TABLE_PREFS, new String[]{KEY_KEY, KEY_VALUE}, KEY_KEY + "=?",
                new String[]{String.valueOf(key)}, null, null, null, null);

        String object = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 1 is the value column, the second entry of the projection.
                object = cursor.getString(1);
            }
            cursor.close();
        }

        // For example, a missing key or a stored null with dflt "x" returns "x".
        return object != null ? object : dflt;
    }

    public void removeObjectForKey(String key) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PREFS, KEY_KEY + " = ?", new String[]{key});
        db.close();
    }

}
