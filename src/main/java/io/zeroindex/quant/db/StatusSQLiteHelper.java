package io.zeroindex.quant.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The statusHisory table: one row of device status per StatusLogger run.
 */
public class StatusSQLiteHelper {
    public static final String[] allCols = {"_id", "date", "usage", "app_count", "uptime",
            "deep_sleep", "battery", "data_in", "data_out"};

    public static SQLiteDatabase getStatusDB(Context context, int mode) {
        return QuantDB.getQuantDb(context, mode);
    }
}
