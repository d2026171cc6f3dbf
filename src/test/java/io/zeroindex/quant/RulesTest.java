/*
 * Robolectric tests that pin shared rules: how formatters and Util render durations, bytes and
 * percentages, how the saved time range sets the start and bucket width, how the usage and
 * app-info tables answer range and per-app queries, and how the battery level is read.
 */
package io.zeroindex.quant;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.DetailedUsageSQLiteHelper;
import io.zeroindex.quant.value_formatter.Bytes;
import io.zeroindex.quant.value_formatter.ElapsedTime;
import io.zeroindex.quant.value_formatter.WholePercent;

import static io.zeroindex.quant.Helpers.HOUR;
import static io.zeroindex.quant.Helpers.app;
import static io.zeroindex.quant.Helpers.db;
import static io.zeroindex.quant.Helpers.hourRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void valueFormattersLeaveZeroBlank() {
        // Chart formatters return an empty label for zero; 1536.9 bytes is 1536.9 / 1024 ≈ 1.50,
        // shown with one decimal as 1.5 KB.
        assertEquals("", Bytes.getInstance().getFormattedValue(0));
        assertEquals("1.5 KB", Bytes.getInstance().getFormattedValue(1536.9f));
        assertEquals("", ElapsedTime.getInstance().getFormattedValue(0));
        // 3903000 ms is 1 h 5 min 3 s, yet the axis label shows only 1小时 for it, while
        // Util.millisToDuration below prints every part.
        assertEquals("1小时", ElapsedTime.getInstance().getFormattedValue(3903000));
        assertEquals("", WholePercent.getInstance().getFormattedValue(0));
        assertEquals("43%", WholePercent.getInstance().getFormattedValue(42.6f));
    }

    @Test
    public void durationsAndBytesUseTheirUnits() {
        assertEquals("0秒", Util.millisToDuration(0));
        assertEquals("1小时 5分 3秒", Util.millisToDuration(3903000));
        assertEquals("2天 3秒", Util.millisToDuration(2 * 24 * HOUR + 3000));
        assertEquals("512 B", Util.displayBytes(512));
        // 3L << 30 is 3 × 1024³, so GB here means a power of 1024.
        assertEquals("3.0 GB", Util.displayBytes(3L << 30));
    }

    @Test
    public void timeRangesStartAtMidnightAndSetBucketWidths() {
        // With no time_range saved, the range starts at today's midnight and uses buckets of width
        // 1.
        assertEquals(Util.getTodayMillis(), Util.getStartMillisFromPrefs(app()));
        assertEquals(1, Util.getBucketWidthFromTime(Util.getStartMillisFromPrefs(app())));
        app().getSharedPreferences(app().getString(R.string.base_shared_prefs), Context.MODE_PRIVATE)
                .edit().putInt("time_range", 1).apply();
        long weekStart = Util.getStartMillisFromPrefs(app());
        // Saving time_range 1 moves the start six days back; rounding allows for a day in the span
        // that is not exactly 24 hours long.
        assertEquals(6, Math.round((Util.getTodayMillis() - weekStart) / (24.0 * HOUR)));
        assertEquals(24, Util.getBucketWidthFromTime(weekStart));
    }

    @Test
    public void rangesIncludeStartAndExcludeEnd() {
        // Only the two rows stamped HOUR fall in [HOUR, 2·HOUR), so app a has 2, the total is 2 +
        // 4 = 6 and the data pair is {200 + 400, 20 + 40}, the last hourRow argument summed first.
        hourRow("a", 0, 1, 10, 100);
        hourRow("a", HOUR, 2, 20, 200);
        hourRow("b", HOUR, 4, 40, 400);
        hourRow("a", 2 * HOUR, 8, 80, 800);
        assertEquals(2, DetailedUsageSQLiteHelper.getAppUsageInRange(db(), "a", HOUR, 2 * HOUR));
        assertEquals(6, DetailedUsageSQLiteHelper.getTotalUsageInRange(db(), HOUR, 2 * HOUR));
        assertArrayEquals(new long[]{600, 60}, DetailedUsageSQLiteHelper.getDataUsageInRange(db(), HOUR, 2 * HOUR));
        // A range with no rows yields a zero pair rather than null.
        assertArrayEquals(new long[]{0, 0}, DetailedUsageSQLiteHelper.getDataUsageInRange(db(), 5 * HOUR, 6 * HOUR));
    }

    @Test
    public void setDataUsageAddsToTheHourRow() {
        hourRow("a", HOUR, 5, 0, 0);
        // Two writes to the same hour add up to {300, 30} and leave the usage of 5 alone; a write
        // to 2·HOUR, which had no row, creates one.
        DetailedUsageSQLiteHelper.setDataUsage(db(), "a", HOUR, new Long[]{100L, 10L});
        DetailedUsageSQLiteHelper.setDataUsage(db(), "a", HOUR, new Long[]{200L, 20L});
        DetailedUsageSQLiteHelper.setDataUsage(db(), "a", 2 * HOUR, new Long[]{400L, 40L});
        assertArrayEquals(new long[]{300, 30}, DetailedUsageSQLiteHelper.getDataUsageInRange(db(), HOUR, 2 * HOUR));
        assertEquals(5, DetailedUsageSQLiteHelper.getAppUsageInRange(db(), "a", HOUR, 2 * HOUR));
        assertArrayEquals(new long[]{400, 40}, DetailedUsageSQLiteHelper.getDataUsageInRange(db(), 2 * HOUR, 3 * HOUR));
    }

    @Test
    public void appInfoDefaultsForUnknownAppsAndUpdatesInPlace() {
        // An app with no row reads as not hidden with last-used time Long.MIN_VALUE, and setting
        // one column leaves the other at its value.
        assertFalse(AppInfoSQLiteHelper.getColumnHideUsage(db(), "a"));
        assertEquals(Long.MIN_VALUE, AppInfoSQLiteHelper.getColumnLastUsedTime(db(), "a"));
        AppInfoSQLiteHelper.setColumnHideUsage(db(), "a", true);
        assertEquals(Long.MIN_VALUE, AppInfoSQLiteHelper.getColumnLastUsedTime(db(), "a"));
        AppInfoSQLiteHelper.setColumnLastUsedTime(db(), "a", 42);
        assertTrue(AppInfoSQLiteHelper.getColumnHideUsage(db(), "a"));
        AppInfoSQLiteHelper.setColumnHideUsage(db(), "a", false);
        assertFalse(AppInfoSQLiteHelper.getColumnHideUsage(db(), "a"));
        assertEquals(42, AppInfoSQLiteHelper.getColumnLastUsedTime(db(), "a"));
    }

    @Test
    public void batteryLevelComesFromTheStickyIntent() {
        // No battery broadcast has been sent yet, so the level is -1; afterwards 50 of a 200 scale
        // gives 25.
        assertEquals(-1, Util.getBatteryLevel(app()));
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(25, Util.getBatteryLevel(app()));
    }
}
