package com.zaldedor.example;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.utils.interfaces.ProgressListener;

/**
 * The application's configuration: CASConf.getInstance finds it through smopa.app.basepackage
 * (assets/app_version.properties).
 */
public class SmopaAppConfiguration extends CASConf {

	@Override
	protected void initApplication(Context appContext) {
		SLog.setApplicationName("example");
	}

	@Override
	protected void initApplicationBackground(Context appContext, ProgressListener progress) {
		SLog.i("Sync server: " + SConf.getString(SConf.SYNC_PRIMARY_SERVER_IP)
				+ ", sync frequency: " + SConf.getString(SConf.SYNC_FREQ_OPTION)
				+ ", log level: " + SConf.getInteger(SConf.LOG_LEVEL));
	}
}
