/*
 * Robolectric tests of the all-apps list, built with one fake package plus the app under test.
 * Last-used times are written straight into appInfo before the activity starts. The tests check
 * row texts, the hide checkbox and its snackbar undo, reversing the list, opening details for a
 * tapped app, and the sort positions of the spinner.
 */
package io.zeroindex.quant;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;

import static io.zeroindex.quant.Helpers.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllAppsListTest {
    private AllAppsList activity;
    private ListView list;

    /**
     * The last-used time is stored before the activity is built so the list reads it on load.
     * settle then waits for both rows, the installed Game and Quant itself, since they may appear
     * only after setup returns.
     */
    private void open() throws Exception {
        Helpers.install("com.example.game", "Game");
        AppInfoSQLiteHelper.setColumnLastUsedTime(db(), "com.example.game", 1000000000000L);
        activity = Robolectric.buildActivity(AllAppsList.class).setup().get();
        list = (ListView) activity.findViewById(R.id.allAppsList);
        Helpers.settle(() -> list.getChildCount() == 2);
    }

    private String text(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsAppsTogglesMonitoringWithUndoAndReverses() throws Exception {
        open();
        assertEquals("Game", text(0, R.id.app));
        // The row shows a fixed prefix plus the stored time formatted by Util.millisToFullDate.
        // Quant, which has no lastUsedTime, shows the never-used text instead.
        assertEquals("最后使用：" + Util.millisToFullDate(1000000000000L), text(0, R.id.usage));
        assertEquals("Quant", text(1, R.id.app));
        assertEquals("最后使用：从未使用", text(1, R.id.usage));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.toggle_hidden)).performClick();
        // The click writes hideUsage immediately, before the snackbar appears, and pressing the
        // snackbar's action must write it back to false.
        assertTrue(AppInfoSQLiteHelper.getColumnHideUsage(db(), "com.example.game"));
        Helpers.settle(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertFalse(AppInfoSQLiteHelper.getColumnHideUsage(db(), "com.example.game"));

        // After reversing, Game sits at position 1, so clicking that item must start the details
        // screen with Game's package name as the extra.
        shadowOf(activity).clickMenuItem(R.id.reverseList);
        Helpers.settle(() -> text(0, R.id.app).equals("Quant"));
        list.performItemClick(null, 1, 1);
        assertEquals("com.example.game", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME));
    }

    @Test
    public void sortsByLastUsedAndByHidden() throws Exception {
        // Quant gets the later time, 2000000000000 against Game's 1000000000000, so the two sort
        // orders checked below put different apps first.
        AppInfoSQLiteHelper.setColumnLastUsedTime(db(), "io.zeroindex.quant", 2000000000000L);
        open();
        Spinner sort = (Spinner) activity.findViewById(R.id.spinner);
        // Spinner position 1 is expected to put Quant, the more recently used app, first, and
        // position 0 to put Game first again.
        sort.setSelection(1);
        Helpers.settle(() -> text(0, R.id.app).equals("Quant"));
        sort.setSelection(0);
        Helpers.settle(() -> text(0, R.id.app).equals("Game"));

        ((CheckBox) list.getChildAt(1).findViewById(R.id.toggle_hidden)).performClick();
        // Row 1, Quant under position 0, has just been toggled to hidden. Position 2 must bring it
        // to the top, with its checkbox unchecked.
        sort.setSelection(2);
        Helpers.settle(() -> text(0, R.id.app).equals("Quant")
                && !((CheckBox) list.getChildAt(0).findViewById(R.id.toggle_hidden)).isChecked());
    }
}
