/*
 * Keeps one process-wide SQLite database handle behind a lazily built singleton. getInstance
 * creates the adaptor on its first call and opens it, which builds a DatabaseHelper and asks it
 * for a writable database; getDatabase returns that handle. The helper fills a new database by
 * running each line of the db-init.sql asset as one SQL statement. When the stored version rises,
 * it runs the migrationN.sql assets in order, from oldVersion+1 up to newVersion. close releases
 * the helper and clears the singleton, so the next getInstance opens a fresh one.
 */
package com.lorlemex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MintDBAdaptor {
  
  private static final String TAG = "MintDBAdaptor";
  private static MintDBAdaptor _instance;
  private static final String DATABASE_NAME = "mint.db";
  private static final int DATABASE_VERSION = 4;
  private static final String SQL_FILE_EXTENSION = ".sql";
  private static final String MIGRATION_PREFIX = "migration";

  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;

  public static SQLiteDatabase getDatabase(Context context) {
    // Locks the same class monitor as getInstance, so creating the adaptor and reading its handle
    // cannot interleave.
    synchronized (MintDBAdaptor.class) {
      return getInstance(context).getMDb();
    }
  }
  
  public static MintDBAdaptor getInstance(Context context) {
    synchronized (MintDBAdaptor.class) {
      if (_instance == null) {
        _instance = new MintDBAdaptor();
        // Passes the application context, which lives as long as the process, rather than the
        // caller's own context.
        _instance.open(context.getApplicationContext());
      }
      return _instance;
    }
  }

  public void close() {
    mDbHelper.close();
    _instance = null;
  }

  public SQLiteDatabase getMDb() {
    return mDb;
  }

  public MintDBAdaptor open(Context context) throws SQLException {
    mDbHelper = new DatabaseHelper(context.getApplicationContext());
    // getWritableDatabase is where SQLiteOpenHelper calls onCreate or onUpgrade, when the file is
    // new or its stored version is below DATABASE_VERSION. A failing migration therefore surfaces
    // here as an exception.
    mDb = mDbHelper.getWritableDatabase();
    return this;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    Context _context = null;
    
    private DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      _context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      /*
       * IF YOU CHANGE THIS, CREATE A MIGRATION SCRIPT TO THE SAME FOLDER!
       */
      Log.i(TAG, "Initializing new DB");
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(_context.getAssets().open("db-init.sql")));
        String line;
        // Each line goes to execSQL as one whole statement, so every statement in the asset must
        // fit on a single line.
        while ((line = in.readLine()) != null) {
          db.execSQL(line);
        }
        in.close();
        _context = null;
      } catch (IOException e) {
        // A missing or unreadable script is only logged, so the database keeps whatever statements
        // ran before the error.
        Log.e(TAG, e.getMessage());
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      /*
       * Here is where you will use the migration scripts to get from version to version
       */
      Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

      // Example: stored version 2 with DATABASE_VERSION 4 runs migration3.sql, then
      // migration4.sql.
      for (int i = oldVersion + 1; i <= newVersion; ++i) {
        try {
          String migrationScript = MIGRATION_PREFIX + i + SQL_FILE_EXTENSION;
          Log.i(TAG, "running " + migrationScript);
          BufferedReader in = new BufferedReader(new InputStreamReader(_context.getAssets().open(migrationScript)));
          String line;
          while ((line = in.readLine()) != null) {
            db.execSQL(line);
          }
          in.close();
        } catch (IOException e) {
          Log.e(TAG, e.getMessage());
          // Throwing rolls the upgrade back, so the old version stays recorded and the next open
          // runs the skipped scripts again.
          throw new SQLException(e.getMessage());//if this is broken, we CAN NOT move on
        }
      }
    }
  }
}
