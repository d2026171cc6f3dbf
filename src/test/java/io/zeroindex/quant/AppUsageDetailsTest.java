/*
 * Drives the app details screen from an intent carrying the package name and its label. The first
 * test seeds hourly rows around yesterday with the last-7-days range, then checks totals, the
 * label, two chart bars, and the hide switch, uninstall and clear-data actions. The second test
 * checks that two rows in one hour merge into one bar, and that the chart and the total text
 * appear together.
 */
package io.zeroindex.quant;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.github.mikephil.charting.data.BarEntry;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.DetailedUsageSQLiteHelper;

import static io.zeroindex.quant.Helpers.app;
import static io.zeroindex.quant.Helpers.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUsageDetailsTest {
    @Test
    public void showsTotalsAndActsOnTheApp() throws Exception {
        Helpers.install("com.example.game", "Game");
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.game", new ColorDrawable(0xff00ff00));
        // Position 1 starts the range six days before today's midnight. That puts yesterday's rows
        // inside, and because the range is longer than a day, each bar is one day wide.
        app().getSharedPreferences(app().getString(R.string.base_shared_prefs), Context.MODE_PRIVATE)
                .edit().putInt("time_range", 1).apply();
        long yesterday = Util.getTodayMillis() - 24 * Helpers.HOUR;
        // An hour of use with 2048 bytes received lands in the day before yesterday. The next row
        // adds a minute on yesterday with 1024 bytes sent. The row for "other" must not count
        // toward this app.
        Helpers.hourRow("com.example.game", yesterday - Helpers.HOUR, Helpers.HOUR, 2048, 0);
        Helpers.hourRow("com.example.game", yesterday + Helpers.HOUR, 60000, 0, 1024);
        Helpers.hourRow("other", yesterday, 60000, 0, 0);
        Intent intent = new Intent(app(), AppUsageDetails.class)
                .putExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME, "com.example.game")
                .putExtra(AppUsageDetails.EXTRA_PACKAGE_NAME, "Game");
        AppUsageDetails activity = Robolectric.buildActivity(AppUsageDetails.class, intent).setup().get();
        Helpers.settle(() -> activity.totalUsageTv.getText().length() > 0);
        // 3600000 + 60000 ms gives 1 hour and 1 minute. Zero seconds are left out because
        // Util.millisToDuration joins only nonzero units.
        assertEquals("1小时 1分", activity.totalUsageTv.getText().toString());
        // The 1024 bytes sent show as 1.0 KB with the up arrow and the 2048 received as 2.0 KB
        // with the down arrow, each divided once by 1024 in displayBytes.
        assertEquals("1.0 KB ↑ 2.0 KB ↓", activity.totalDataUsageTv.getText().toString());
        assertEquals("Game", ((TextView) activity.findViewById(R.id.appName)).getText().toString());
        List<BarEntry> days = activity.usageChart.getData().getBarData().getDataSets().get(0).getYVals();
        // Index 0 is six days before today, so index 4 is the day before yesterday holding the
        // hour-long row, and index 5 is yesterday holding the minute.
        assertEquals(Helpers.HOUR, days.get(4).getVal(), 1f);
        assertEquals(60000, days.get(5).getVal(), 1f);

        // Setting the switch must write hideUsage at once, without any looper idling.
        activity.disableSwitch.setChecked(true);
        assertTrue(AppInfoSQLiteHelper.getColumnHideUsage(db(), "com.example.game"));

        // Uninstall must send ACTION_UNINSTALL_PACKAGE with a package: URI built from the raw
        // package name.
        activity.uninstallButton.performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.game", uninstall.getDataString());

        activity.clearDataButton.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("Game"));
        // Confirming must delete only this app's rows, so its own sum drops to 0 while the 60000
        // ms of "other" remains in the total. end is one past now so the half-open range includes
        // every row written so far.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        long end = System.currentTimeMillis() + 1;
        assertEquals(0, DetailedUsageSQLiteHelper.getAppUsageInRange(db(), "com.example.game", 0, end));
        assertEquals(60000, DetailedUsageSQLiteHelper.getTotalUsageInRange(db(), 0, end));
    }

    @Test
    public void rowsOfOneHourShareABarAndTheChartIsSetOnTheMainThread() throws Exception {
        // Both rows share the app and today's midnight. The default range is today, shorter than a
        // day, so buckets are one hour wide and both rows must add into the first bar as 90000.
        Helpers.hourRow("com.example.game", Util.getTodayMillis(), 60000, 0, 0);
        Helpers.hourRow("com.example.game", Util.getTodayMillis(), 30000, 0, 0);
        Intent intent = new Intent(app(), AppUsageDetails.class)
                .putExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME, "com.example.game");
        // Only create runs, so nothing drives the main looper. The loop waits, up to about five
        // seconds, until a task has been posted to it, meaning background work has handed back a
        // result.
        AppUsageDetails activity = Robolectric.buildActivity(AppUsageDetails.class, intent).create().get();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Before that posted task runs, the total text and the chart data must be both unset or
        // both set, which holds when the chart is filled in the same main-thread task as the text.
        assertEquals(activity.totalUsageTv.getText().length() == 0, activity.usageChart.getData() == null);
        Helpers.settle(() -> activity.totalUsageTv.getText().length() > 0);
        assertEquals(90000, activity.usageChart.getData().getBarData().getDataSets().get(0)
                .getYVals().get(0).getVal(), 1f);
    }
}
