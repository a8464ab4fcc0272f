/*
 * A CASConf subclass holding the application's hooks. initApplication names the log and registers
 * an hourly scheduled job. initApplicationBackground logs the sync server, the sync frequency and
 * the log level read from SConf.
 */
package com.zaldedor.example;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.interfaces.ProgressListener;
import com.zaldedor.cas.utils.scheduler.SchedulerJob;
import com.zaldedor.cas.utils.scheduler.SchedulerManager;

/**
 * The application's configuration: CASConf.getInstance finds it through smopa.app.basepackage
 * (assets/app_version.properties).
 */
public class SmopaAppConfiguration extends CASConf {

	/** The application's scheduled job. Every start drops all jobs, so every start registers it. */
	public static final String HOURLY_JOB = "example_hourly";

	@Override
	protected void initApplication(Context appContext) {
		SLog.setApplicationName("example");
		SchedulerManager.registerJob(appContext, HOURLY_JOB, new SchedulerJob() {

			@Override
			public String getCronExpression(Context context) {
				// Six-field cron with seconds first: second 0, minute 0 of every hour on any day,
				// with "?" leaving the day of week open.
				return "0 0 * * * ?";
			}

			@Override
			public void onExecute(Context context, boolean booted) {
				// booted is passed in by the scheduler; this job only logs it.
				SLog.i("Hourly job ran, after boot: " + booted);
			}
		});
	}

	@Override
	protected void initApplicationBackground(Context appContext, ProgressListener progress) {
		SLog.i("Sync server: " + SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP)
				+ ", sync frequency: " + SConf.getString(SConf.SYNC_FREQ_OPTION)
				+ ", log level: " + SConf.getInteger(SConf.LOG_LEVEL));
	}
}
