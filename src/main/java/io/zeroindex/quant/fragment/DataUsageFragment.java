/*
 * Shows each app's network traffic since the start of the selected time range, as a list sorted by
 * total bytes. Each row gives sent and received amounts and a bar sized to that app's share of all
 * traffic. getDataFromDB sums the detailedAppUsage rows per app on a background thread and builds
 * DataUsageItem objects, which look up label and icon through the static PackageManager. It then
 * hands them to DataUsagesAdapter on the UI thread. A load starts when the view is created, on
 * resume, on a swipe, on a change of the time_range preference and through refreshLayout. onCreate
 * must run before any load, because it opens the database and sets the PackageManager the items
 * use.
 */
package io.zeroindex.quant.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.zeroindex.quant.AppUsageDetails;
import io.zeroindex.quant.R;
import io.zeroindex.quant.RefreshableFragment;
import io.zeroindex.quant.Util;
import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.UsageSQLiteHelper;

import java.util.ArrayList;

/**
 * Listens to the base shared preferences from attach to detach, opens AppUsageDetails for a tapped
 * row and exposes refreshLayout so callers can force a reload.
 */
public class DataUsageFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        AdapterView.OnItemClickListener, RefreshableFragment {

    // the fragment initialization parameter, the section number in this case
    private static final String ARG_POSITION = "position";

    /**
     * Static so the static DataUsageItem class can reach it; it is set in onCreate and must be set
     * before any item is built.
     */
    private static PackageManager pm = null;

    /**
     * Usage database opened read-write in onCreate, read both on the calling thread by
     * checkEmptyData and on the loader thread.
     */
    private SQLiteDatabase db = null;

    private LinearLayout usageStatGroup = null;
    private LinearLayout emptyStateContainer = null;

