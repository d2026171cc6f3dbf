/*
 * Shared test fixtures: the application and its writable database, raw inserts of hourly usage
 * rows, fake packages and usage stats through Robolectric shadows, and a polling wait that drives
 * the main looper while the app's threads finish. Two tree helpers collect text from a view tree
 * and find a shown fragment by class.
 */
package io.zeroindex.quant;

import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import io.zeroindex.quant.db.QuantDB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rows, installed packages and usage stats for the tests, and waiting for the app's threads.
 */
final class Helpers {
    /**
     * One hour in milliseconds, the same value as Util's HOUR.
     */
    static final long HOUR = 3600000L;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SQLiteDatabase db() {
        // Mode 1 returns the writable handle from the shared helper, so rows written here are the
        // ones the screens read.
        return QuantDB.getQuantDb(app(), 1);
    }

    /**
     * Inserts directly, so two calls with the same app and date make two separate rows. dataIn
     * goes to dataUsage (received) and dataOut to dataUsageOut (sent).
     */
    static void hourRow(String app, long date, long usage, long dataIn, long dataOut) {
        ContentValues values = new ContentValues();
        values.put("app", app);
        values.put("date", date);
        values.put("usage", usage);
        values.put("dataUsage", dataIn);
        values.put("dataUsageOut", dataOut);
        db().insert("detailedAppUsage", null, values);
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is what the package manager reports as the label, so it becomes the
        // name the screens show.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void addUsageStats(int interval, String packageName, long foregroundMillis) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // The stats span from the start of the current hour to now, placing them inside the today
        // range. foregroundMillis is reported as the package's total time in foreground.
        shadowOf(usm).addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setFirstTimeStamp(Util.getHourMillis())
                .setLastTimeStamp(System.currentTimeMillis())
                .setLastTimeUsed(System.currentTimeMillis())
                .setTotalTimeInForeground(foregroundMillis)
                .build());
    }

    /** Runs the main looper while the app's threads work, until done holds. */
    static void settle(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper before each
        // sleep so results posted back from worker threads get to run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One final idle and check after the loop, with an assertion that fails the test if done
        // still does not hold. settle(() -> true) skips the loop and only drains the looper once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    /**
     * Walks the tree depth first and includes views that are not visible.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test rather than returning null when no attached fragment has that type.
        throw new AssertionError(type + " not shown");
    }
}
