/*
 * Shows the usage of a single app: a bar chart of time in use per time bucket, a line of data
 * traffic, totals, and controls to hide monitoring, uninstall the app or clear its stored data.
 * onCreate reads the names from the intent, builds the toolbar and the controls, and loads the
 * chart unless the app's usage is hidden. getAppData queries the detailedAppUsage rows on a new
 * thread and groups them into buckets that run from the start time up to the present. It then
 * posts the finished chart and totals to the UI thread. The db field is shared by that thread and
 * the clear-data dialog, and a change to the time_range preference reloads the chart while the
 * screen is resumed.
 */
package io.zeroindex.quant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.DetailedUsageSQLiteHelper;
import io.zeroindex.quant.db.QuantDB;
import io.zeroindex.quant.fragment.ToolbarFragment;
import io.zeroindex.quant.value_formatter.Bytes;
import io.zeroindex.quant.value_formatter.ElapsedTime;

import java.util.ArrayList;
import java.util.List;

public class AppUsageDetails extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Intent extra holding the display name. It may be absent, in which case the raw package name
     * is shown in its place.
     */
    public static final String EXTRA_PACKAGE_NAME = "io.example.quant.PACKAGE_NAME";
    /**
     * Intent extra holding the package name that is used for the icon lookup, the database queries
     * and the uninstall URI.
     */
    public static final String EXTRA_RAW_PACKAGE_NAME = "io.example.quant.RAW_PACKAGE_NAME";

    ToolbarFragment toolbarFragment;

    /**
     * Null when the display-name extra was not supplied; every label then falls back to rawName.
     */
    private String packageName;
    private String rawName;
    /**
     * Null when the package cannot be found; the toolbar then has no logo and the chart keeps its
     * default colour. It is also read on the worker thread to pick the chart colours.
     */
    private Drawable icon;
    /**
     * Database 0, which holds detailedAppUsage. It is read on the worker thread in getAppData and
     * cleared by the dialog's positive button.
     */
    private SQLiteDatabase db;

    /**
     * These fields stay null until ButterKnife.inject runs in onCreate and are unusable before it.
     */
    @InjectView(R.id.barChart) CombinedChart usageChart;
    @InjectView(R.id.appName) TextView appNameTv;
    @InjectView(R.id.rawName) TextView rawNameTv;
    @InjectView(R.id.totalUsage) TextView totalUsageTv;
    @InjectView(R.id.totalDataUsage) TextView totalDataUsageTv;
    @InjectView(R.id.granularitySelect) Spinner granularitySpinner;
    @InjectView(R.id.disableSwitch) SwitchCompat disableSwitch;
    @InjectView(R.id.hideUsage) TextView hideUsageTv;
    @InjectView(R.id.uninstallButton) AppCompatButton uninstallButton;
    @InjectView(R.id.clearDataButton) AppCompatButton clearDataButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_usage_details);
        // Must come after setContentView, because the views are looked up in the layout that call
        // inflates.
        ButterKnife.inject(this);

        PackageManager pm = this.getPackageManager();
        db = QuantDB.getQuantDb(this, 0);

        toolbarFragment = (ToolbarFragment)getSupportFragmentManager()
                .findFragmentById(R.id.toolbar);

        Intent intent = getIntent();
        rawName = intent.getStringExtra(EXTRA_RAW_PACKAGE_NAME);
        packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        // The icon is looked up by the raw package name. NameNotFoundException, for example for a
        // package that is no longer installed, just leaves icon null.
        try {
            icon = pm.getApplicationIcon(rawName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = null;
        }

        Toolbar toolbar = toolbarFragment.getToolbar();
        toolbar.setTitle(packageName);

        if (icon != null) {
            // On Lollipop and later a VectorDrawable is used as the logo unchanged. Any other
            // drawable is turned into a bitmap and scaled to a square 48 dp high.
            if (Util.isLollipopSDK() && icon instanceof VectorDrawable) {
                toolbar.setLogo(icon);
            } else {
                int iconHeight = (int) Util.convertDpToPixel(48, this);
                toolbar.setLogo(new BitmapDrawable(this.getResources(),
                        Bitmap.createScaledBitmap(Util.drawableToBitmap(icon),
                                iconHeight, iconHeight, true)));
            }
        }

        // The toolbar must be installed as the action bar before getSupportActionBar is used. The
        // up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        granularitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner entries come from the bucket_granularity string array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.bucket_granularity, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        granularitySpinner.setAdapter(adapter);

        // Both labels use the display name when there is one and the package name otherwise.
        hideUsageTv.setText("禁用对 " + (packageName != null ? packageName : rawName) + " 的使用监测");
        appNameTv.setText(packageName != null ? packageName : rawName);
        if (packageName != null) {
            rawNameTv.setText(rawName);
        } else {
            // INVISIBLE rather than GONE, so the space for the second line is kept in the layout.
            rawNameTv.setVisibility(View.INVISIBLE);
        }

        // Database 1 holds the per-package hide-usage flag. It is final so that the switch
        // listener below can capture it.
        final SQLiteDatabase appInfoDb = QuantDB.getQuantDb(this, 1);
        boolean hide = AppInfoSQLiteHelper.getColumnHideUsage(appInfoDb, rawName);

        // The stored state is set before the listener is attached, so this initial setChecked
        // neither writes to the database nor reloads the chart.
        disableSwitch.setChecked(hide);
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppInfoSQLiteHelper.setColumnHideUsage(appInfoDb, rawName, isChecked);
                // Turning the switch off reloads the chart. Turning it on only stores the flag and
                // leaves the current chart on screen.
                if (!isChecked) getAppData();
            }
        });

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package: URI names the app for the system uninstall screen; this activity
                // stays open behind it.
                Uri packageUri = Uri.parse("package:" + rawName);
                Intent uninstallIntent =
                        new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                startActivity(uninstallIntent);
            }
        });

        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation text replaces the {APP} placeholder with the display name, or
                // the package name when there is none.
                new MaterialDialog.Builder(AppUsageDetails.this)
                        .title(R.string.clearData)
                        .content(getResources().getString(R.string.confirmClear).
                                replace("{APP}", packageName != null ? packageName : rawName))
                        .positiveText(R.string.yes)
                        .negativeText(R.string.cancel)
                        .theme(Theme.LIGHT)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // All stored rows for the package are deleted, then the chart is
                                // rebuilt, so it shows only empty buckets up to the present.
                                DetailedUsageSQLiteHelper.clearAllAppData(db, rawName);
                                getAppData();
                            }
                        }).show();
            }
        });

        // A hidden app shows no chart and no totals until the switch is turned off.
        if (!hide) getAppData();

        // clear the translucent status bar and tint it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.redDark));
        }
    }

    /**
     * The start time is read from preferences on the calling thread, then a new thread does the
     * query and the bucketing. Each call starts its own thread, and whichever finishes last sets
     * the chart.
     */
    private void getAppData() {
        final long timeMillis = Util.getStartMillisFromPrefs(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The start time is put into the SQL as a number; only the package name is passed
                // as a bound argument.
                String selection = "app=? AND date>=" + timeMillis;

                List<BarEntry> usage = new ArrayList<>();
                List<Entry> dataUsage = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                long bucketUsage, bucketData, startMillis, endMillis, totalUsage = 0,
                        totalDataUsage = 0, totalDataUsageOut = 0;

                // The column indexes are 0 usage, 1 date, 2 dataUsage and 3 dataUsageOut. The
                // ordering by date is what the bucket loop relies on.
                Cursor cursor = db.query("detailedAppUsage", new String[]{"usage", "date",
                                "dataUsage", "dataUsageOut"}, selection,
                        new String[]{String.valueOf(rawName)}, null, null, "date");
                // i is the bucket index and also the x position of each entry; step is the bucket
                // width in hours, chosen by Util from the start time.
                int i = 0, step = Util.getBucketWidthFromTime(timeMillis), j;

                // Set ahead of the loop so that, when there are no rows at all, the padding loop
                // below starts after one bucket past the start time.
                endMillis = timeMillis + (step * 60L * 60L * 1000L);

                // Rows, in date order, are grouped into buckets that are step hours wide. A row
                // outside the current bucket ends that bucket without being consumed, so it is read
                // again for the next one. The inner loop reads every row of its bucket. For example,
                // step 24 gives 86,400,000 ms per bucket, and bucket i = 2 starts at timeMillis +
                // 172,800,000.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        bucketUsage = 0;
                        bucketData = 0;
                        // With step 24 and rows at 1 h and 50 h after the start, bucket 0 takes
                        // the first row. Bucket 1 (24 h to 48 h) stays empty, and bucket 2 takes
                        // the second row. Every bucket gets a bar, a line point and a label even
                        // when it is empty. The loop depends on the query's date>=timeMillis
                        // filter, because a row earlier than startMillis would never be consumed.
                        startMillis = timeMillis + (i * step * 60L * 60L * 1000L);
                        endMillis = startMillis + (step * 60L * 60L * 1000L);
                        for (j = 0; !cursor.isAfterLast(); j++) {
                            long time = cursor.getLong(1);
                            if (time >= startMillis && time < endMillis) {
                                bucketUsage += cursor.getLong(0);
                                // A bucket's line value is traffic in both directions combined,
                                // while the totals keep incoming and outgoing traffic apart for
                                // the arrow text.
                                bucketData += cursor.getLong(2) + cursor.getLong(3);
                                totalUsage += cursor.getLong(0);
                                totalDataUsage += cursor.getLong(2);
                                totalDataUsageOut += cursor.getLong(3);
                            } else {
                                break;
                            }
                            cursor.moveToNext();
                        }
                        usage.add(new BarEntry(bucketUsage, i));
                        dataUsage.add(new Entry(bucketData, i));
                        // Daily buckets are labelled with a date, and narrower ones with a time of
                        // day.
                        labels.add(step == 24 ? Util.millisToDate(startMillis) : Util.millisToTime
                                (startMillis));
                        i++;
                    }
                }

                // Empty buckets are added until the last bucket ends at or after this limit. For
                // example, with step 1 and the last bucket ending 2.5 hours before the limit,
                // three buckets are added, and the third one contains the limit. Daily buckets use
                // Util.getTodayMillis as the limit instead of the current time.
                long timeNow = step == 24 ? Util.getTodayMillis() : System.currentTimeMillis();

                while (endMillis < timeNow) {
                    startMillis = timeMillis + (i * step * 60L * 60L * 1000L);
                    endMillis = startMillis + (step * 60L * 60L * 1000L);
                    usage.add(new BarEntry(0f, i));
                    dataUsage.add(new Entry(0f, i));
                    labels.add(step == 24 ? Util.millisToDate(startMillis) : Util
                            .millisToTime(startMillis));
                    i++;
                }
                cursor.close();

                // Usage bars use the left axis, formatted as elapsed time. The data line uses the
                // right axis, formatted as bytes.
                BarDataSet barDataSet = new BarDataSet(usage, "Usage");
                barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

                LineDataSet lineDataSet = new LineDataSet(dataUsage, "Data");
                lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

                // Both colours default to red. With an icon, Palette's dark vibrant swatch colours
                // the bars and its light vibrant swatch colours the line, and each falls back to
                // red when the icon lacks that swatch.
                int color = getResources().getColor(R.color.red);
                int accentColor = getResources().getColor(R.color.red);
                if (icon != null) {
                    Palette palette = Palette.generate(Util.drawableToBitmap(icon));
                    color = palette.getDarkVibrantColor(color);
                    accentColor = palette.getLightVibrantColor(accentColor);
                }

                barDataSet.setColor(color);
                barDataSet.setValueTextSize(9);
                barDataSet.setValueFormatter(ElapsedTime.getInstance());

                lineDataSet.setColor(accentColor);
                lineDataSet.setValueTextSize(9);
                lineDataSet.setLineWidth(3);
                lineDataSet.setDrawCircles(false);
                // Only the bars draw value labels; the line shows just its shape.
                lineDataSet.setDrawValues(false);
                lineDataSet.setValueFormatter(Bytes.getInstance());

                LineData lineData = new LineData();
                lineData.addDataSet(lineDataSet);

                BarData barData = new BarData();
                barData.addDataSet(barDataSet);

                // labels, usage and dataUsage grow by one item per bucket in both loops, so the x
                // labels line up with the entries.
                CombinedData data = new CombinedData(labels);
                data.setData(barData);
                data.setData(lineData);

                // The totals are reassigned in the loops above, so final copies are needed for the
                // anonymous Runnable to capture them.
                final long finalTotalUsage = totalUsage;
                final long finalTotalDataUsageOut = totalDataUsageOut;
                final long finalTotalDataUsage = totalDataUsage;
                // The chart data is built off the UI thread, so the chart, the text views and the
                // redraw are updated here on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        usageChart.setData(data);

                        usageChart.setDrawGridBackground(false);
                        usageChart.setDrawBorders(false);
                        usageChart.getLegend().setEnabled(false);

                        usageChart.getXAxis().setDrawGridLines(false);
                        usageChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

                        usageChart.getAxisLeft().setDrawGridLines(false);
                        usageChart.getAxisLeft().setValueFormatter(ElapsedTime.getInstance());

                        usageChart.getAxisRight().setEnabled(true);
                        usageChart.getAxisRight().setDrawGridLines(false);
                        usageChart.getAxisRight().setValueFormatter(Bytes.getInstance());

                        usageChart.setGridBackgroundColor(Color.WHITE);

                        // empty description so no default text is drawn
                        usageChart.setDescription("");

                        // Touch is turned off, so the chart cannot be zoomed or dragged.
                        usageChart.setTouchEnabled(false);

                        totalUsageTv.setText(Util.millisToDuration(finalTotalUsage));
                        // Outgoing bytes are shown with an up arrow and incoming bytes with a down
                        // arrow.
                        totalDataUsageTv.setText(Util.displayBytes(finalTotalDataUsageOut) + " \u2191 " +
                                Util.displayBytes(finalTotalDataUsage) + " \u2193");
                        // The chart is redrawn with the new data and then animated vertically over
                        // 1500 ms.
                        usageChart.invalidate();
                        usageChart.animateY(1500, Easing.EasingOption.EaseOutCirc);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_usage_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered in onResume and removed here on the same preferences file, so
        // a preference change only reloads the chart while the screen is resumed.
        getSharedPreferences(getString(R.string.base_shared_prefs),
                Context.MODE_PRIVATE).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSharedPreferences(getString(R.string.base_shared_prefs),
                Context.MODE_PRIVATE).
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a time_range change reloads the chart, and getAppData reads the new start time
        // again when it runs.
        if (key.equals("time_range")) {
            getAppData();
        }
    }
}
