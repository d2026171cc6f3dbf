/*
 * On each start, takes the device status values computed by DeviceInfoFragment.getStatusItems and
 * inserts them as one row into the status history table, stamped with the current time. Columns
 * come from StatusSQLiteHelper.allCols: _id is left to the database, and a column with no key in
 * the map is stored as null.
 */
package io.zeroindex.quant;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import io.zeroindex.quant.db.StatusSQLiteHelper;
import io.zeroindex.quant.db.UsageSQLiteHelper;
import io.zeroindex.quant.fragment.DeviceInfoFragment;

import java.util.HashMap;

public class StatusLogger extends Service {

	public StatusLogger() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SQLiteDatabase db = StatusSQLiteHelper.getStatusDB(this, 1);
		SQLiteDatabase usagesDB = UsageSQLiteHelper.getUsagesDB(this, 1);
		long date = Util.getNowMillis();
		ContentValues values = new ContentValues();
		HashMap<String, Long> result = DeviceInfoFragment.getStatusItems(this, usagesDB,
				false);
		for (String column : StatusSQLiteHelper.allCols) {
			if (column.equals("date")) {
				values.put(column, date);
			} else if (column.equals("_id")) {
				// omit since this is auto-increment
			} else {
				values.put(column, result.get(column));
			}
		}
		db.insert("statusHisory", null, values);

		// START_STICKY asks the system to recreate the service if it is killed; the five-minute
		// alarm starts it again in any case.
		return Service.START_STICKY;

	}

}