    private DataUsagesAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Quick probe run on the calling thread before each background load. One row in
     * detailedAppUsage, from any date, hides the empty-state view at once; the loader sets it
     * again later for the selected range.
     */
    private void checkEmptyData() {
        Cursor cursor = db.rawQuery("SELECT * FROM detailedAppUsage LIMIT 1", null);
        if (cursor.moveToFirst()) {
            emptyStateContainer.setVisibility(View.GONE);

        } else {
            emptyStateContainer.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }

    /**
     * fromSwipe tells the UI step to stop the swipe spinner, which is shown only for
     * pull-to-refresh loads. The query reads mAdapter's context, so onCreateView must have run
     * first.
     */
    private void getDataFromDB(final boolean fromSwipe){
        checkEmptyData();
        Thread usageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<DataUsageItem> items = new ArrayList<>();

                long totalData_send = 0;
                long totalData_receive = 0;

                // The inner query totals received bytes (dataUsage) and sent bytes (dataUsageOut)
                // per app for rows on or after the range start. The outer query adds both, drops
                // apps with a zero total and sorts by that total, largest first.
                String query = "SELECT *, (data_in + data_out) as data FROM " +
                    "(SELECT app, SUM(dataUsage) as data_in," +
                    "SUM(dataUsageOut) as data_out FROM detailedAppUsage " +
                    "WHERE date>=" + Util.getStartMillisFromPrefs(mAdapter.getContext()) + " "+
                    "GROUP BY app)"
                    + " WHERE data > 0 ORDER BY data DESC";
                Cursor cursor = db.rawQuery(query, null);
                boolean hasSomeData = true;

                if (cursor.moveToFirst()) {
                    // Start getting data in
                    while (!cursor.isAfterLast()) {
                        String app = cursor.getString(cursor.getColumnIndex("app"));
                        Long data_in = cursor.getLong(cursor.getColumnIndex("data_in"));
                        Long data_out = cursor.getLong(cursor.getColumnIndex("data_out"));
                        // The totals include apps hidden by the per-app hide flag, so the visible
                        // bars are shares of all traffic and may add up to less than 1.
                        totalData_send += data_out;
                        totalData_receive += data_in;
                        if(!AppInfoSQLiteHelper.getColumnHideUsage(db, app)) {
                            items.add(new DataUsageItem(app, data_in, data_out));
                        }
                        cursor.moveToNext();
                    }
                } else {
                    // False only when no app has traffic in the range. A range whose apps are all
                    // hidden still counts as having data and leaves the list empty.
                    hasSomeData = false;
                }

                // Finished fetching data, closing cursor
                cursor.close();

                // Every row passed the data > 0 filter, so the divisor is positive whenever this
                // loop has items. Example: app A with 300 in and 100 out and app B with 500 in and
                // 100 out give a total of 1000, so A gets 0.4 and B 0.6.
                for (DataUsageItem item : items) {
                    item.fillPercent = (float) (item.usageIn + item.usageOut) / (totalData_send+totalData_receive);
                }

                // Make the change on the list view
                Activity mainThreadActivity = getActivity();
                // getActivity returns null once the fragment is detached; the results are then
                // dropped instead of posted.
                if (mainThreadActivity != null) {
                    final boolean finalHasSomeData = hasSomeData;
                    mainThreadActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is changed only on the UI thread, where the ListView
                            // reads it.
                            mAdapter.clear();
                            mAdapter.addAll(items);
                            mAdapter.notifyDataSetChanged();
                            if (finalHasSomeData){
                                emptyStateContainer.setVisibility(View.INVISIBLE);
                            }  else {
                                emptyStateContainer.setVisibility(View.VISIBLE);
                            }
                            if (fromSwipe) {
                                swipeContainer.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
        usageThread.start();
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static DataUsageFragment newInstance(int position) {
        DataUsageFragment fragment = new DataUsageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public DataUsageFragment() {
        // Required empty public constructor
    }

    /**
     * Registered here and removed in onDetach, so time-range changes trigger reloads only while
     * the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For onSharedPreferenceChanged
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Activity.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must come before the first getDataFromDB, since the DataUsageItem constructor reads pm.
        pm = getActivity().getPackageManager();
        // Open the database
        db = UsageSQLiteHelper.getUsagesDB(getActivity(),
                SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data_usage_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.usagesList);
        // A new adapter is made for each view here, and getDataFromDB depends on it existing.
        mAdapter = new DataUsagesAdapter(getActivity(),
                new ArrayList<DataUsageItem>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromDB(true);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        usageStatGroup = (LinearLayout) rootView.findViewById(R.id.usageStatPermissionGroup);
        emptyStateContainer = (LinearLayout) rootView.findViewById(R.id.emptyStateContainer);

        // First load for the new view; onResume starts another one right after.
        getDataFromDB(false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Activity.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), AppUsageDetails.class);
        // rawName is the package id used in the query; packageName is the label DataUsageItem
        // resolved, or the raw id when the lookup failed.
        DataUsageItem item = mAdapter.getItem(position);
        intent.putExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME, item.rawName);
        intent.putExtra(AppUsageDetails.EXTRA_PACKAGE_NAME, item.packageName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDataFromDB(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only time_range changes what the query selects, so other keys are ignored.
        if (key.equals("time_range")) {
            getDataFromDB(false);
        }
    }

    @Override
    public void refreshLayout() {
        getDataFromDB(false);
    }

    /**
     * One list row: the app id, its resolved label and icon, received and sent bytes, and its
     * share of all traffic, which sets the bar width.
     */
    public static class DataUsageItem {
        public Drawable icon;
        public String packageName;
        public String rawName;
        public long usageIn;
        public long usageOut;
        public float fillPercent;

        public DataUsageItem(String rawName, long usageIn, long usageOut) {
            this(rawName, usageIn, usageOut, 0f);
        }

        /**
         * Runs on the loader thread and looks the app up with the static PackageManager. A package
         * that is not installed keeps its raw id as label and gets no icon.
         */
        public DataUsageItem(String rawName, long usageIn, long usageOut, float fillPercent) {
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(rawName, 0);
            } catch (PackageManager.NameNotFoundException e) { }
            this.rawName = rawName;
            if (ai != null) {
                this.packageName = (String) pm.getApplicationLabel(ai);
                this.icon = pm.getApplicationIcon(ai);
            } else {
                this.packageName = rawName;
                this.icon = null;
            }
            this.usageIn = usageIn;
            this.usageOut = usageOut;
            this.fillPercent = fillPercent;
        }

        @Override
        public String toString() {
            return this.packageName;
        }

    }

    public class DataUsagesAdapter extends ArrayAdapter<DataUsageItem> {

        public DataUsagesAdapter(Context context, ArrayList<DataUsageItem> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            DataUsageItem dataUsageItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.usage_line_item,
                        parent, false);
            }
            // Lookup view for data population
            TextView tvPackage = (TextView) convertView.findViewById(R.id.app);
            TextView tvUsage = (TextView) convertView.findViewById(R.id.usage);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            ImageView redBar = (ImageView) convertView.findViewById(R.id.redBar);
            ImageView whiteBar = (ImageView) convertView.findViewById(R.id.whiteBar);
            // Two zero-width views weighted fillPercent and 1 − fillPercent split the row width;
            // 0.4 gives the red bar 40% and the white bar 60%.
            redBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, dataUsageItem.fillPercent));
            whiteBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - dataUsageItem.fillPercent));
            // Populate the data into the template view using the data object
            tvPackage.setText(dataUsageItem.packageName);
            // Sent bytes come first with an up arrow, received bytes second with a down arrow.
            tvUsage.setText(Util.displayBytes(dataUsageItem.usageOut) + " ↑ " + Util.displayBytes(dataUsageItem.usageIn) + " ↓");
            if (dataUsageItem.icon != null) {
                iconView.setImageDrawable(dataUsageItem.icon);
            } else {
                // Clears any icon left on a recycled view.
                iconView.setImageDrawable(null);
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }
}
