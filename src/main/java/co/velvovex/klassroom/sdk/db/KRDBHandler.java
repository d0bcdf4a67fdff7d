/*
 * Stores string key/value pairs in one SQLite table of a database named Klassroom, reached through
 * a lazily created shared instance. onCreate makes the key the primary key, so each key holds at
 * most one value. setObjectForKey updates first and inserts only when no row matched.
 * getObjectForKey reads a value or falls back to a default, and removeObjectForKey deletes the
 * row; the write and delete methods close the handle they open.
 */
package co.velvovex.klassroom.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KRDBHandler extends SQLiteOpenHelper
{
  private static final String TABLE_PREFS = "prefs";
  private static final String KEY_KEY = "key";
  private static final String KEY_VALUE = "value";

  private static KRDBHandler instance;

  /**
   * Builds the instance on the first call only; later calls return that same instance and ignore
   * their context argument.
   */
  public static KRDBHandler getInstance(Context context) {
    if (instance == null) {
      instance = new KRDBHandler(context);
    }
    return instance;
  }

  // All Static variables
  // Database Version
  private static final int DATABASE_VERSION = 1;

  // Database Name
  private static final String DATABASE_NAME = "Klassroom";

  public KRDBHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public KRDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public KRDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
    super(context, name, factory, version, errorHandler);
  }

  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db) {

    String CREATE_PREFS_TABLE = "CREATE TABLE " + TABLE_PREFS + "("
            + KEY_KEY + " TEXT PRIMARY KEY," + KEY_VALUE + " TEXT )";

    db.execSQL(CREATE_PREFS_TABLE);
  }

  // Upgrading database
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * For example, the first call with key "lang" updates zero rows and so inserts one; a second
   * call with another value updates that row and skips the insert.
   */
  public void setObjectForKey(String key, String value)
  {
    SQLiteDatabase db = this.getWritableDatabase();

    // updating row
    ContentValues post = new ContentValues();
    post.put(KEY_VALUE, value);
    int updated = db.update(  TABLE_PREFS
            , post
            , KEY_KEY + " = ?"
            , new String[] { key });

    // no existing row for this key: insert a new one
    if (updated == 0) {
      post.put(KEY_KEY, key);
      db.insert(TABLE_PREFS, null, post);
    }
    db.close();
  }

  public String getObjectForKey(String key) {
    return getObjectForKey(key, null);
  }

  /**
   * Returns defaultValue when no row matches and also when the stored value is null;
   * String.valueOf turns a null key into the text "null" for the lookup.
   */
  public String getObjectForKey(String key, String defaultValue) {
    SQLiteDatabase db = this.getReadableDatabase();
    String result = null;

    Cursor cursor =
            db.query(TABLE_PREFS, new String[]{KEY_KEY, KEY_VALUE},
                    KEY_KEY + "=?",
                    new String[] { String.valueOf(key) }, null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        result = cursor.getString(1);
      }
      cursor.close();
    }

    if (result == null) {
      result = defaultValue;
    }

    return result;
  }

  public void removeObjectForKey(String key) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_PREFS, KEY_KEY + " = ?",
            new String[] { key });
    db.close();
  }
}
