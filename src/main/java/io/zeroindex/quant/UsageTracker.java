/*
 * Records per-app foreground time and per-app network traffic into the usage database on each
 * alarm tick while the screen is on. On Lollipop and later it reads UsageStats aggregated over the
 * current hour and turns cumulative foreground totals into per-hour deltas using lastUsageTime; on
 * older versions it credits the top task with one REFRESH_INTERVAL. Traffic is read from
 * TrafficStats for the uids listed under /proc/uid_stat, and lastDataAmount turns the cumulative
 * byte counters into deltas. Both maps live only as long as the service instance, so the first
 * sample after a restart only sets a baseline. A connectivity receiver also samples traffic on
 * each network change.
 */
package io.zeroindex.quant;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import io.zeroindex.quant.db.AppInfoSQLiteHelper;
import io.zeroindex.quant.db.DetailedUsageSQLiteHelper;
import io.zeroindex.quant.db.QuantDB;
import io.zeroindex.quant.db.UsageSQLiteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsageTracker extends Service {

	/**
	 * Used to keep track of when apps were last in use so that an app's usage
	 * time is not updated twice for the same end result time
	 */
	private Map<String, Long> lastUsageTime;

	/**
	 * Last TrafficStats totals per package key, index 0 transmitted and index 1 received bytes,
	 * used as the baseline for the next delta.
	 */
	private Map<String, Long[]> lastDataAmount;
	private ConnectivityManager conMan;
	private PackageManager pm;
	private WifiChangeReceiver mReceiver;

	public UsageTracker() {
	}

	/**
	 * Used only by logUsageStatsFromManager, the pre-Lollipop path.
	 */
	private ActivityManager.RunningTaskInfo getCurrentApp() {
		return ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getRunningTasks(1).get(0);
	}

	private ActivityManager.RunningAppProcessInfo getCurrentProcess() {
		return ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getRunningAppProcesses().get(0);
	}

	/**
	 * Synchronized because it runs both on the worker thread started in onStartCommand and from
	 * WifiChangeReceiver, and both read and write lastDataAmount. The baseline is refreshed on
	 * every call; a delta is written only when updateDb is set, the package is not hidden, and at
	 * least one direction grew.
	 */
	private synchronized void logDataStats(long dateMillis, long dateHourMillis,
			SQLiteDatabase db, UpdateFlag flag) {
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
		boolean updateDb;
		// NEUTRAL stores only while the active network is mobile; FORCE_DB stores because the
		// interval just ended on mobile, and SKIP_DB discards because it ended on wifi.
		switch (flag) {
		case SKIP_DB:
			updateDb = false;
			break;
		case FORCE_DB:
			updateDb = true;
			break;
		case NEUTRAL:
		default:
			updateDb = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
		}
		String[] uidDirs = new File("/proc/uid_stat/").list();
		int uid;
		List<Integer> uidList = new ArrayList<Integer>();
		if (uidDirs != null) {
			for (String uidDir : uidDirs) {
				uid = Integer.parseInt(uidDir);
				// Keeps uids below 2000 and app uids from FIRST_APPLICATION_UID (10000) up; uids
				// in between are skipped.
				if ((uid >= 0 && uid < 2000) || uid >= Process.FIRST_APPLICATION_UID) {
					uidList.add(uid);
					String packageName = pm.getNameForUid(uid);
					if (packageName != null) {
						// For a shared user id the name has the form name:uid; the part before the
						// colon is the key, so all packages of that uid share one entry.
						String[] usernames = packageName.split(":");
						String username = usernames[0];
						Long curTx = TrafficStats.getUidTxBytes(uid);
						Long curRx = TrafficStats.getUidRxBytes(uid);
						if (lastDataAmount.containsKey(username)) {
							Long[] prevValues = lastDataAmount.get(username);
							// E.g. previous tx 5000 and current 7000 gives txDiff 2000; when
							// neither tx nor rx grew, nothing is written.
							Long txDiff = curTx - prevValues[0];
							Long rxDiff = curRx - prevValues[1];
							if (!AppInfoSQLiteHelper.getColumnHideUsage(db,
									username) && updateDb) {
								if (txDiff > 0 || rxDiff > 0) {
									DetailedUsageSQLiteHelper
											.setDataUsage(
													db,
													username,
													dateHourMillis,
													new Long[] { txDiff,
															rxDiff });
								}
							}
						}
						// The baseline moves on even when nothing was stored, so traffic from a
						// skipped interval is not counted later.
						lastDataAmount.put(username,
								new Long[] { curTx, curRx });

					}
				}
			}
		}
	}

	/**
	 * For each package in UsageStats aggregated from the start of the current hour until now, adds
	 * the growth since the last tick to the hourly detailed row, then re-inserts today's appUsage
	 * row from the detailed table.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void logUsageStatsFromApi(long dateMillis, long dateHourMillis,
			SQLiteDatabase db) {
		UsageStatsManager usm = (UsageStatsManager) getBaseContext()
				.getSystemService(Context.USAGE_STATS_SERVICE);
		// clear previous data for this day...every time service is started
		db.delete("appUsage", "date=" + dateMillis, null);

		// get usage stats in this time range by aggregating
		Map<String, UsageStats> aggStats = usm.queryAndAggregateUsageStats(
				dateHourMillis, System.currentTimeMillis());
		// All of today's appUsage rows were deleted just above; each package returned here gets
		// its row inserted again at the end of the loop.
		for (String key : aggStats.keySet()) {
			UsageStats useStat = aggStats.get(key);
			long prevAmnt;
			boolean prevUse;
			long currAmnt;
			// Known package: the delta is the current total minus the total seen on the last tick.
			if (lastUsageTime.containsKey(useStat.getPackageName())) {
				prevAmnt = lastUsageTime.get(useStat.getPackageName());
				prevUse = true;
			} else {
				// need to actually subtract usage until this hour, if this was
				// never in foreground this session
				prevAmnt = DetailedUsageSQLiteHelper.getAppUsageInRange(db,
						useStat.getPackageName(), useStat.getFirstTimeStamp(),
						dateHourMillis);
				// Package not yet seen by this service instance: prevUse false blocks the write
				// below, so this tick only sets the baseline.
				prevUse = false;
			}

			// E.g. 180000 ms in the foreground now against 171000 ms last tick gives 9000 ms added
			// to this hour's row.
			long currDetailedAmnt = useStat.getTotalTimeInForeground()
					- prevAmnt;
			if (currDetailedAmnt > 0
					&& prevUse
					&& !AppInfoSQLiteHelper.getColumnHideUsage(db,
							useStat.getPackageName())) {
				updateDetailedVal(db, useStat.getPackageName(), dateHourMillis,
						currDetailedAmnt, prevUse);

			}

			// set latest amount of time spent on this app to be this
			// totalTimeInForeground now
			lastUsageTime.put(useStat.getPackageName(),
					useStat.getTotalTimeInForeground());

			// update last used time
			AppInfoSQLiteHelper.setColumnLastUsedTime(db,
					useStat.getPackageName(), useStat.getLastTimeUsed());
			ContentValues values = new ContentValues();
			values.put("app", useStat.getPackageName());
			values.put("date", dateMillis);
			// Today's usage value is read back from the detailed table over midnight to now, after
			// this tick's delta has been written.
			currAmnt = DetailedUsageSQLiteHelper.getAppUsageInRange(db,
					useStat.getPackageName(), dateMillis,
					System.currentTimeMillis());
			values.put("usage", currAmnt);
			db.insert("appUsage", null, values);
		}
	}

	/**
	 * Pre-Lollipop path: the package owning the top task is taken to have been in the foreground
	 * for the whole last REFRESH_INTERVAL, so three ticks add 27000 ms both to today's row and to
	 * this hour's detailed row.
	 */
	private void logUsageStatsFromManager(long dateMillis, long dateHourMillis,
			SQLiteDatabase db) {
		ActivityManager.RunningTaskInfo currAppTaskInfo = getCurrentApp();
		ContentValues values = new ContentValues();
		values.put("app",
				currAppTaskInfo.topActivity.getPackageName());
		values.put("date", dateMillis);
		String selection = "app='"
				+ currAppTaskInfo.topActivity.getPackageName() + "' AND "
				+ "date=" + dateMillis;
		Cursor cursor = db.query("appUsage",
				UsageSQLiteHelper.allCols, selection, null, null, null, null);
		// An existing row for this app and day gets one more interval; otherwise the day starts at
		// one interval.
		if (cursor.moveToFirst()) {
			values.put("usage",
					MainActivity.REFRESH_INTERVAL
							+ cursor.getLong(cursor
									.getColumnIndex("usage")));
			db.update("appUsage", values, selection, null);
		} else {
			values.put("usage",
					MainActivity.REFRESH_INTERVAL);
			db.insert("appUsage", null, values);
		}
		cursor.close();

		updateDetailedVal(db, currAppTaskInfo.topActivity.getPackageName(),
				dateHourMillis, MainActivity.REFRESH_INTERVAL, true);

		// update last used time
		AppInfoSQLiteHelper.setColumnLastUsedTime(db,
				currAppTaskInfo.topActivity.getPackageName(),
				System.currentTimeMillis());

	}

	/**
	 * When prevUse is true, usage is added to the stored value. When it is false, usage
	 * replaces the stored value only if it is not smaller, so stored usage never decreases. A
	 * missing row is inserted.
	 */
	private void updateDetailedVal(SQLiteDatabase db, String packageName,
			long dateMillis, long usage, boolean prevUse) {
		ContentValues values = new ContentValues();
		values.put("app", packageName);
		values.put("date", dateMillis);
		String selection = "app='"
				+ packageName + "' AND "
				+ "date=" + dateMillis;
		Cursor cursor = db.query("detailedAppUsage",
				DetailedUsageSQLiteHelper.allCols, selection, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			long currUse = cursor
					.getLong(cursor
							.getColumnIndex("usage"));

			// With prevUse, stored 5000 plus 9000 becomes 14000; without it, 3000 against stored
			// 5000 leaves the row unchanged.
			if (prevUse) {
				usage += currUse;
			}
			if (usage >= currUse) {
				values.put("usage", usage);
				db.update("detailedAppUsage", values,
						selection, null);
			}
		} else {
			values.put("usage", usage);
			db.insert("detailedAppUsage", null, values);
		}
		cursor.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The maps start empty on each service creation; the connectivity receiver registered here is
	 * removed in onDestroy, so it lives exactly as long as the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		lastUsageTime = new HashMap<String, Long>();
		lastDataAmount = new HashMap<String, Long[]>();
		pm = this.getPackageManager();
		conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// conMan must be set before this line, since the receiver's field initializer reads the
		// current network from it.
		mReceiver = new WifiChangeReceiver();
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Work happens only while the screen is on: isScreenOn is checked on every version, and
		// isInteractive as well after KitKat.
		if (((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) || powerManager.isInteractive())
				&& powerManager.isScreenOn()) {
			// These maps are normally created in onCreate; the checks make sure they exist before
			// use.
			if (lastUsageTime == null)
				lastUsageTime = new HashMap<String, Long>();
			if (lastDataAmount == null)
				lastDataAmount = new HashMap<String, Long[]>();

			final long dateMillis = Util.getTodayMillis();
			final long dateHourMillis = Util.getHourMillis();
			final SQLiteDatabase usageDB = UsageSQLiteHelper.getUsagesDB(this, 1);
			if (Util.isLollipopSDK()) {
				logUsageStatsFromApi(dateMillis, dateHourMillis, usageDB);
			} else {
				logUsageStatsFromManager(dateMillis, dateHourMillis, usageDB);
			}

			// Traffic sampling runs off the calling thread so the directory scan and per-uid reads
			// do not hold up onStartCommand; it uses the same date values and database handle.
			Thread dataUsageThread = new Thread(new Runnable() {
				@Override
				public void run() {
					logDataStats(dateMillis, dateHourMillis, usageDB,
							UpdateFlag.NEUTRAL);
				}
			});
			dataUsageThread.start();

			return Service.START_STICKY;

		} else {
			// service does nothing
			return Service.START_STICKY_COMPATIBILITY;
		}
	}

	private enum UpdateFlag {
		SKIP_DB, FORCE_DB, NEUTRAL;
	}

	/**
	 * On each change to wifi or mobile, samples traffic once and charges the interval to the
	 * network that was active before the change: a previous mobile network forces the write, a
	 * previous wifi network skips it, and an unknown one falls back to NEUTRAL.
	 */
	public class WifiChangeReceiver extends BroadcastReceiver {

		/**
		 * Network that was active when the receiver was built; it is replaced after each sample,
		 * so it describes the interval that ends with the next change.
		 */
		NetworkInfo lastWifiMobile = conMan.getActiveNetworkInfo();

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
			if (activeNetwork != null
					&& (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork
							.getType() == ConnectivityManager.TYPE_MOBILE)) {
				UpdateFlag flag;
				if (lastWifiMobile != null
						&& lastWifiMobile.getType() == ConnectivityManager.TYPE_MOBILE) {
					flag = UpdateFlag.FORCE_DB;
				} else if (lastWifiMobile != null
						&& lastWifiMobile.getType() == ConnectivityManager.TYPE_WIFI) {
					flag = UpdateFlag.SKIP_DB;
				} else {
					flag = UpdateFlag.NEUTRAL;
				}
				logDataStats(Util.getTodayMillis(), Util.getHourMillis(),
						QuantDB.getQuantDb(UsageTracker.this, 1),
						flag);
				lastWifiMobile = activeNetwork;
			}
		}
	}
}
