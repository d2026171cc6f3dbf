/*
 * On any broadcast it receives, schedules the UsageTracker and StatusLogger repeating alarms again
 * through MainActivity.startAlarmManager.
 */
package io.zeroindex.quant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity.startAlarmManager(context);
	}
}
