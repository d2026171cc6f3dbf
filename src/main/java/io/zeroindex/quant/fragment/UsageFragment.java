/*
 * Lists each app's summed usage time since the start time chosen in preferences, each row with a
 * proportional bar, and lets the user pick apps to hide. getDataFromDB is the single load path: it
 * checks usage access and whether any usage rows exist, then queries on a background thread and
 * replaces the adapter contents on the UI thread. Lifecycle callbacks, swipe, preference changes,
 * refreshLayout and onActivityResult all call it. The checked array and isEditingHidden are shared
 * by the menu and header handlers and UsagesAdapter.getView: each load resets checked to one true
 * flag per row, the checkboxes write into it, and Save marks every unchecked row as hidden in the
 * database.
 */
package io.zeroindex.quant.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import io.zeroindex.quant.AppUsageDetails;
import io.zeroindex.quant.R;
import io.zeroindex.quant.RefreshableFragment;
import io.zeroindex.quant.Util;
import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.UsageSQLiteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List fragment showing the total usage of each app.
 */
public class UsageFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
    AdapterView.OnItemClickListener, RefreshableFragment {
  private static final String USAGE_PERMISSION = "android.permission.PACKAGE_USAGE_STATS";
  /**
   * Key under which newInstance stores the section number in the fragment arguments.
   */
  private static final String ARG_POSITION = "position";
  /**
   * Static so the static UsageItem class can resolve labels and icons; it is assigned in onCreate,
   * so no UsageItem may be built before that runs.
   */
  private static PackageManager pm;

  private View listHeader;
  private AppCompatButton editAppsButton;
  private AppCompatButton cancelEditButton;
  private AppCompatButton saveButton;
  private UsagesAdapter mAdapter;
  /**
   * True while the checkboxes for choosing hidden apps are shown; every edit, cancel and save
   * handler flips it rather than setting it to a fixed value.
   */
  private boolean isEditingHidden = false;
  /**
   * One flag per row of the last completed load, indexed by adapter position; true means keep the
   * app visible, false means hide it on save. It starts empty, so the save loops do nothing before
   * the first load.
   */
  private boolean[] checked = new boolean[0];
  /**
   * Opened in onCreate and used both on the UI thread and by the background load thread.
   */
  private SQLiteDatabase db;
  /**
   * Kept from onCreateOptionsMenu so onOptionsItemSelected can swap which edit items are visible.
   */
  private Menu optionsMenu;
  private ListView mListView;
  private SwipeRefreshLayout swipeContainer;
  private LinearLayout usageStatGroup;
  private LinearLayout emptyStateContainer;
  private OnFragmentInteractionListener mListener;

  public UsageFragment() {
  }

  /**
   * Show the usage access prompt if no usage stats can be read.
   *
   * @return if usage stats are available
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private boolean changeUsageGroup() {
    boolean isGranted;
    final UsageStatsManager usageStatsManager =
        (UsageStatsManager) getActivity().getSystemService(Context.USAGE_STATS_SERVICE);
    // An empty result for interval 0 (INTERVAL_DAILY) from the epoch to now is taken as usage
    // access not being granted, since the system returns no stats without that grant.
    final List<UsageStats> stats =
        usageStatsManager.queryUsageStats(0, 0, System.currentTimeMillis());
    if (!stats.isEmpty()) {
      usageStatGroup.setVisibility(View.GONE);
      isGranted = true;
    } else {
      usageStatGroup.setVisibility(View.VISIBLE);
      isGranted = false;
      // Tapping the prompt opens the usage access settings; if no activity handles that action, a
      // dialog offers to open the security settings activity by an explicit component instead.
      usageStatGroup.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            new MaterialDialog.Builder(getActivity())
                .title("打开使用统计管理器错误")
                .content("似乎你的手机并不允许我们打开使用统计管理器。你也许可以手动打开管理器，在“设置 -> 安全 -> 有使用情况访问权限的应用”（接近最底部）。\n\n"
                + "如果此设置不可用，说明你的手机生产商并未使使用统计选项可用，因而 Quant 将无法正常工作 =(\n\n"
                + "你想要打开安全设置吗？")
                .positiveText(R.string.yes)
                .negativeText(R.string.cancel)
                .theme(Theme.LIGHT)
                .callback(new MaterialDialog.ButtonCallback() {
                  @Override
                  public void onPositive(MaterialDialog dialog) {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    intent.setComponent(new ComponentName(
                        "com.android.settings",
                        "com.android.settings.Settings$SecuritySettingsActivity"
                    ));
                    // The settings activity is started in a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                  }
                })
                .show();
          }
        }
      });
      // Hides the empty-data message so only the permission prompt shows.
      emptyStateContainer.setVisibility(View.GONE);
    }
    return isGranted;
  }

  /**
   * Check if the query DB has data
   *
   * @return if the DB has data
   */
  private boolean checkEmptyData() {
    boolean hasData;
    // LIMIT 1 is enough, because only whether any row exists matters.
    Cursor cursor = db.rawQuery("SELECT * FROM detailedAppUsage LIMIT 1", null);

    if (cursor.moveToFirst()) {
      emptyStateContainer.setVisibility(View.GONE);
      hasData = true;
    } else {
      emptyStateContainer.setVisibility(View.VISIBLE);
      hasData = false;
    }
    cursor.close();
    return hasData;
  }

  /**
   * Retrieve data from the DB and display it in the list.
   * Use {@link io.zeroindex.quant.RefreshableFragment#refreshLayout()} to invoke this from other activities.
   *
   * @param fromSwipe if this method is invoked by a swipe layout
   */
  private void getDataFromDB(final boolean fromSwipe) {
    // Each early return still stops the swipe spinner when a swipe started this load; otherwise it
    // would keep spinning.
    if (!checkUsagePermission()) {
      if (fromSwipe) {
        swipeContainer.setRefreshing(false);
      }
      return;
    }
    if (!checkEmptyData()) {
      if (fromSwipe) {
        swipeContainer.setRefreshing(false);
      }
      return;
    }
    // The grouped query and the per-app hidden lookups run off the UI thread; only adapter and
    // view changes are posted back.
    new Thread(new Runnable() {
      @Override
      public void run() {
        boolean hasData = true;
        final ArrayList<UsageItem> usageItemsCopy = new ArrayList<>();
        final long from = Util.getStartMillisFromPrefs(mAdapter.getContext());
        String[] columns = new String[] {
            "app", "SUM(usage) AS usage"
        };
        // Rows before the start time or with zero usage are dropped before summing, so every
        // summed value is positive.
        final String selection =
            "date>=" + from + " AND usage > 0";
        String groupBy = "app";
        String orderBy = "usage DESC";
        // GROUP BY app with SUM gives one row per app, ordered by total usage, largest first.
        Cursor cursor =
            db.query("detailedAppUsage", columns, selection, null, groupBy, null, orderBy);
        long totalUsage = 0;

        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            final String rawName =
                cursor.getString(cursor.getColumnIndex("app"));
            final Long usage =
                cursor.getLong(cursor.getColumnIndex("usage"));
            // The total includes hidden apps, so visible bars show shares of all usage: with app A
            // at 300 and hidden app B at 100, A gets 300 / 400 = 0.75.
            totalUsage += usage;
            // The hidden flag is looked up per app in the same database.
            boolean isHidden =
                AppInfoSQLiteHelper.getColumnHideUsage(db, rawName);
            if (!isHidden) {
              usageItemsCopy.add(new UsageItem(rawName, usage));
            }
            cursor.moveToNext();
          }
        } else {
          // No grouped rows means nothing to show, so the empty-state message is made visible on
          // the UI thread.
          hasData = false;
        }
        cursor.close();
        // Now set the percentages displayed
        for (UsageItem i : usageItemsCopy) {
          // totalUsage is positive whenever this loop has items, because each item came from a row
          // with positive usage, so the division never has a zero divisor.
          i.fillPercent = (float) i.usageTime / totalUsage;
        }
        // getActivity returns null if the fragment was detached while the query ran; the result is
        // then dropped.
        final Activity activity = getActivity();
        if (activity != null) {
          final boolean finalHasData = hasData;
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Clearing before addAll replaces the whole list instead of appending to the
              // previous load.
              mAdapter.clear();
              mAdapter.addAll(usageItemsCopy);
              // Ask the adapter to update view
              mAdapter.notifyDataSetChanged();
              if (finalHasData) {
                emptyStateContainer.setVisibility(View.INVISIBLE);
              } else {
                emptyStateContainer.setVisibility(View.VISIBLE);
              }
              if (fromSwipe) {
                swipeContainer.setRefreshing(false);
              }
              // checked is rebuilt to the new row count so its positions line up with the adapter;
              // all true means no app is marked for hiding yet.
              checked = new boolean[usageItemsCopy.size()];
              Arrays.fill(checked, true);
            }
          });
        }
      }
    }).start();
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param sectionNumber Parameter 1.
   * @return A new instance of fragment UsageFragment.
   */
  public static UsageFragment newInstance(int sectionNumber) {
    UsageFragment fragment = new UsageFragment();
    Bundle args = new Bundle();
    // The section number travels in the arguments bundle so it survives fragment re-creation.
    args.putInt(ARG_POSITION, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * On Lollipop and later, check whether usage access is granted.
   */
  public boolean checkUsagePermission() {
    // Before Lollipop no usage-access grant is checked and the load goes ahead.
    boolean isGranted = true;
    if (Util.isLollipopSDK()) {
      isGranted = changeUsageGroup();
    }
    return isGranted;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a DID_SAVE extra of true, as set by EditHiddenAppsFragment.sendSave, triggers a reload;
    // a missing extra counts as false.
    boolean didChange = data.getBooleanExtra("DID_SAVE", false);
    if (didChange) {
      getDataFromDB(false);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    SharedPreferences prefs =
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Context.MODE_PRIVATE);
    // Registered here and unregistered in onDetach on the same named preferences, so preference
    // changes reach this fragment only while it is attached.
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Sets the static PackageManager that every UsageItem constructor depends on.
    pm = getActivity().getPackageManager();
    db = UsageSQLiteHelper.getUsagesDB(getActivity(), 0);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_usage_fragment, menu);
    // Item visibility follows isEditingHidden, so a menu rebuilt during editing still shows Cancel
    // and Save instead of Edit.
    menu.findItem(R.id.edit_hidden_apps).setVisible(!isEditingHidden);
    menu.findItem(R.id.cancel_hidden_apps).setVisible(isEditingHidden);
    menu.findItem(R.id.save_hidden_apps).setVisible(isEditingHidden);
    optionsMenu = menu;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_usage_list, container, false);
    // Set the adapter
    mListView = (ListView) view.findViewById(R.id.usagesList);
    // The adapter starts empty and is filled by getDataFromDB.
    mAdapter = new UsagesAdapter(getActivity(), new ArrayList<UsageItem>());
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);
    swipeContainer =
      (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
    swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Passing true lets the load stop the spinner on every path, including its early returns.
        getDataFromDB(true);
      }
    });
    swipeContainer.setColorSchemeResources(
      android.R.color.holo_blue_bright,
      android.R.color.holo_green_light,
      android.R.color.holo_orange_light,
      android.R.color.holo_red_light);
    usageStatGroup = (LinearLayout) view.findViewById(R.id.usageStatPermissionGroup);
    emptyStateContainer = (LinearLayout) view.findViewById(R.id.emptyStateContainer);
    // Header with the buttons for editing hidden apps
    listHeader = inflater.inflate(R.layout.usage_list_header, null);
    editAppsButton = (AppCompatButton) listHeader.findViewById(R.id.edit_hidden_apps);
    cancelEditButton = (AppCompatButton) listHeader.findViewById(R.id.cancel);
    saveButton = (AppCompatButton) listHeader.findViewById(R.id.save);
    // The header buttons mirror the options-menu items: Edit shows the checkboxes, Cancel hides
    // them without writing, Save writes and hides them.
    editAppsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Let's get started editing the check boxes
        isEditingHidden = !isEditingHidden;
        mAdapter.notifyDataSetChanged();
        cancelEditButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        editAppsButton.setVisibility(View.GONE);
      }
    });
    cancelEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        isEditingHidden = !isEditingHidden;
        mAdapter.notifyDataSetChanged();
        cancelEditButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        editAppsButton.setVisibility(View.VISIBLE);
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        isEditingHidden = !isEditingHidden;
        // Each row whose flag is false is marked hidden in the database; this handler does not
        // reload, so those rows stay listed until the next load.
        for (int i = 0; i < checked.length; i++) {
          if (!checked[i]) {
            UsageItem usage = mAdapter.getItem(i);
            AppInfoSQLiteHelper.setColumnHideUsage(db, usage.rawName, true);
          }
        }
        mAdapter.notifyDataSetChanged();
        cancelEditButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        editAppsButton.setVisibility(View.VISIBLE);
      }
    });
    // First load when the view is built; onResume loads again afterwards.
    getDataFromDB(false);
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
    SharedPreferences prefs =
        getActivity().getSharedPreferences(getString(R.string.base_shared_prefs), Context.MODE_PRIVATE);
    // Matches the registration in onAttach.
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Open the usage details of the clicked app.
   *
   * @param parent the parent
   * @param view the view
   * @param position the position of this item in the list
   * @param id the row id of the item
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent launchDetails = new Intent(getActivity(), AppUsageDetails.class);
    // The clicked position indexes the adapter directly; both the raw package name and the display
    // label are passed to the details screen.
    UsageItem usage = mAdapter.getItem(position);
    launchDetails.putExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME, usage.rawName);
    launchDetails.putExtra(AppUsageDetails.EXTRA_PACKAGE_NAME, usage.packageName);
    startActivity(launchDetails);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.edit_hidden_apps:
        // Let's get started editing the check boxes
        isEditingHidden = !isEditingHidden;
        // Shows Cancel and Save and hides Edit while choosing apps.
        optionsMenu.findItem(R.id.cancel_hidden_apps).setVisible(true);
        optionsMenu.findItem(R.id.save_hidden_apps).setVisible(true);
        optionsMenu.findItem(R.id.edit_hidden_apps).setVisible(false);
        // Every app starts as kept each time editing begins. The checked flags cover only the
        // apps of the last completed load.
        Arrays.fill(checked, true);
        mAdapter.notifyDataSetChanged();
        break;
      case R.id.cancel_hidden_apps:
        // Cancel only flips the mode back; checked keeps its values but is reset to all true the
        // next time editing begins.
        isEditingHidden = !isEditingHidden;
        optionsMenu.findItem(R.id.cancel_hidden_apps).setVisible(false);
        optionsMenu.findItem(R.id.save_hidden_apps).setVisible(false);
        optionsMenu.findItem(R.id.edit_hidden_apps).setVisible(true);
        mAdapter.notifyDataSetChanged();
        break;
      case R.id.save_hidden_apps:
        isEditingHidden = !isEditingHidden;
        for (int i = 0; i < checked.length; i++) {
          if (!checked[i]) {
                            /*
                            If I unchecked this item, it needs to be hidden!
                             */
            UsageItem usage = mAdapter.getItem(i);
            // The hidden flag is written per app name, so the row order of the last load decides
            // which apps are hidden.
            AppInfoSQLiteHelper.setColumnHideUsage(db, usage.rawName, true);
          }
        }
        optionsMenu.findItem(R.id.cancel_hidden_apps).setVisible(false);
        optionsMenu.findItem(R.id.save_hidden_apps).setVisible(false);
        optionsMenu.findItem(R.id.edit_hidden_apps).setVisible(true);
        mAdapter.notifyDataSetChanged();
        // Reloading drops the newly hidden apps from the list and rebuilds checked for the new row
        // count.
        getDataFromDB(false);
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    getDataFromDB(false);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only a change to the time_range key alters the start time, so other keys do not reload.
    if (key.equals("time_range")) {
      getDataFromDB(false);
    }
  }

  @Override
  public void refreshLayout() {
    getDataFromDB(false);
  }

  /**
   * Set the text of the list's empty view, if it is a TextView.
   *
   */
  public void setEmptyText(CharSequence emptyText) {
    // The empty view is set up elsewhere; only a TextView can take the text.
    View emptyView = mListView.getEmptyView();
    if (emptyView instanceof TextView) {
      ((TextView) emptyView).setText(emptyText);
    }
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   * <p/>
   * See the Android Training lesson <a href=
   * "http://developer.android.com/training/basics/fragments/communicating.html"
   * >Communicating with Other Fragments</a> for more information.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(String id);
  }

  /**
   * The usage item data structure used to represent each and every usage separately in the list
   */
  public static class UsageItem {
    /**
     * Package name exactly as stored in the usage table, used as the key for hide flags and
     * details.
     */
    public String rawName;
    /**
     * Holds the app's display label, or the raw name when the package cannot be resolved.
     */
    public String packageName;
    public Drawable icon;
    public long usageTime;
    /**
     * Share of total usage from 0 to 1, used as the layout weight of the red bar.
     */
    public float fillPercent;

    public UsageItem(String rawName, long usage) {
      this(rawName, usage, 0f);
    }

    public UsageItem(String rawName, long usage, float percent) {
      ApplicationInfo ai = null;
      try {
        // Uses the static PackageManager, so this fails if onCreate has not yet assigned it.
        ai = pm.getApplicationInfo(rawName, 0);
      } catch (final PackageManager.NameNotFoundException e) {
        ai = null;
      }
      this.rawName = rawName;
      if (ai != null) {
        this.packageName = (String) pm.getApplicationLabel(ai);
        this.icon = pm.getApplicationIcon(ai);
      } else {
        // problem getting application name,
        // default to raw name for now
        this.packageName = rawName;
        // No icon, so getView clears the image for this row.
        this.icon = null;
      }
      this.usageTime = usage;
      this.fillPercent = percent;
    }

    @Override
    public String toString() {
      // Returns the label, which is the text ArrayAdapter uses when it renders an item by default.
      return packageName;
    }
  }

  public class UsagesAdapter extends ArrayAdapter<UsageItem> {
    public UsagesAdapter(Context context, ArrayList<UsageItem> usages) {
      // Resource id 0 because getView inflates its own row layout.
      super(context, 0, usages);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
      final UsageItem usage = getItem(position);
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext())
            .inflate(R.layout.usage_line_item, parent, false);
      }
      // Lookup view for data population
      final TextView tvApp = (TextView) convertView.findViewById(R.id.app);
      TextView tvUsage = (TextView) convertView.findViewById(R.id.usage);
      ImageView ivIcon = (ImageView) convertView.findViewById(R.id.icon);
      AppCompatCheckBox cbToggleHidden =
              (AppCompatCheckBox) convertView.findViewById(R.id.toggle_hidden);
      // The listener is set before setChecked, so on a recycled row setChecked writes
      // checked[position] with its own current value instead of firing the previous row's listener
      // at its old position.
      cbToggleHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          checked[position] = b;
        }
      });
      if (isEditingHidden) {
        // The checkbox is restored from checked each time the row is bound, since row views are
        // reused for other positions.
        cbToggleHidden.setChecked(checked[position]);
        cbToggleHidden.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE keeps the checkbox's space, so the row layout does not shift when editing mode
        // toggles.
        cbToggleHidden.setVisibility(View.INVISIBLE);
      }
      ImageView redBar = (ImageView) convertView.findViewById(R.id.redBar);
      ImageView whiteBar = (ImageView) convertView.findViewById(R.id.whiteBar);
      // With zero widths, the layout weights split the row between the bars: fillPercent 0.75
      // gives red 0.75 and white 0.25 of the width.
      redBar.setLayoutParams(
              new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, usage.fillPercent)
      );
      whiteBar.setLayoutParams(
              new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1 - usage.fillPercent)
      );
      // Populate the data into the template view using the data object
      tvApp.setText(usage.packageName);
      // Usage is stored in milliseconds and formatted by Util.millisToDuration.
      tvUsage.setText(Util.millisToDuration(usage.usageTime));
      // The icon is set only when the app resolved. Otherwise the ImageView is cleared, so a
      // recycled row shows no other app's icon.
      if (usage.icon != null) {
        ivIcon.setImageDrawable(usage.icon);
      } else {
        ivIcon.setImageDrawable(null);
      }
      // Return the completed view to render on screen
      return convertView;
    }
  }
}
