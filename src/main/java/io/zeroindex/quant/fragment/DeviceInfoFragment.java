/*
 * Shows device statistics for the selected time range: usage time, sent and received data, battery
 * level, installed app count, uptime and deep sleep, each with a line chart of its history.
 * updateListItems clears the chart cache and computes the current values on a background thread
 * through getStatusItems. It then posts six DeviceInfoItem rows to the adapter on the UI thread.
 * DeviceInfoAdapter.getView draws each row's chart from cachedData. On a miss it runs
 * addChartEntries in an AsyncTask against the status history table and caches the result by column
 * name. The same reload runs on view creation, resume, swipe, a time_range preference change and
 * refreshLayout.
 */
package io.zeroindex.quant.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.DefaultValueFormatter;
import com.github.mikephil.charting.utils.ValueFormatter;

import io.zeroindex.quant.R;
import io.zeroindex.quant.RefreshableFragment;
import io.zeroindex.quant.Util;
import io.zeroindex.quant.db.DetailedUsageSQLiteHelper;
import io.zeroindex.quant.db.StatusSQLiteHelper;
import io.zeroindex.quant.db.UsageSQLiteHelper;
import io.zeroindex.quant.value_formatter.Bytes;
import io.zeroindex.quant.value_formatter.ElapsedTime;
import io.zeroindex.quant.value_formatter.WholePercent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The adapter, database and cache are set up in onCreate, before any view exists, so loads started
 * from onCreateView can rely on them.
 */
public class DeviceInfoFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        RefreshableFragment {

    // the fragment initialization parameter, the section number in this case
    private static final String ARG_POSITION = "position";
    private int position;

    // Used to save user's preferences
    private SharedPreferences sharedPrefs = null;
    // Database instance for interaction
    private SQLiteDatabase usageDB;
    // Cache the data
    private HashMap<String, Object[]> cachedData;

    /**
     * Created once in onCreate and kept when the view is recreated; its context is what the
     * background work reads.
     */
    private DeviceInfoAdapter mAdapter;
    private AbsListView mListView;
    private SwipeRefreshLayout swipeContainer;
    private OnFragmentInteractionListener mListener;

    // Build the chart data set and its x labels for a column
    private Object[] addChartEntries(String columnName) {
        return addChartEntries(columnName, 1);
    }

    /**
     * Called from AsyncTask.doInBackground, so it runs off the main thread. It reads through the
     * adapter's context, which stays set when the fragment is detached before the load ends.
     */
    private Object[] addChartEntries(String columnName, int multiplier) {
        Context context = mAdapter.getContext();
        SQLiteDatabase statusDB = StatusSQLiteHelper.getStatusDB(context,
                SQLiteDatabase.OPEN_READWRITE);
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xValsDateTime = new ArrayList<>();
        long startMillis = Util.getStartMillisFromPrefs(context);
        Cursor cursor;
        // The dataUsage chart plots data_in plus data_out for each row. Every other name is
        // spliced into the SELECT as a column, so the column names given in updateListItems must
        // match columns of statusHisory.
        if (columnName.equals("dataUsage")) {
            cursor = statusDB.rawQuery("SELECT date, (data_in+data_out) as usage" +
                    " FROM statusHisory WHERE date>=" +
                    startMillis + ";", null);
        } else {
            cursor = statusDB.rawQuery("SELECT date, " + columnName + " FROM statusHisory WHERE date>=" +
                    startMillis + ";", null);
        }
        if (cursor.moveToFirst()) {
            // Start getting data
            int count = 0;
            while (!cursor.isAfterLast()) {
                // Each Entry's x index is its row number, so points are evenly spaced whatever the
                // gaps between dates; the y value is query column 1, read as a float. Label i in
                // xValsDateTime belongs to entry i.
                yVals.add(new Entry(cursor.getFloat(1), count));
                // The label form depends on the range start: a bucket width of 24 from
                // Util.getBucketWidthFromTime labels points by date, and any other width labels
                // them by time.
                if (Util.getBucketWidthFromTime(startMillis) == 24) {
                    xValsDateTime.add(Util.millisToDate(cursor.getLong(0)));
                } else {
                    xValsDateTime.add(Util.millisToTime(cursor.getLong(0)));
                }
                cursor.moveToNext();
                count++;
            }
        }
        // Finished fetching data, closing cursor
        cursor.close();
        // A red filled line with no circles or value labels; the axes are set later in
        // createChart.
        LineDataSet set = new LineDataSet(yVals, "Data");

        set.setColor(context.getResources().getColor(R.color.red));
        set.setCircleColor(Color.BLACK);
        set.setLineWidth(3f);
        set.setCircleSize(0f);
        set.setDrawCircleHole(true);
        set.setValueTextSize(9f);
        set.setFillAlpha(20);
        set.setFillColor(context.getResources().getColor(R.color.red));
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setDrawFilled(true);

        // Element 0 is the LineDataSet and element 1 the x labels. createChart casts them back in
        // that order, and cachedData stores this pair per column.
        return new Object[]{set, xValsDateTime};

    }

