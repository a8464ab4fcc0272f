/*
 * Lazily loads and caches the server time zone name, the zone and the server-device time delta
 * from CasApiSetting rows 27 and 24. The static block hands ORMLite's BaseDateType a getter, so
 * dates read through DAOs use the server zone. The other date helpers derive server time from
 * these values. resetStatic clears all three caches, so the next call reads the settings again.
 */
package com.zaldedor.cas.utils.date;

import com.j256.ormlite.field.types.BaseDateType;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;

import java.util.Date;
import java.util.TimeZone;

public class SmopaDate {

	private SmopaDate(){}

	static {
		/** With this method we want to make sure that when dao return the date is in the good Timezone */
		BaseDateType.setTimeZoneGetter(new BaseDateType.BaseDateTypeTimeZone() {

			@Override
			public TimeZone getTimeZone() {
				// Resolved on every call, so the getter also sees a zone loaded again after
				// resetStatic.
				return getServerTimeZone();
			}
		});
	}

	/**
	 * Null means not loaded yet.
	 */
	private static TimeZone serverTimeZone = null;
	private static Long serverDeviceDeltaTime = null;
	private static String serverTimeZoneName = null;

	/** @return server local time */
	public static Date getCurrentServerGMTTime(){
		return new Date(System.currentTimeMillis() + getServerDeviceDeltaTime());
	}

	public static long serverCurrentTimeMillis(){
		return System.currentTimeMillis() + getServerDeviceDeltaTime();
	}

	/** return server time with added server timezone offset! */
	public static String formatTimestampInServerLocalTime(Date date){
		// Adds the delta and the zone's raw offset, which excludes daylight saving: 1,000,000 +
		// 2,000 + 3,600,000 gives "4602000".
		return Long.toString(date.getTime() + getServerDeviceDeltaTime() + getServerTimeZone().getRawOffset());
	}

	public static String getServerTimeZoneName(){
		if(serverTimeZoneName == null){
			try{
				CasApiSetting serverTimeZoneSetting = CASConf.getHelper().getSimpleDao(CasApiSetting.class).queryForId(27);  // this is the timezone of the server
				serverTimeZoneName = serverTimeZoneSetting.getValue();
			}catch(Throwable t){
				// On failure the name stays null, so the next call queries again; the failure is
				// logged only while the database is open.
				if(DatabaseAccessManager.isOpen()){
					SLog.w(t);
				}
			}
		}
		return serverTimeZoneName;
	}

	/** This is a deltaTime [serverToNow nowToDevice] */
	public static long getServerDeviceDeltaTime() {
		if(serverDeviceDeltaTime==null){
			try{
				CasApiSetting deltaApiSetting = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(24);
				serverDeviceDeltaTime= deltaApiSetting.getLongValue();
			}catch(Throwable t){
				// If the database file exists, the delta stays null and is retried next time, with
				// 0 returned for now; if the file is missing, 0 is cached.
				if(CASConf.getDatabaseFile().exists()){
					SLog.w(t);
				}else{
					SLog.w("Database not exists. Getting default delta time: 0L");
					serverDeviceDeltaTime = 0L;
				}
				return 0L;
			}
		}
		return serverDeviceDeltaTime;
	}


	public static TimeZone getServerTimeZone() {
		if(serverTimeZone == null){
			String timeZoneName = getServerTimeZoneName();
			if(timeZoneName == null){
				// GMT is returned without caching, so the name lookup repeats on the next call.
				return TimeZone.getTimeZone("GMT");
			}else{
				serverTimeZone = TimeZone.getTimeZone(timeZoneName);
			}
		}
		return serverTimeZone;
	}

    public static void resetStatic(){
        serverDeviceDeltaTime = null;
		serverTimeZone = null;
		serverTimeZoneName = null;
    }

}
