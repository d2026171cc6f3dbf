/*
 * Opens the single SQLite file quant.db and creates its four tables on first open. getQuantDb
 * keeps one static helper tied to the application context, so every caller in the process shares
 * the same underlying database. A new helper is built only when the application context differs
 * from the cached one. onUpgrade runs only when DATABASE_VERSION exceeds the version stored in the
 * file, and it currently does nothing.
 */
package io.zeroindex.quant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Every helper in this package reads and writes its tables through the
 * handle returned by getQuantDb.
 */
public class QuantDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "quant.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by all callers and guarded by the class lock that the synchronized getQuantDb takes.
     */
    private static QuantDB instance;
    private final Context appContext;

    private QuantDB(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * @param mode 1 for a writable database, 0 for a readable one
     */
    public static synchronized SQLiteDatabase getQuantDb(Context context, int mode) {
        Context appContext = context.getApplicationContext();
        // Comparing application contexts rather than the caller's own lets activities, services
        // and fragments reuse one helper. When a fresh application appears, the old helper is
        // dropped and a new one opens the same file.
        if (instance == null || instance.appContext != appContext) {
            instance = new QuantDB(appContext);
        }
        // Any mode other than 1 gives the readable handle. SQLiteOpenHelper's getReadableDatabase
        // normally returns the same writable connection unless opening for writing fails.
        return mode == 1 ? instance.getWritableDatabase() : instance.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file has no schema yet. appUsage holds daily rows,
        // detailedAppUsage holds hourly rows with data bytes, appInfo holds per-app flags, and
        // statusHisory holds device snapshots.
        db.execSQL("CREATE TABLE appUsage (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, "
                + "date INTEGER, usage INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE detailedAppUsage (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "app TEXT, date INTEGER, usage INTEGER DEFAULT 0, dataUsage INTEGER DEFAULT 0, "
                + "dataUsageOut INTEGER DEFAULT 0)");
        // app is the primary key here, so each package has at most one row, which the
        // AppInfoSQLiteHelper setters rely on when they update before inserting.
        db.execSQL("CREATE TABLE appInfo (app TEXT PRIMARY KEY, hideUsage INTEGER DEFAULT 0, "
                + "lastUsedTime INTEGER)");
        db.execSQL("CREATE TABLE statusHisory (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "date INTEGER, usage INTEGER, app_count INTEGER, uptime INTEGER, "
                + "deep_sleep INTEGER, battery INTEGER, data_in INTEGER, data_out INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }
}
