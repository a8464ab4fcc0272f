/*
 * Starts the library when the process starts. It points the configuration at the raw resource and
 * at SConf, initialises the database helper and database access, and then starts initialisation in
 * the background. Only when that call returns true does it log the tables of the plaintext and
 * encrypted databases and start SyncService. onTerminate releases the library's resources and
 * clears the configured state before the framework's own teardown.
 */
package com.zaldedor.example;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.zaldedor.cas.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.DaoBaseFactory;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.security.db.DatabaseEncryptionManager;
import com.zaldedor.cas.synchronization.service.SyncService;

/**
 * The example application: makes the calls that the library leaves to the application, starts
 * the library and its synchronisation service.
 */
public class ExampleApplication extends Application {

	/** The version of the library's database layout (after its first patch). */
	public static final int DB_VERSION = 2;

	@Override
	public void onCreate() {
		super.onCreate();
		CASConf.setDefaultConfigurationResource(R.raw.cas_configuration);
		CASConf.setAppConfClass(SConf.class);
		// DB_VERSION goes to both DatabaseHelper.init and initDatabase, so the two always work on
		// the same layout version.
		DatabaseHelper.init(DB_VERSION, new DaoBaseFactory());
		// The library's own tables are made by DbSmopaCreator; this application adds none.
		DatabaseAccessManager.initDatabase(DB_VERSION, null, null);

		if (CASConf.initSmopaInBackground(this)) {
			SLog.i("Database: " + CASConf.getDatabaseFile() + ", tables: "
					+ tables(DatabaseEncryptionManager.getPlaintextDbName()) + ", encrypted tables: "
					+ tables(DatabaseEncryptionManager.getEncryptedDbName()));
			startService(new Intent(this, SyncService.class));
		}
	}

	@Override
	public void onTerminate() {
		CASConf.releaseSmoopaResources();
		CASConf.resetConfigured();
		super.onTerminate();
	}

	/**
	 * Returns the tables of the named database schema, sorted and joined by single spaces. For
	 * example, tables a and b give "a b", and no tables give an empty string. The name is spliced
	 * in as the schema prefix of sqlite_master, so it must name a database that the connection can
	 * see.
	 */
	private static String tables(String database) {
		Cursor c = CASConf.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT name FROM " + database + ".sqlite_master WHERE type = 'table' ORDER BY name", null);
		StringBuilder names = new StringBuilder();
		try {
			while (c.moveToNext()) {
				names.append(names.length() == 0 ? "" : " ").append(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names.toString();
	}
}
