/*
 * Robolectric tests that run the UsageTracker and StatusLogger services and the boot broadcast,
 * then read the database and the alarm and receiver shadows to check what each left behind. Usage
 * stats are fed through Helpers and cleared between tracker runs so each run sees only the new
 * totals.
 */
package io.zeroindex.quant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;

import static io.zeroindex.quant.Helpers.app;
import static io.zeroindex.quant.Helpers.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Returns -1 when the app has no row at all, so a missing row can be told apart from a row
     * holding zero; COUNT is checked because SUM over no rows is NULL, which getLong reads as 0.
     */
    private long usage(String table, String app) {
        Cursor cursor = db().rawQuery("SELECT SUM(usage), COUNT(*) FROM " + table + " WHERE app=?",
                new String[]{app});
        cursor.moveToFirst();
        long usage = cursor.getLong(1) == 0 ? -1 : cursor.getLong(0);
        cursor.close();
        return usage;
    }

    @Test
    public void usageTrackerWritesHourlyDailyAndLastUsedLeavingHiddenAppsOut() {
        AppInfoSQLiteHelper.setColumnHideUsage(db(), "hidden", true);
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_BEST, "game", 60000);
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_BEST, "hidden", 60000);
        ServiceController<UsageTracker> tracker = Robolectric.buildService(UsageTracker.class)
                .create().startCommand(0, 1);
        // The first run only takes 60000 ms as a baseline: no hourly row, and a daily row holding
        // zero.
        assertEquals(-1, usage("detailedAppUsage", "game"));
        assertEquals(0, usage("appUsage", "game"));

        ShadowUsageStatsManager.reset();
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_BEST, "game", 90000);
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_BEST, "hidden", 90000);
        tracker.startCommand(0, 2);
        // The second run records the 90000 − 60000 = 30000 ms growth in both tables, and the
        // hidden app gets no hourly row.
        assertEquals(30000, usage("detailedAppUsage", "game"));
        assertEquals(30000, usage("appUsage", "game"));
        assertEquals(-1, usage("detailedAppUsage", "hidden"));
        assertTrue(AppInfoSQLiteHelper.getColumnLastUsedTime(db(), "game") > Util.getHourMillis());

        ShadowUsageStatsManager.reset();
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_BEST, "game", 99000);
        tracker.startCommand(0, 3);
        // A third reading of 99000 adds its 9000 ms growth to the 30000 already stored.
        assertEquals(39000, usage("detailedAppUsage", "game"));
        assertEquals(39000, usage("appUsage", "game"));

        // Once destroyed, the tracker leaves no receiver registered for connectivity changes.
        tracker.destroy();
        assertTrue(shadowOf((Application) app()).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void statusLoggerWritesOneFullRow() {
        Helpers.hourRow("game", Util.getHourMillis(), 60000, 2048, 1024);
        Robolectric.buildService(StatusLogger.class).create().startCommand(0, 1);
        // Exactly one row with every column filled, its usage and traffic taken from the current
        // hour's row.
        Cursor cursor = db().rawQuery("SELECT * FROM statusHisory", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            assertFalse(cursor.getColumnName(i), cursor.isNull(i));
        }
        assertEquals(60000, cursor.getLong(cursor.getColumnIndex("usage")));
        assertEquals(2048, cursor.getLong(cursor.getColumnIndex("data_in")));
        assertEquals(1024, cursor.getLong(cursor.getColumnIndex("data_out")));
        cursor.close();
    }

    @Test
    public void bootSetsBothAlarms() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }
}
