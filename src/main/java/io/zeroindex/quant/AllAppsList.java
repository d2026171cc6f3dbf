/*
 * Lists the installed apps with their last-use time and a checkbox that turns usage monitoring for
 * each app on or off. In onCreate, a background thread builds an AppInfoItem for each application,
 * taking the label from the package manager and the last-use time and hide flag from the database.
 * It sorts them and hands them to the adapter on the UI thread. The checked array mirrors each
 * row's not-hidden flag in adapter order, so the spinner sort and the menu reverse both refill it
 * afterwards. Ticking a box writes the hide flag to the database and offers an undo in a snackbar.
 */
package io.zeroindex.quant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.QuantDB;
import io.zeroindex.quant.fragment.ToolbarFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AllAppsList extends DrawerActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Static because the AppInfoItem constructor reads db and pm directly, so onCreate must assign
     * both before any item is built.
     */
    private static SQLiteDatabase db;
    private static PackageManager pm;
    private AppInfoAdapter mAdapter;

    @InjectView(R.id.allAppsList)
    ListView mAllAppsList;
    @InjectView(R.id.loadingIcon)
    RelativeLayout mLoadingIcon;
    /**
     * Parallel to the adapter's current order: checked[i] is true when the item at position i is
     * not hidden, and getView reads it to set each row's box.
     */
    private boolean[] checked;
    private Comparator<AppInfoItem> mAppInfoItemComparator;
    private int spinnerPosition = 0;
    /**
     * Maps package name to its item; getView and the adapter constructor take display names from
     * here, and getAllApps uses it to skip packages it has already seen.
     */
    private HashMap<String, AppInfoItem> packageToItem;
    ToolbarFragment toolbarFragment;
    private ArrayAdapter<CharSequence> adapter;

    /**
     * Runs on the background thread started by runGetAllApps, so the list is built off the UI
     * thread. A package already present in packageToItem is skipped, so a second call in the same
     * activity returns only packages not seen before.
     */
    private ArrayList<AppInfoItem> getAllApps() {
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<AppInfoItem> appItems = new ArrayList<>();

        for (ApplicationInfo info : apps) {
            if (packageToItem.containsKey(info.packageName)) {
                continue;
            }
            AppInfoItem newItem =  new AppInfoItem(info);
            appItems.add(newItem);
            packageToItem.put(info.packageName, newItem);
        }
        // Sorts with whatever spinnerPosition holds at that moment, so the first load follows the
        // current sort choice.
        Collections.sort(appItems, mAppInfoItemComparator);
        return appItems;
    }

    /**
     * Refills checked from the adapter's current order after a sort or reverse; checked must be at
     * least as long as the adapter's count.
     */
    private void populateCheckedArray() {
        for (int i = 0; i < mAdapter.getCount(); ++i) {
            checked[i] = !mAdapter.getItem(i).isHidden;
        }
    }
    private void populateCheckedArray(ArrayList<AppInfoItem> list) {
        for (int i = 0; i < list.size(); ++i) {
            checked[i] = !list.get(i).isHidden;
        }
    }

    /**
     * The spinner and list are emptied and the loading icon shown first; the filled list reaches
     * the adapter only inside runOnUiThread, because adapter changes must happen on the UI thread.
     */
    private void runGetAllApps() {
        mLoadingIcon.setVisibility(View.VISIBLE);

        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public void run() {

                final ArrayList<AppInfoItem> appItems = getAllApps();
                // The array is sized and filled before the items are posted, so it already matches
                // their order when getView first reads it.
                checked = new boolean[appItems.size()];
                populateCheckedArray(appItems);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.addAll(appItems);
                        mAdapter.notifyDataSetChanged();
                        mLoadingIcon.setVisibility(View.GONE);
                    }
                });

            }
        }).start();
    }

    private void toggleAtPosition(final int position, final boolean isChecked) {
        toggleAtPosition(position, isChecked, true);
    }
    /**
     * Acts only when the new box state differs from the item's current state. getView calls
     * setChecked with the stored value, which fires this listener; the guard makes those calls do
     * nothing, so no database write or snackbar follows from scrolling.
     */
    private void toggleAtPosition(final int position, final boolean isChecked, boolean showSnackbar) {
        final AppInfoItem item = mAdapter.getItem(position);
        final boolean shouldHide = !isChecked; // a checked box means we should show
        if (isChecked != !item.isHidden) {
            // The database is written first, then the item and the checked entry, so all three
            // agree before the list redraws.
            AppInfoSQLiteHelper.setColumnHideUsage(db, item.info.packageName, shouldHide);
            item.isHidden = shouldHide;
            checked[position] = isChecked;

            if (showSnackbar) {
                Snackbar
                   .make(coordinatorLayoutView, (item.isHidden ? "已禁用" : "已启用") + "对 " + item.displayName + " 的使用监测", Snackbar.LENGTH_SHORT)
                   .setAction("撤销", new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Undo flips the same position back with showSnackbar false, so undoing
                           // does not raise another snackbar.
                           toggleAtPosition(position, !isChecked, false);
                       }
                   }).show();
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_all_apps);
        // Must run before mAllAppsList is used below, since it fills the two injected view fields.
        ButterKnife.inject(this);

        pm = getPackageManager();
        db = QuantDB.getQuantDb(this, 1);

        mAppInfoItemComparator = new Comparator<AppInfoItem>() {

            @Override
            public int compare(AppInfoItem app1, AppInfoItem app2) {
                int res;
                //sort by:
                switch (spinnerPosition) {
                    case 0: // alphabetically
                        res = app1.displayName.compareToIgnoreCase(app2.displayName);
                        break;
                    default: // last used
                        res = Long.valueOf(app2.lastUsed).compareTo(app1.lastUsed);
                        break;
                    case 2: // shown/hidden
                        // Boolean true compares above false, and app2 is compared to app1, so a
                        // hidden app1 against a shown app2 gives a negative result and app1 goes
                        // first.
                        res = Boolean.valueOf(app2.isHidden).compareTo(app1.isHidden);
                        break;
                }
                return res;
            }
        };

        packageToItem = new HashMap<>();
        mAdapter = new AppInfoAdapter(this, new ArrayList<AppInfoItem>());
        mAllAppsList.setAdapter(mAdapter);
        mAllAppsList.setFastScrollEnabled(true);
        mAllAppsList.setOnItemClickListener(this);
        // Started before the spinner is set up; the background load and any spinner selection
        // callback both go through mAdapter on the UI thread.
        runGetAllApps();
        adapter = ArrayAdapter.createFromResource(this,
                R.array.all_apps_sort, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        setSpinner(adapter, new SpinnerListener());
        getSupportActionBar().setLogo(R.drawable.ic_sort_white_24dp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.redDark));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_all_apps, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes both the raw package name and the shown label to the details screen.
        Intent intent = new Intent(this, AppUsageDetails.class);
        AppInfoItem item = mAdapter.getItem(position);
        intent.putExtra(AppUsageDetails.EXTRA_RAW_PACKAGE_NAME, item.info.packageName);
        intent.putExtra(AppUsageDetails.EXTRA_PACKAGE_NAME, item.displayName);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();
        switch (id) {
            case R.id.reverseList:
                // Reverses the adapter in place without changing spinnerPosition, so the next
                // spinner selection sorts in the normal direction again.
                mAdapter.reverse();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * A ListView adapter that also provides section letters for the fast-scroll index.
     */
    public class AppInfoAdapter extends ArrayAdapter<AppInfoItem> implements SectionIndexer {

        List<AppInfoItem> infos;
        HashMap<String, Integer> mapIndex;
        String[] sections;

        public AppInfoAdapter(Context context, ArrayList<AppInfoItem> infos) {
            super(context, 0, infos);
            this.infos = infos;

            // A LinkedHashMap keeps first letters in the order they are met; each put overwrites,
            // so a letter keeps the last index that starts with it. For example, Alpha, Apex, Beta
            // gives A to 1 and B to 2.
            mapIndex = new LinkedHashMap<>();

            // Sections come only from the list passed in here; items added later through addAll do
            // not change mapIndex or sections.
            for (int x = 0; x < infos.size(); x++) {
                String displayName = packageToItem.get(infos.get(x).info.packageName).displayName;
                String ch = displayName.substring(0, 1);
                mapIndex.put(ch, x);
            }

            ArrayList<String> keyList = new ArrayList<>(mapIndex.keySet());
            // Section keys are sorted by String order, so sections are in character order whatever
            // order mapIndex holds them in.
            Collections.sort(keyList);
            sections = new String[keyList.size()];
            keyList.toArray(sections);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            int res = 0;
            // With no sections, position 0 is returned instead of looking up the map.
            if (mapIndex.size() > 0) {
                res = mapIndex.get(sections[sectionIndex]);
            }
            return res;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolderItem holder;
            AppInfoItem infoItem = getItem(position);

            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored as its tag saves the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.usage_line_item, parent, false);
                holder = new ViewHolderItem();
                holder.tvAppName = (TextView) convertView.findViewById(R.id.app);
                holder.tvDetails = (TextView) convertView.findViewById(R.id.usage);
                holder.ivLogo = (ImageView) convertView.findViewById(R.id.icon);
                holder.checkboxCompat = (AppCompatCheckBox) convertView.findViewById(R.id.toggle_hidden);
                // Adds 20 dp of right padding, converted to pixels for this screen.
                holder.checkboxCompat.setPadding(0, 0, (int) Util.convertDpToPixel(20, AllAppsList.this), 0);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderItem) convertView.getTag();
            }

            holder.tvAppName.setText(packageToItem.get(infoItem.info.packageName).displayName);
            long lastUsed = infoItem.lastUsed;

            // Long.MIN_VALUE is read as the never-used marker and gets its own text in place of a
            // formatted date.
            if (lastUsed == Long.MIN_VALUE) {
                holder.tvDetails.setText("最后使用：从未使用");
            } else {
                holder.tvDetails.setText("最后使用：" + Util.millisToFullDate(lastUsed));
            }

            Drawable drawable =
                    pm.getApplicationIcon(infoItem.info);

            // Falls back to the launcher icon when the package manager gives no drawable.
            if (drawable != null) {
                holder.ivLogo.setImageDrawable(drawable);
            } else {
                holder.ivLogo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));
            }
            // set position and event listener
            holder.checkboxCompat.setVisibility(View.VISIBLE);
            // The listener is replaced before setChecked, so the change setChecked fires goes to
            // this row's position, not to the position the recycled view last showed.
            holder.checkboxCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    toggleAtPosition(position, b);
                }
            });
            holder.checkboxCompat.setChecked(checked[position]);
            // Skips the check animation so recycled rows show their state at once.
            holder.checkboxCompat.jumpDrawablesToCurrentState();
            return convertView;
        }

        /**
         * Each pass moves the current last item to index i. For example, A B C: at i 0, C moves to
         * the front, giving C A B; at i 1, B moves to index 1, giving C B A; at i 2, A is already
         * last.
         */
        public void reverse() {
            for (int i = 0; i < getCount(); ++i) {
                AppInfoItem item = getItem(getCount() - 1);
                remove(item);
                insert(item, i);
            }
            // keep the checked states in step with the new order
            populateCheckedArray();
        }
    }

    class SpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, final View view,
                                   int position, long id) {
            // Stored before sorting because the comparator reads spinnerPosition on every compare.
            spinnerPosition = position;
            mAdapter.sort(mAppInfoItemComparator);
            // Sorting moves items but not checked, so the array is refilled to match the new
            // order.
            populateCheckedArray();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // do nothing
        }
    }

    static class ViewHolderItem {
        TextView tvAppName;
        TextView tvDetails;
        ImageView ivLogo;
        AppCompatCheckBox checkboxCompat;
    }

    /**
     * Built on the background thread; the constructor makes one package-manager call and two
     * database reads, and requires pm and db to be set.
     */
    public static class AppInfoItem {
        private ApplicationInfo info;
        private String displayName;
        private long lastUsed;
        private boolean isHidden;

        public AppInfoItem(ApplicationInfo info) {
            this.info = info;
            displayName = pm.getApplicationLabel(info).toString();
            lastUsed = AppInfoSQLiteHelper.getColumnLastUsedTime(db, info.packageName);
            isHidden = AppInfoSQLiteHelper.getColumnHideUsage(db, info.packageName);
        }
    }
}
