/*
 * Robolectric tests of the main screen. They cover opening on the saved tab with its alarms and
 * foreground service, screen-on time from screen broadcasts, the range spinner reloading tabs, the
 * drawer header and menu, and the hidden-apps dialog. Each test seeds preferences, rows or usage
 * stats before building the activity, because the screens read them when they load.
 */
package io.zeroindex.quant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;

import io.zeroindex.quant.fragment.UsageFragment;

import java.util.List;

import static io.zeroindex.quant.Helpers.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The same preferences file the app uses, so values written here are what the activity
        // reads on create.
        prefs = app().getSharedPreferences(app().getString(R.string.base_shared_prefs),
                Context.MODE_PRIVATE);
    }

    @Test
    public void opensOnSavedTabWithAlarmsAndNotification() throws Exception {
        // Saved tab index 2 must be the page shown first. The three tab titles are checked by
        // text, not by order.
        prefs.edit().putInt("active_tab", 2).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Helpers.settle(() -> true);

        List<String> texts = Helpers.texts(activity.findViewById(R.id.tabs));
        assertTrue(texts.containsAll(java.util.Arrays.asList("设备信息", "使用统计", "数据使用")));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Starting the activity must leave exactly two alarms scheduled.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundingService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start intent without running the service, so the test builds the
        // service from that intent and runs onStartCommand itself to get the foreground
        // notification.
        ServiceController<ForegroundingService> service =
                Robolectric.buildService(ForegroundingService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Quant 已激活",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void screenOffAfterScreenOnAddsToScreenOnTime() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Screen-on must store "onTime". Screen-off at least 30 ms later must add the elapsed time
        // to "SOT", so SOT reaching 30 shows the gap was measured from the stored moment.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Helpers.settle(() -> prefs.contains("onTime"));
        Thread.sleep(30);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Helpers.settle(() -> prefs.getLong("SOT", 0) >= 30);
    }

    @Test
    public void choosingTimeRangeStoresItAndReloadsTabs() throws Exception {
        // The game has usage stats for today, but its one hourly row is dated three days before
        // today's midnight. The default today range therefore lists nothing, while the last-7-days
        // range lists it once.
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 1000);
        Helpers.hourRow("com.example.game", Util.getTodayMillis() - 3 * 24 * Helpers.HOUR, 60000, 0, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView usages = (ListView) Helpers.fragment(activity, UsageFragment.class)
                .getView().findViewById(R.id.usagesList);
        Helpers.settle(() -> true);
        assertEquals(0, usages.getCount());

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Selecting position 1 fires the listener installed by ToolbarFragment, which stores the
        // range. The usage tab must then reload by itself to reach one item.
        Helpers.settle(() -> usages.getCount() == 1);
        assertEquals(1, prefs.getInt("time_range", 0));
    }

    @Test
    public void drawerShowsStatsAndOpensItsScreens() throws Exception {
        ContentValues status = new ContentValues();
        // A status row dated two hours ago makes the header begin with active for 2 hours. The
        // expected 2 data points match the two hourly rows, not the single status row.
        status.put("date", System.currentTimeMillis() - 2 * Helpers.HOUR);
        Helpers.db().insert("statusHisory", null, status);
        Helpers.hourRow("a", Util.getHourMillis(), 1, 0, 0);
        Helpers.hourRow("b", Util.getHourMillis(), 1, 0, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.left_drawer);
        assertTrue(((TextView) nav.getHeaderView(0).findViewById(R.id.activeFor)).getText()
                .toString().startsWith("已激活 2小时"));
        assertEquals("2 个数据点",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.dataPoints)).getText().toString());

        // performIdentifierAction runs the drawer's item handler directly. The usage item starts
        // MainActivity again rather than switching in place.
        nav.getMenu().performIdentifierAction(R.id.all_apps, 0);
        assertEquals(AllAppsList.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.usageStats, 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A handler for mailto is registered so the feedback item resolves to an app. The test
        // then checks the SENDTO action and the first recipient.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        nav.getMenu().performIdentifierAction(R.id.send_feedback, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("feedback@zeroindex.io", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void hiddenAppsDialogReenablesChosenAppAndRefreshesTabs() throws Exception {
        // Both packages are hidden, but only the game has stats and a row this hour, so the list
        // starts empty. The dialog must list both hidden apps preselected, with the game first.
        Helpers.addUsageStats(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 1000);
        Helpers.hourRow("com.example.game", Util.getHourMillis(), 60000, 0, 0);
        AppInfoSQLiteHelper.setColumnHideUsage(Helpers.db(), "com.example.game", true);
        AppInfoSQLiteHelper.setColumnHideUsage(Helpers.db(), "com.example.kept", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView usages = (ListView) Helpers.fragment(activity, UsageFragment.class)
                .getView().findViewById(R.id.usagesList);
        Helpers.settle(() -> true);
        assertEquals(0, usages.getCount());

        shadowOf(activity).clickMenuItem(R.id.edit_disabled_apps);
        Helpers.settle(() -> true);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals("com.example.game", items.getAdapter().getItem(0).toString());
        assertEquals(2, dialog.getSelectedIndices().length);
        // Tapping item 0 unchecks the game. Confirming must clear hideUsage for it alone, keep the
        // other app hidden, and refresh the usage tab so the game is listed.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(AppInfoSQLiteHelper.getColumnHideUsage(Helpers.db(), "com.example.game"));
        assertTrue(AppInfoSQLiteHelper.getColumnHideUsage(Helpers.db(), "com.example.kept"));
        Helpers.settle(() -> usages.getCount() == 1);
    }
}
