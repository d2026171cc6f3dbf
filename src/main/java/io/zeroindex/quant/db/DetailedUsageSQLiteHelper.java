package io.zeroindex.quant.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * The detailedAppUsage table: one row per app per hour, with foreground time in usage, bytes
 * received in dataUsage and bytes sent in dataUsageOut.
 */
public class DetailedUsageSQLiteHelper {
    public static final String[] allCols = {"_id", "app", "date", "usage", "dataUsage",
            "dataUsageOut"};

    private static long[] sumInRange(SQLiteDatabase db, String sums, String where, String... args) {
        Cursor cursor = db.rawQuery("SELECT " + sums + " FROM detailedAppUsage WHERE "
                + where + "date>=? AND date<?", args);
        long[] totals = new long[cursor.getColumnCount()];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < totals.length; i++) {
                totals[i] = cursor.getLong(i);
            }
        }
        cursor.close();
        return totals;
    }

    /**
     * Usage of one app over date in [start, end).
     */
    public static long getAppUsageInRange(SQLiteDatabase db, String app, long start, long end) {
        return sumInRange(db, "SUM(usage)", "app=? AND ", app, String.valueOf(start),
                String.valueOf(end))[0];
    }

    /**
     * Usage of all apps over date in [start, end).
     */
    public static long getTotalUsageInRange(SQLiteDatabase db, long start, long end) {
        return sumInRange(db, "SUM(usage)", "", String.valueOf(start), String.valueOf(end))[0];
    }

    /**
     * Bytes over date in [start, end): index 0 sent, index 1 received.
     */
    public static long[] getDataUsageInRange(SQLiteDatabase db, long start, long end) {
        return sumInRange(db, "SUM(dataUsageOut), SUM(dataUsage)", "", String.valueOf(start),
                String.valueOf(end));
    }

    /**
     * Adds data[0] (sent) and data[1] (received) to the app's row for that hour, making the row
     * when it is missing.
     */
    public static void setDataUsage(SQLiteDatabase db, String app, long hourMillis, Long[] data) {
        SQLiteStatement update = db.compileStatement("UPDATE detailedAppUsage SET "
                + "dataUsageOut=dataUsageOut+?, dataUsage=dataUsage+? WHERE app=? AND date=?");
        update.bindLong(1, data[0]);
        update.bindLong(2, data[1]);
        update.bindString(3, app);
        update.bindLong(4, hourMillis);
        int updated = update.executeUpdateDelete();
        update.close();
        if (updated == 0) {
            ContentValues values = new ContentValues();
            values.put("app", app);
            values.put("date", hourMillis);
            values.put("dataUsageOut", data[0]);
            values.put("dataUsage", data[1]);
            db.insert("detailedAppUsage", null, values);
        }
    }

    /**
     * Deletes the app's daily and hourly rows.
     */
    public static void clearAllAppData(SQLiteDatabase db, String app) {
        db.delete("detailedAppUsage", "app=?", new String[]{app});
        db.delete("appUsage", "app=?", new String[]{app});
    }
}
