/*
 * Keeps a persistent "device time was changed" flag and announces changes to the rest of the app.
 * A change to the system time or to the time zone sets the flag in the CasApiSetting row and then
 * broadcasts the package-specific action from getTimeChangedActionStr. Other code reads the flag
 * with isTimeHasBeenChanged and clears it with resetTimeHasBeenChanged. If the database cannot be
 * written, the flag is saved to internal storage under TIMEPROTECTION_KEY, and
 * TimeHasChangedAction writes it to the database later.
 */
package com.zaldedor.cas.security.timechangeprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.sdcard.InternalDataManager;

public class DeviceTimestampChangeProtectionReceiver extends BroadcastReceiver {

	/**
	 * Internal-storage key used only by the fallback in setTimeHasBeenChanged; the value stored
	 * under it is always true.
	 */
	public static final String TIMEPROTECTION_KEY = "cas_timeprotection_key";

	/**
	 * The action is built from the package name, so for a package p it is p + ".TimeChanged" and
	 * only this app's listeners match it.
	 */
	public static String getTimeChangedActionStr(Context context) {
		return context.getPackageName() + ".TimeChanged";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The two checks are independent, but an intent matches at most one of them.
		if (action.equals(Intent.ACTION_TIME_CHANGED))
			timeChanged(context, intent);

		if (action.equals(Intent.ACTION_TIMEZONE_CHANGED))
			timeZoneChanged(context, intent);
	}

	/**
	 * The flag is set before the broadcast, so a listener that calls isTimeHasBeenChanged on
	 * receipt already sees true; only an exception from the broadcast reaches this catch, because
	 * setTimeHasBeenChanged handles its own failures.
	 */
	private void timeChanged(Context context, Intent intent) {
		SLog.i(" -------------------------------------------------------> timeChanged");
		SLog.i("Intent: " + intent);
		try {

			SLog.i("timeChanged: " + intent);
			// mark the device time as changed
			setTimeHasBeenChanged(context);

			// notify listeners that the device time has changed
			context.sendBroadcast(new Intent(getTimeChangedActionStr(context)));

		} catch (Exception e) {
			SLog.e("Error during 'time changed' event. Info cannot be updated inside local database.", e);
		}
	}

	/**
	 * A time zone change gets exactly the same handling as a clock change: the same flag is set
	 * and the same action is broadcast.
	 */
	private void timeZoneChanged(Context context, Intent intent) {
		SLog.i(" -------------------------------------------------------> timeChanged");
		SLog.i("Intent: " + intent);
		try {

			SLog.i("timeChanged: " + intent);
			// mark the device time as changed
			setTimeHasBeenChanged(context);

			// notify listeners that the device time has changed
			context.sendBroadcast(new Intent(getTimeChangedActionStr(context)));

		} catch (Exception e) {
			SLog.e("Error during 'time changed' event. Info cannot be updated inside local database.", e);
		}
	}

	/**
	 * Returns true only when the row exists and holds true. A null value gives false. A missing
	 * row makes getBoolValue throw on null, and that, like any database error, is logged and also
	 * gives false.
	 */
	public static boolean isTimeHasBeenChanged(Context context) {
		try {
			CasApiSetting setting = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_TIME_AT_DEVICE_HAS_BEEN_CHANGED);
			Boolean value = setting.getBoolValue();
			if (value == null)
				return false;

			return value;
		} catch (Throwable e) {
			SLog.e(e);
		}

		return false;
	}

	/**
	 * A missing row is turned into an exception so it is logged rather than updated; no failure
	 * reaches the caller.
	 */
	public static void resetTimeHasBeenChanged(Context context) {
		try {
			CasApiSetting setting = CASConf.getHelper().getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_TIME_AT_DEVICE_HAS_BEEN_CHANGED);
			if (setting == null)
				throw new Exception("Time changed setting does not exists in local database. Cannot proceed.");

			setting.setValue(false);
			CASConf.getHelper().getSimpleDao(CasApiSetting.class).update(setting);

		} catch (Exception e) {
			SLog.e("Unable to clear 'time changed' state however timestamp synchronization was successfull.", e);
		}
	}

	/**
	 * Any throwable, including an unreachable database or a missing row, sends the flag to
	 * internal storage instead, so the change is not lost.
	 */
	public static void setTimeHasBeenChanged(Context context) {
		try {
			CasApiSetting setting = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class)
					.queryForId(CasApiSetting.ID_TIME_AT_DEVICE_HAS_BEEN_CHANGED);
			setting.setValue(true);
			CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).update(setting);
		} catch (Throwable e) {
			SLog.e(e);

			// we saveing this for later when db are available to access
			InternalDataManager.saveData(context, TIMEPROTECTION_KEY, true);
		}
	}
}
