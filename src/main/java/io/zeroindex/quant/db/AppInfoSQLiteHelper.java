/*
 * Reads and writes single columns of an app's appInfo row, keyed by package name. Getters fall
 * back to a default when the row or the value is absent. Setters update first and insert only when
 * no row matched, so callers never need to create rows beforehand.
 */
package io.zeroindex.quant.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The appInfo table: per app, whether its usage is hidden and when it was last used.
 */
public class AppInfoSQLiteHelper {

    /**
     * Yields at most one row because app is appInfo's primary key; the caller must close the
     * cursor.
     */
    private static Cursor queryColumn(SQLiteDatabase db, String app, String column) {
        return db.query("appInfo", new String[]{column}, "app=?", new String[]{app},
                null, null, null);
    }

    private static void setColumn(SQLiteDatabase db, String app, ContentValues values) {
        // update returns the count of changed rows, and zero means the app has no row yet. The row
        // is then inserted from the same values with the app key added, and the other columns take
        // their table defaults.
        if (db.update("appInfo", values, "app=?", new String[]{app}) == 0) {
            values.put("app", app);
            db.insert("appInfo", null, values);
        }
    }

    /**
     * False for an app with no row.
     */
    public static boolean getColumnHideUsage(SQLiteDatabase db, String app) {
        Cursor cursor = queryColumn(db, app, "hideUsage");
        // moveToFirst is false for a missing row, which short-circuits to false before getInt is
        // read.
        boolean hide = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return hide;
    }

    public static void setColumnHideUsage(SQLiteDatabase db, String app, boolean hide) {
        ContentValues values = new ContentValues();
        values.put("hideUsage", hide ? 1 : 0);
        setColumn(db, app, values);
    }

    /**
     * Long.MIN_VALUE for an app that was never used.
     */
    public static long getColumnLastUsedTime(SQLiteDatabase db, String app) {
        Cursor cursor = queryColumn(db, app, "lastUsedTime");
        // isNull covers a row first made by setColumnHideUsage, where lastUsedTime has no default
        // and stays NULL.
        long lastUsed = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : Long.MIN_VALUE;
        cursor.close();
        return lastUsed;
    }

    public static void setColumnLastUsedTime(SQLiteDatabase db, String app, long time) {
        ContentValues values = new ContentValues();
        values.put("lastUsedTime", time);
        setColumn(db, app, values);
    }
}
