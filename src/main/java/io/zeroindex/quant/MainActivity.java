/*
 * Hosts a three-tab pager of device info, app usage and data usage fragments, remembers the
 * selected tab in shared preferences, and starts the background work. onCreate injects the views,
 * restores the saved tab, starts ForegroundingService, schedules the repeating UsageTracker and
 * StatusLogger alarms, and registers a screen on/off receiver that adds up screen-on time in the
 * same preferences. The tab index flows through currPage: the page listener updates it, and
 * onPause and onDestroy write it back. When the hidden-apps dialog finishes, the adapter asks each
 * fragment it holds to refresh its layout.
 */
package io.zeroindex.quant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;

import io.zeroindex.quant.fragment.DataUsageFragment;
import io.zeroindex.quant.fragment.DeviceInfoFragment;
import io.zeroindex.quant.fragment.EditHiddenAppsFragment;
import io.zeroindex.quant.fragment.UsageFragment;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends DrawerActivity implements
		EditHiddenAppsFragment.EditHiddenAppsDialogListener {

	/**
	 * Period of the UsageTracker alarm, 9000 ms. UsageTracker's older-API path credits the
	 * foreground app with this same amount on every tick, so changing it changes both the alarm
	 * rate and the usage step.
	 */
	public static final long REFRESH_INTERVAL = 9000L;

	/**
	 * Period of the StatusLogger alarm: 300000 ms, five minutes.
	 */
	public static final long LOG_STATUS_INTERVAL = 300000L;
	/**
	 * Preference key holding the selected tab index.
	 */
	private static final String PREF_ACTIVE_TAB = "active_tab";
	@InjectView(R.id.tabs)
	PagerSlidingTabStrip tabs;
	@InjectView(R.id.pager)
	ViewPager pager;
	private MyPagerAdapter adapter;
	private AlarmManager alarmMgr;
	private SharedPreferences sharedPrefs;
	/**
	 * Index of the selected tab; seeded from PREF_ACTIVE_TAB in onCreate, updated by the page
	 * listener and written back in onPause and onDestroy.
	 */
	private int currPage;

	/**
	 * Static so any context can call it, including OnBootReceiver. Both alarms use
	 * ELAPSED_REALTIME, which does not wake the device, and both fire first right away.
	 */
	protected static void startAlarmManager(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, UsageTracker.class);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);

		// Setting an alarm with an equal PendingIntent replaces the earlier one, so calling this
		// on every onCreate and on boot keeps a single alarm per service.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), REFRESH_INTERVAL, pendingIntent);

		intent = new Intent(context, StatusLogger.class);
		pendingIntent = PendingIntent.getService(context, 1, intent, 0);

		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), LOG_STATUS_INTERVAL,
				pendingIntent);

	}

	/**
	 * Screen-on time is kept as a running total: ACTION_SCREEN_ON stores the start under onTime,
	 * and ACTION_SCREEN_OFF adds the span since then to SOT. For example onTime 1000 and screen
	 * off at 61000 adds 60000 ms. ACTION_BOOT_COMPLETED is in the filter but matches neither
	 * branch, so it is ignored here.
	 */
	private void startBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// do something based on the intent's action
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.d("Quant", Intent.ACTION_SCREEN_OFF);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putLong("SOT", sharedPrefs.getLong("SOT", 0)
							+ (System.currentTimeMillis() - sharedPrefs
									.getLong("onTime", 0)));
					editor.apply();
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Log.d("Quant", Intent.ACTION_SCREEN_ON);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putLong("onTime", System.currentTimeMillis());
					editor.apply();
				}
			}
		};
		// Screen on/off broadcasts reach only receivers registered at runtime, which is why this
		// is registered in code and tied to this activity's context.
		registerReceiver(screenReceiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.inject(this);
		// The preferences file named by base_shared_prefs holds the tab index and the screen-on
		// counters.
		sharedPrefs = getSharedPreferences(
				getString(R.string.base_shared_prefs), Context.MODE_PRIVATE);

		// set page margin between fragments in viewpager
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		// The 4 dp margin computed above is converted for this screen's density, e.g. 8 px at
		// density 2.0.
		pager.setPageMargin(pageMargin);

		// Bind the tabs to the ViewPager
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		// Restore the last tab, defaulting to the first when nothing was saved.
		currPage = sharedPrefs.getInt(PREF_ACTIVE_TAB, 0);
		pager.setCurrentItem(currPage);
		// The listener is set on the tab strip, which passes on the pager's page changes; it only
		// records the index, and saving happens in onPause and onDestroy.
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currPage = position;
			}
		});
		// The foreground service, the repeating alarms and the screen receiver are started each
		// time the activity is created.
		Intent i = new Intent(this, ForegroundingService.class);
		startService(i);
		startAlarmManager(this);
		startBroadcastReceiver();
	}

	/**
	 * Supplies the three fragments by position and keeps references to the instances actually
	 * attached, so refreshFragments can reach them.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private DeviceInfoFragment infoFragment;
		private UsageFragment usageFragment;
		private DataUsageFragment dataUsageFragment;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * The fragment manager calls this only when it has no fragment for the position yet;
		 * besides building the fragment it also stores the position as the active tab.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt(PREF_ACTIVE_TAB, position);
			editor.apply();

			switch (position) {
			case 0:
				fragment = DeviceInfoFragment.newInstance(position);
				break;
			case 1:
				fragment = UsageFragment.newInstance(position);
				break;
			case 2:
				fragment = DataUsageFragment.newInstance(position);
				break;
			// Positions outside 0..2 fall back to the device info fragment; getCount keeps
			// positions within that range.
			default:
				fragment = DeviceInfoFragment.newInstance(position);
				break;
			}
			return fragment;
		}

		/**
		 * Titles 0 and 1 come from string resources and are upper-cased in the default locale;
		 * title 2 is a fixed literal; any other position yields null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.title_section1).toUpperCase(l);
				break;
			case 1:
				title = getString(R.string.title_section2).toUpperCase(l);
				break;
			case 2:
				title = "数据使用".toUpperCase();
				break;
			}
			return title;
		}

		/**
		 * super.instantiateItem returns either a new fragment from getItem or the one the fragment
		 * manager already holds, so the fields pick up the live instance here, including after
		 * recreation.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment createdFragment = (Fragment) super.instantiateItem(
					container, position);
			// save the appropriate reference depending on position
			switch (position) {
			case 0:
				infoFragment = (DeviceInfoFragment) createdFragment;
				break;
			case 1:
				usageFragment = (UsageFragment) createdFragment;
				break;
			case 2:
				dataUsageFragment = (DataUsageFragment) createdFragment;
				break;
			}
			return createdFragment;
		}

		/**
		 * A field is still null when its page was never instantiated; such pages are skipped.
		 */
		public void refreshFragments() {
			if (infoFragment != null) {
				infoFragment.refreshLayout();
			}
			if (usageFragment != null) {
				usageFragment.refreshLayout();
			}
			if (dataUsageFragment != null) {
				dataUsageFragment.refreshLayout();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * The current tab is saved whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREF_ACTIVE_TAB, currPage);
		editor.apply();
	}

	/**
	 * Reselect the remembered tab when coming back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		pager.setCurrentItem(currPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(PREF_ACTIVE_TAB, currPage);
		editor.apply();
	}

	/**
	 * Every attached fragment is refreshed, whatever the value of inputSaved.
	 */
	@Override
	public void onFinishedEditDialog(boolean inputSaved) {
		adapter.refreshFragments();
	}

	/**
	 * Renders NavItem rows from nav_list_item, inflating a row only when the list offers no
	 * convertView to reuse.
	 */
	public class NavItemAdapter extends ArrayAdapter<NavItem> {
		public NavItemAdapter(Context context, ArrayList<NavItem> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			NavItem navItem = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.nav_list_item, parent, false);
			}
			// Lookup view for data population
			TextView itemTitle = (TextView) convertView
					.findViewById(R.id.itemTitle);
			ImageView itemIcon = (ImageView) convertView
					.findViewById(R.id.itemIcon);
			// Populate the data into the template view using the data object
			itemTitle.setText(navItem.title);
			// iconId must be a drawable resource id; the resource lookup throws otherwise.
			itemIcon.setImageDrawable(getResources().getDrawable(
					navItem.iconId));
			// Return the completed view to render on screen
			return convertView;
		}
	}

	/**
	 * Title and drawable resource id of one navigation entry.
	 */
	public class NavItem {
		String title;
		int iconId;

		public NavItem(String title, int iconId) {
			super();
			this.title = title;
			this.iconId = iconId;
		}
	}

	/**
	 * The edit_disabled_apps item opens EditHiddenAppsFragment as a dialog tagged
	 * edit_hidden_apps; this activity implements that dialog's listener interface.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.edit_disabled_apps) {
			new EditHiddenAppsFragment().show(getSupportFragmentManager(), "edit_hidden_apps");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
