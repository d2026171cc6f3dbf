package io.zeroindex.quant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for time ranges, formatting and drawables.
 */
public class Util {
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Days before today at which each "time_range" choice starts: today, the last 7 days, the
	 * last 30 days (R.array.time_ranges).
	 */
	private static final int[] RANGE_DAYS_BACK = {0, 6, 29};

	public static boolean isLollipopSDK() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static long getNowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Local midnight at the start of today.
	 */
	public static long getTodayMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getHourMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Start of the current hour.
	 */
	public static long getHourMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Start of the range chosen in the toolbar, stored as its position under "time_range".
	 */
	public static long getStartMillisFromPrefs(Context context) {
		int range = context.getSharedPreferences(context.getString(R.string.base_shared_prefs),
				Context.MODE_PRIVATE).getInt("time_range", 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTodayMillis());
		calendar.add(Calendar.DAY_OF_YEAR, -RANGE_DAYS_BACK[range]);
		return calendar.getTimeInMillis();
	}

	/**
	 * Chart bucket width in hours: a day for a range longer than a day, else an hour.
	 */
	public static int getBucketWidthFromTime(long start) {
		return getNowMillis() - start > DAY ? 24 : 1;
	}

	public static String millisToDate(long millis) {
		return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(millis));
	}

	public static String millisToTime(long millis) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	public static String millisToFullDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * For example "1小时 5分 3秒"; units that are zero are left out, and zero gives "0秒".
	 */
	public static String millisToDuration(long millis) {
		return joinDuration(millis, 4, " ");
	}

	/**
	 * The largest unit alone, for chart axes, for example "1小时".
	 */
	public static String millisToDurationShort(long millis) {
		return joinDuration(millis, 1, "");
	}

	private static String joinDuration(long millis, int maxParts, String separator) {
		long[] amounts = {millis / DAY, millis / HOUR % 24, millis / MINUTE % 60, millis / SECOND % 60};
		String[] units = {"天", "小时", "分", "秒"};
		StringBuilder text = new StringBuilder();
		int parts = 0;
		for (int i = 0; i < amounts.length && parts < maxParts; i++) {
			if (amounts[i] > 0) {
				if (parts++ > 0) {
					text.append(separator);
				}
				text.append(amounts[i]).append(units[i]);
			}
		}
		return parts == 0 ? "0秒" : text.toString();
	}

	public static String displayBytes(long bytes) {
		String[] units = {"KB", "MB", "GB"};
		if (bytes < 1024) {
			return bytes + " B";
		}
		double value = bytes / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/**
	 * Battery percent from the sticky ACTION_BATTERY_CHANGED intent, or -1 when there is none.
	 */
	public static int getBatteryLevel(Context context) {
		Intent battery = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return level * 100 / scale;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
