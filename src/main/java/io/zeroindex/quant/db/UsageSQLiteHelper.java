package io.zeroindex.quant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The appUsage table: one row per app per day.
 */
public class UsageSQLiteHelper {
    public static final String[] allCols = {"_id", "app", "date", "usage"};

    public static SQLiteDatabase getUsagesDB(Context context, int mode) {
        return QuantDB.getQuantDb(context, mode);
    }
}