    // Database interaction
    public static HashMap<String, Long> getStatusItems(Context context, SQLiteDatabase usageDB, boolean inSelectedRange){
        // With inSelectedRange the start is the selected range; without it the start is today's
        // start. Times are in milliseconds, battery is a percent and data is in bytes.
        HashMap<String, Long> items = new HashMap<>();

        long start;
        if (inSelectedRange) {
            start = Util.getStartMillisFromPrefs(context);
        }
        else {
            start = Util.getTodayMillis();
        }
        // The range always ends at the current time.
        long stop = System.currentTimeMillis();

        // Usage time and the two data totals come from the usage database for start to stop. App
        // count, uptime, deep sleep and battery are current device readings that the range does
        // not limit.
        long time_used = DetailedUsageSQLiteHelper.getTotalUsageInRange(usageDB, start, stop);
        long[] dataUsages = DetailedUsageSQLiteHelper.getDataUsageInRange(usageDB, start, stop);
        items.put("usage", time_used);
        // Installed applications (Doesn't require db helper)
        items.put("app_count", (long) context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).size());
        // Total uptime (with deep sleep)
        items.put("uptime", SystemClock.elapsedRealtime());
        // Total deep sleep
        items.put("deep_sleep", SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());
        // Battery level
        items.put("battery", (long) Util.getBatteryLevel(context));
        // Data usage
        items.put("data_out", dataUsages[0]);
        // getDataUsageInRange returns sent bytes at index 0 and received bytes at index 1.
        items.put("data_in", dataUsages[1]);
        return items;
    }

    /**
     * Builds labels "0", "1", … with one per entry of the set, plain index labels in place of the
     * date or time labels addChartEntries makes.
     */
    private ArrayList<String> getXValsFromData(LineDataSet set) {
        ArrayList<String> xVals = new ArrayList<>();
        for (int i=0; i < set.getEntryCount(); i++) {
            xVals.add(i + "");
        }
        return xVals;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DeviceInfoFragment newInstance(int position) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public DeviceInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For onSharedPreferenceChanged
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Activity.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Forwards only when a listener is set; onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle that newInstance sets; without it getArguments is null.
        position = getArguments().getInt(ARG_POSITION);
        sharedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        mAdapter = new DeviceInfoAdapter(getActivity(),
                new ArrayList<DeviceInfoItem>());
        usageDB = UsageSQLiteHelper.getUsagesDB(getActivity(),
                SQLiteDatabase.OPEN_READWRITE);

        // Starts empty, is filled by getView's tasks and is cleared on every updateListItems.
        cachedData = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);
        mListView = (AbsListView) rootView.findViewById(R.id.deviceInfoList);
        mListView.setAdapter(mAdapter);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateListItems(true);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // First load for the new view; onResume starts another one right after.
        updateListItems(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Activity.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateListItems(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only time_range changes the values and charts, so other keys are ignored.
        if (key.equals("time_range")) {
            updateListItems(false);
        }
    }

    @Override
    public void refreshLayout() {
        updateListItems(false);
    }

    /**
     * With the cache empty, the next getView for each row queries the history again, so charts
     * follow a new time range.
     */
    private void resetCachedData() {
        cachedData.clear();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * One row: a title, the formatted current value, the history column its chart plots and an
     * optional formatter for the chart's left axis.
     */
    public static class DeviceInfoItem {
        public String title;
        public String usage;
        public String column_name;
        public ValueFormatter vf;

        public DeviceInfoItem(String title, String data, String column) { this(title, data, column, null); }
        public DeviceInfoItem(String title, String data, String column, ValueFormatter vf) {
            this.title = title;
            this.usage = data;
            this.column_name = column;
            this.vf = vf;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }

    public class DeviceInfoAdapter extends ArrayAdapter<DeviceInfoItem> {

        public DeviceInfoAdapter(Context context, ArrayList<DeviceInfoItem> items) {
            super(context, 0, items);
        }

        /**
         * Expects the pair from addChartEntries; with no entries it leaves the chart as getView
         * cleared it. animate is true only for freshly loaded data, so cached redraws while
         * scrolling do not replay the one-second animation.
         */
        public void createChart(Object[] objects, LineChart chart, DeviceInfoItem item, boolean animate) {
            LineDataSet set = (LineDataSet) objects[0];
            if (set.getEntryCount() > 0) {
                ArrayList<LineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);
                ArrayList<String> xVals = (ArrayList<String>) objects[1];
                chart.setData(new LineData(xVals, dataSets));

                // no grid background or borders
                chart.setDrawGridBackground(false);
                chart.setDrawBorders(false);

                // hide legend
                chart.getLegend().setEnabled(false);
                // Configure x and y axis
                chart.getXAxis().setDrawGridLines(false);
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                chart.getAxisLeft().setDrawGridLines(false);
                // Without a formatter the left axis keeps the chart's default labels.
                if (item.vf != null){
                    chart.getAxisLeft().setValueFormatter(item.vf);
                }
                chart.getAxisRight().setEnabled(false);

                chart.setGridBackgroundColor(Color.WHITE);

                // Description
                chart.setDescription("");
                chart.setTouchEnabled(false);
                chart.invalidate();
                if (animate) {
                    chart.animateX(1000, Easing.EasingOption.EaseOutCubic);
                }

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final DeviceInfoItem item = getItem(position);
            final LineChart chartView;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_line_item,
                        parent, false);
            }
            // Lookup view for data population
            chartView = (LineChart) convertView.findViewById(R.id.lineChart);
            // A recycled view still holds the previous row's chart until new data arrives. The tag
            // names the column the view now shows.
            chartView.clear();
            chartView.setTag(item.column_name);
            // A cache hit draws at once without animation. Each row that misses starts its own
            // task on the thread pool, so several charts can load in parallel.
            if (cachedData.containsKey(item.column_name)) {
                createChart(cachedData.get(item.column_name), chartView, item, false);
            } else {
                new AsyncTask<LineChart, Void, Object[]>() {
                    @Override
                    protected Object[] doInBackground(LineChart... values) {
                        return addChartEntries(item.column_name);
                    }

                    @Override
                    protected void onPostExecute(Object[] result) {
                        // onPostExecute runs on the UI thread like getView, so this write and
                        // getView's reads never overlap. The result is stored even when the view
                        // has moved on, so that row draws from cache when it is shown again.
                        cachedData.put(item.column_name, result);
                        // A view recycled for another row meanwhile is left to that row.
                        if (item.column_name.equals(chartView.getTag())) {
                            createChart(result, chartView, item, true);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chartView);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView tvUsage = (TextView) convertView.findViewById(R.id.usage);
            // Populate the data into the template view using the data object
            title.setText(item.title);
            tvUsage.setText(item.usage);
            // Return the completed view to render on screen
            return convertView;
        }
    }

    // Status items for the selected time range
    public HashMap<String, Long> getStatusItems(){
        // Uses the selected range and the adapter's context, so it can be called from the loader
        // thread after the fragment is detached.
        return getStatusItems(mAdapter.getContext(), usageDB, true);
    }

    /**
     * Clears the chart cache, loads the status items in the background and refreshes the list.
     */
    private void updateListItems(final boolean afterRefresh){
        // Cleared on the calling thread before the load starts, so rows rebuilt afterwards fetch
        // fresh charts.
        resetCachedData();
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Long> items = getStatusItems();
                // Each row pairs a title and formatted value with the history column its chart
                // reads and the left-axis formatter; app_count uses a formatter with 0 decimals.
                DeviceInfoItem[] lines = {
                        new DeviceInfoItem("设备使用", Util.millisToDuration(items.get("usage")), "usage", ElapsedTime.getInstance()),
                        new DeviceInfoItem("数据使用",
                                Util.displayBytes(items.get("data_out")) + " ↑ " + Util.displayBytes(items.get("data_in")) + " ↓", "dataUsage",
                                Bytes.getInstance()),
                        new DeviceInfoItem("电池电量", items.get("battery") + "%", "battery", WholePercent.getInstance()),
                        new DeviceInfoItem("已安装应用", "" + items.get("app_count"), "app_count", new DefaultValueFormatter(0)),
                        new DeviceInfoItem("运行时间", Util.millisToDuration(items.get("uptime")), "uptime", ElapsedTime.getInstance()),
                        new DeviceInfoItem("深度睡眠", Util.millisToDuration(items.get("deep_sleep")), "deep_sleep",
                                ElapsedTime.getInstance()),
                };
                final ArrayList<DeviceInfoItem> list = new ArrayList<>(Arrays.asList(lines));
                Activity mainThreadActivity = getActivity();
                // getActivity is null after detach; the rows are then dropped instead of posted.
                if (mainThreadActivity != null) {
                    mainThreadActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // clear and addAll each notify the list by default, which rebuilds the
                            // visible rows through getView and so reloads their charts into the
                            // emptied cache.
                            mAdapter.clear();
                            mAdapter.addAll(list);
                            if (afterRefresh){
                                swipeContainer.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
        updateThread.start();

    }

}
