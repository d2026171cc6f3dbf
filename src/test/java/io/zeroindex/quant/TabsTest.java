/*
 * Robolectric tests that open MainActivity on a saved tab and check the device-info, usage and
 * data-usage lists: ordering, labels, detail links and the hidden-app editing menu. Each test
 * seeds the database and usage stats, builds the activity, then gives Helpers.settle a condition
 * that marks the list as loaded before reading rows through the adapter.
 */
package io.zeroindex.quant;

import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.fragment.DataUsageFragment;
import io.zeroindex.quant.fragment.DeviceInfoFragment;
import io.zeroindex.quant.fragment.UsageFragment;

import java.util.ArrayList;
import java.util.List;

import static io.zeroindex.quant.Helpers.app;
import static io.zeroindex.quant.Helpers.db;
import static io.zeroindex.quant.Helpers.hourRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Read once per test instance, so every row a test writes shares one hour stamp.
     */
    private final long hour = Util.getHourMillis();
    /**
     * Set by openUsageTab and read by editHidden and the usage tests that follow it.
     */
    private ListView usageList;

    private MainActivity open(int tab) {
        // The tab is saved before the activity is built so it opens on that tab; setup takes it
        // through create, start and resume.
        app().getSharedPreferences(app().getString(R.string.base_shared_prefs), Context.MODE_PRIVATE)
                .edit().putInt("active_tab", tab).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView list(MainActivity activity, Class<? extends android.support.v4.app.Fragment> tab,
                          int id) {
        return (ListView) Helpers.fragment(activity, tab).getView().findViewById(id);
    }

    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id))
                .getText().toString();
    }

    @Test
    public void deviceInfoShowsStatusRowsAndHistory() throws Exception {
        // One hour row of a full HOUR with 2048 bytes in and 1024 out, plus two status rows dated
        // 60 s and 120 s ago.
        hourRow("a", hour, Helpers.HOUR, 2048, 1024);
        for (long usage : new long[]{60000, 120000}) {
            ContentValues status = new ContentValues();
            status.put("date", System.currentTimeMillis() - usage);
            status.put("usage", usage);
            db().insert("statusHisory", null, status);
        }
        final List<Runnable> loads = new ArrayList<>();
        // Background loads are queued here instead of run, so the test decides when and in what
        // order each finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity activity = open(0);
        final ListView list = list(activity, DeviceInfoFragment.class, R.id.deviceInfoList);
        Helpers.settle(() -> list.getCount() == 6);
        // A full HOUR prints as 1小时, and the traffic row shows 1024 bytes up and 2048 down in KB.
        assertEquals("1小时", rowText(list, 0, R.id.usage));
        assertEquals("1.0 KB ↑ 2.0 KB ↓", rowText(list, 1, R.id.usage));
        assertEquals("设备使用", rowText(list, 0, R.id.title));

        // A row recycled from app_count to usage keeps the usage chart when app_count loads last.
        View row = list.getAdapter().getView(3, null, list);
        list.getAdapter().getView(0, row, list);
        // Row 3 was bound before row 0, so the second-to-last queued load is row 3's and the last
        // is row 0's; running row 0's first makes the stale load finish last.
        Runnable appCountLoad = loads.get(loads.size() - 2);
        loads.get(loads.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        appCountLoad.run();
        shadowOf(Looper.getMainLooper()).idle();
        LineChart chart = (LineChart) row.findViewById(R.id.lineChart);
        // The chart still holds the usage series: two points, one per status row, the first 60000.
        assertEquals(2, chart.getData().getDataSets().get(0).getEntryCount());
        assertEquals(60000f, chart.getData().getDataSets().get(0).getYVals().get(0).getVal(), 1f);

        // A load that ends after the tab is gone still completes.
        list.getAdapter().getView(4, null, list);
        activity.getSupportFragmentManager().beginTransaction()
                .remove(Helpers.fragment(activity, DeviceInfoFragment.class)).commitNow();
        // Runs the load queued for row 4 after the fragment is removed; the test passes if it
        // completes without throwing.
        loads.get(loads.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity openUsageTab() throws Exception {
        // The daily usage stat and the two hour rows give a list of two apps; the test waits until
        // both rows are laid out.
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_DAILY, "a", 1000);
        hourRow("small", hour, 60000, 0, 0);
        hourRow("large", hour, 180000, 0, 0);
        MainActivity activity = open(1);
        usageList = list(activity, UsageFragment.class, R.id.usagesList);
        Helpers.settle(() -> usageList.getChildCount() == 2);
        return activity;
    }

    @Test
    public void usageTabListsAppsLargestFirstAndOpensDetails() throws Exception {
        MainActivity activity = openUsageTab();
        ListView list = usageList;
        UsageFragment.UsageItem first = (UsageFragment.UsageItem) list.getItemAtPosition(0);
        assertEquals("large", first.rawName);
        // 180000 / (180000 + 60000) = 0.75 of the bar, and 180000 ms prints as 3分.
        assertEquals(0.75f, first.fillPercent, 0.001f);
        assertEquals("3分", rowText(list, 0, R.id.usage));

        // Clicking position 1, the smaller app, starts AppUsageDetails with both package extras
        // set to small.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppUsageDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("small", details.getStringExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME));
        assertEquals("small", details.getStringExtra(AppUsageDetails.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void usageTabPromptsForAccessOrShowsEmptyState() throws Exception {
        // Without any usage stat the tab shows the access prompt and an empty list, even though an
        // hour row exists.
        hourRow("a", hour, 60000, 0, 0);
        MainActivity activity = open(1);
        View tab = Helpers.fragment(activity, UsageFragment.class).getView();
        Helpers.settle(() -> true);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.usageStatPermissionGroup).getVisibility());
        assertEquals(0, ((ListView) tab.findViewById(R.id.usagesList)).getCount());
        // Editing hidden apps before any list has loaded saves nothing.
        shadowOf(activity).clickMenuItem(R.id.edit_hidden_apps);
        shadowOf(activity).clickMenuItem(R.id.save_hidden_apps);

        // With a usage stat and no hour rows, the prompt is hidden and the empty state shows
        // instead.
        db().delete("detailedAppUsage", null, null);
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_DAILY, "a", 1000);
        tab = Helpers.fragment(open(1), UsageFragment.class).getView();
        Helpers.settle(() -> true);
        assertEquals(View.GONE, tab.findViewById(R.id.usageStatPermissionGroup).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyStateContainer).getVisibility());
    }

    private void editHidden(MainActivity activity, int finish) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.edit_hidden_apps);
        Helpers.settle(() -> usageList.getChildCount() == 2);
        // Row 1 is the smaller app; its box starts checked, and clicking unchecks it to mark the
        // app hidden once saved.
        CheckBox toggle = (CheckBox) usageList.getChildAt(1).findViewById(R.id.toggle_hidden);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        shadowOf(activity).clickMenuItem(finish);
    }

    @Test
    public void hidingFromUsageTabSavesOrCancels() throws Exception {
        MainActivity activity = openUsageTab();
        // Cancel leaves small visible; save hides it, and the reloaded list keeps only large.
        editHidden(activity, R.id.cancel_hidden_apps);
        assertFalse(AppInfoSQLiteHelper.getColumnHideUsage(db(), "small"));

        editHidden(activity, R.id.save_hidden_apps);
        assertTrue(AppInfoSQLiteHelper.getColumnHideUsage(db(), "small"));
        Helpers.settle(() -> usageList.getCount() == 1);
        assertEquals("large", ((UsageFragment.UsageItem) usageList.getItemAtPosition(0)).rawName);
    }

    @Test
    public void dataTabListsAppsByTrafficAndOpensDetails() throws Exception {
        hourRow("up", hour, 0, 0, 3000);
        hourRow("down", hour, 0, 2048, 1024);
        hourRow("hidden", hour, 0, 9000, 0);
        AppInfoSQLiteHelper.setColumnHideUsage(db(), "hidden", true);
        MainActivity activity = open(2);
        final ListView list = list(activity, DataUsageFragment.class, R.id.usagesList);
        // The hidden app is left out, leaving two rows, the 3072-byte app ahead of the 3000-byte
        // one; 3000 bytes is about 2.93 KB, shown as 2.9.
        Helpers.settle(() -> list.getCount() == 2);
        assertEquals("1.0 KB ↑ 2.0 KB ↓", rowText(list, 0, R.id.usage));
        assertEquals("2.9 KB ↑ 0 B ↓", rowText(list, 1, R.id.usage));
        // The bar share divides by 3072 + 3000 + 9000 = 15072, so the hidden app's 9000 bytes
        // still count in the total.
        assertEquals(3072f / 15072f,
                ((DataUsageFragment.DataUsageItem) list.getItemAtPosition(0)).fillPercent, 0.001f);

        list.performItemClick(null, 0, 0);
        assertEquals("down", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME));
    }
}
