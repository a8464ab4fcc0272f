/*
 * Holds the app-wide configuration in static fields. It chooses where the database file and the
 * application directory live, on internal or external storage, and opens and releases one shared
 * DatabaseHelper. It also serves values from the target properties and runs a two-phase startup.
 * getInstance loads a subclass named SmopaAppConfiguration by reflection. initAll then runs once
 * under mInitLock and sets the context, properties, logging and default storage locations before
 * calling the subclass hook. initBackgroundAll must come after it, because it relies on that
 * context and those locations: it loads native libraries, may wipe data on first run, initialises
 * ConfigManager and runs the registered internal-data actions. initSmopaInBackground chains both
 * phases and clears the done flags if anything throws.
 */
package com.zaldedor.cas.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.MissingImplementationException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.db.databaseaccess.DbLocker;
import com.zaldedor.cas.security.timechangeprotection.TimeHasChangedAction;
import com.zaldedor.cas.sms.SmsRecieverAction;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.date.DbDateFormat;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.interfaces.ProgressListener;
import com.zaldedor.cas.utils.scheduler.SchedulerManager;
import com.zaldedor.cas.utils.sdcard.InternalDataManager;
import com.zaldedor.cas.utils.webservices.RestHttpClient;
import com.zaldedor.configlib.manager.ConfigManager;
import com.zaldedor.configlib.utils.ISQLiteDatabaseGetter;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Locations of:
 * <ul>
 * <li>Log</li>
 * <li>Database</li>
 * <li>teporary files</li>
 * </ul>
 * On external storage can be set via {@link #putDatabaseOnExternal(Context, boolean)}
 * and {@link #setApplicationDirLocation(Context, boolean)} methods.
 *
 */
public abstract class CASConf {

	/**
	 * Keys below are names looked up in the properties loaded by initProperty. This one is read in
	 * internalInit to switch logcat output, defaulting to false.
	 */
	public static final String CONFIG_LOGCAT_ENABLED = "smopa.logcat.enabled";
	public static final String CONFIG_LOG_INTERNAL_MEM_ONLY = "smopa.log.always.on.internal";

	public static final String CONFIG_TIME_PROTECTION_DISABLED = "skip.time.check";
	public static final String CONFIG_TEST_ENVIROMENT_ENABLED = "test.enviroment";
	public static final String CONFIG_PROD_ENVIROMENT_ENABLED = "deployment.mode.production";
	
	public static final String CONFIG_ENEOSTAGING_ENVIROMENT_ENABLED = "deployment.mode.eneostaging";
	public static final String CONFIG_DISPLAY_SENSETIVE_INFO_ENABLED = "smopa.display.sensitiveinformation";

	public static final String CONFIG_TRAMPER_SKIP = "skip.tramper.check";

	/**
	 * Custom device is should be set for testing on device
	 */
	public static final String CONFIG_DEVICE_ID = "device.id";
	public static final String CONFIG_DEVICE_SERIAL_NUMBER = "serial_device_number";
	public static final String CONFIG_IMEI = "imei";
	public static final String CONFIG_SUBSCRIBER_ID = "subscriber_id";
	public static final String CONFIG_IMSI = "imsi";

	/**
	 * Disables checking of device serial number.
	 */
	public static final String CONFIG_DEVICE_SERAIL_NUMBER_CHECKING_DISABLED = "skip.serial.check";

	/**
	 * disables checking of license code
	 */
	public static final String CONFIG_CHECKING_LICENSE_DISABLED = "skip.license";

	/**
	 * disables provision service
	 */
	public static final String CONFIG_PROVISIONING_DISABLED = "skip.provisioning";

	/**
	 * disables setup jobs(sync and other services)
	 */
	public static final String CONFIG_SERVICE_DISABLED = "service.disabled";

	/**
	 * Read in initBackgroundAll with getProperty and equals, so only the exact lowercase text
	 * "true" skips the first-run wipe. A missing key yields "" and does not skip it.
	 */
	public static final String CONFIG_DISABLE_CLEANING_DATA_AFTER_INSTALLING = "disable.cleaning.data";
	public static final String CONFIG_DISABLE_SENDING_PROV_STATUS = "disable.prov.status";

	
	
	/**
	 * Configuration logic
	 */

	private static CASConf mInstance = null;

	/**
	 * Each flag is set only at the end of its init phase. resetConfigured clears both, so a failed
	 * startup can run again.
	 */
	private static boolean isInternalInitCalled = false;
	private static boolean isBackgroundInitCalled = false;
	/**
	 * Shared monitor for initAll and initBackgroundAll: the two phases never overlap, and each
	 * body runs at most once however many threads call them.
	 */
	private static Object mInitLock = new Object();


	/**
	 * Database access methods
	 */

	private static DatabaseHelper mHelper = null;

	/**
	 * A relative name is resolved through Context.getDatabasePath, while putDatabaseOnExternal may
	 * store an absolute path instead. getDatabaseFile tells the two apart by a leading slash.
	 */
	private static String mDatabasePath = "smopa.db";

	/**
	 * An internal database counts as available. An external one needs the storage state to equal
	 * MEDIA_MOUNTED.
	 */
	public static boolean isDatabaseAvaliable() {
		if (isDatabaseOnExternal()) {
			String sdCardState = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(sdCardState);			
		}
		return true;
	}

	/**
	 * Non-throwing variant: it logs the SQLException and returns null, so callers such as
	 * getDatabaseTrigger receive null when the database cannot be opened.
	 */
	public static DatabaseHelper getDbHelper() {
		try {
			return getHelper();
		} catch (SQLException e) {
			SLog.e(e);
		}
		return null;
	}

	
	/**
	 * Creates the shared helper lazily and resets SmopaDate static state whenever a new helper is
	 * made. It throws when the database is on unmounted external storage, even if a helper already
	 * exists, and when newInstance yields null.
	 */
	public static DatabaseHelper getHelper() throws SQLException {
		
	
		if (!isDatabaseAvaliable()) {
			SLog.w("SDCard is removed but DatabaseHeler is needed by: ",
					new Throwable("stacktrace"));
			throw new SQLException("SDCard is removed but DatabaseHeler is needed.");
		}
		if (mHelper == null) {
			mHelper = DatabaseHelper.newInstance();
			SmopaDate.resetStatic();
		}
		if (mHelper == null) {
			throw new SQLException("Database cannot be open");
		}
		return mHelper;
	}

	/**
	 * Returns without closing while DbLocker reports users or a synchronization is running, so
	 * their connection stays open. mHelper keeps its reference either way.
	 */
	public static void releaseDatabaseHelper() {
		if (DbLocker.isDatabaseIsInUsage()) {
			SLog.w("Database cannot be closed becasue is in usage by: "
					+ DbLocker.printLockers());
			return;
		}
		if (SyncWorker.getIsSynronizing()) {
			return;
		}
		DatabaseAccessManager.closeConnection();
		try {
			// releaseMemory is native. An UnsatisfiedLinkError, raised when tryLoadLibs has not
			// loaded the libraries yet, is ignored so releasing still works before background
			// init.
			SQLiteDatabase.releaseMemory();
		} catch (UnsatisfiedLinkError e) {
			// ignore
		}
	}

	/**
	 * Executed in {@link #initAll(Context)}. Should be used to set database path explicit.
	 * @param c
	 * @param external
	 */
	protected static void putDatabaseOnExternal(Context c, boolean external) {
		// The external path uses a fixed external card location for one device model and the
		// app-specific external files dir otherwise. Any Throwable from these calls falls back to
		// a path built under the external storage root.
		if (external) {
			File dir;
			try {
				if(DeviceInfo.getDeviceModel().equalsIgnoreCase("GT-S7710")){
					dir = new File("/mnt/extSdCard", "Android/data/" + c.getPackageName() + "/files/databases");
				}else{
					dir = new File(c.getExternalFilesDir(null), "databases");
				}
				
			} catch (Throwable t) {
				dir = new File(Environment.getExternalStorageDirectory(),
						"Android/data/" + c.getPackageName()
								+ "/files/databases/");
			}
			dir.mkdirs();
			mDatabasePath = dir.getAbsolutePath() + "/smopa.db";
			// Choosing internal storage in the else branch does not clear this flag once it has
			// been set.
			isSDCardIsRequired = true;
		} else {
			mDatabasePath = "smopa.db";
		}
		// Stored before migration because getDatabaseFile, used next, reads mDatabasePath to build
		// the external path.
		isDatabaseOnExternal = external;

		// copy database migration
		if (isDatabaseOnExternal) {
			// If no database exists yet at the external path, an existing internal smopa.db is
			// copied there. A failed copy is only logged, leaving no file at the new path. This
			// needs setAppContext to have run, and the internal copy is left in place.
			File internalDb = getDatabaseFile();
			if (!internalDb.exists()) {
				// migrate
				internalDb = getAppContext().getDatabasePath("smopa.db");
				if (internalDb.exists()) {
					try {
						MemUtils.copyFile(internalDb, getDatabaseFile());
					} catch (TechnicalException e) {
						SLog.e(e);
					}
				}
			}
		}
	}

	private static boolean isDatabaseOnExternal = false;

	public static boolean isDatabaseOnExternal() {
		return isDatabaseOnExternal;
	}

	/**
	 * Application files
	 */
	private static File mApplicationDir = null;

	/**
	 * Set by either external location choice or by setSDCardIsRequreded. It gates the space checks
	 * and the mount check in initSmopaInBackground.
	 */
	private static boolean isSDCardIsRequired = false;
	private static boolean isApplicationDirOnExternal=false;
	/**
	 * Compared against the sum of MemUtils free space and directory size. The default 0 makes
	 * isAvaliableRequiredSpaceOnSDCard pass.
	 */
	private static long mSDCardRequiredSpace = 0;

	/**
	 * Executed in {@link #initAll(Context)}
	 * @param context
	 * @param useExternal
	 */
	protected static void setApplicationDirLocation(Context context,
			boolean useExternal) {
		// The package name and the storage directories all come from the context.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		if (useExternal) {
			try {
				if(DeviceInfo.getDeviceModel().equalsIgnoreCase("GT-S7710")){
					mApplicationDir = new File("/mnt/extSdCard", "Android/data/" + context.getPackageName() + "/files");
					SLog.i("i am inside the if:"+ DeviceInfo.getDeviceModel());
				}else{
					mApplicationDir = context.getExternalFilesDir(null);
				}
			} catch (Throwable t) {
				mApplicationDir = new File(
						Environment.getExternalStorageDirectory(), "Android/data/"
								+ context.getPackageName() + "/files");
			}
			
			isSDCardIsRequired = true;
		} else {
			mApplicationDir = context.getFilesDir();
			SLog.i("i am inside the else which is internal storage:"+ DeviceInfo.getDeviceModel());
		}
		isApplicationDirOnExternal =useExternal;

		// getExternalFilesDir can return null when storage is unavailable, so mkdirs runs only for
		// a resolved directory. SLog is then re-pointed so log files go under it.
		if (mApplicationDir != null) {
			mApplicationDir.mkdirs();
		}
		SLog.initContext(context, mApplicationDir);
	}
	
	public static boolean isApplicationDirOnExternal() {
		return isApplicationDirOnExternal;
	}

	/**
	 * Falls back lazily to the internal files dir when no location is set but the context is
	 * known. It returns null when neither is set.
	 */
	public static File getApplicationDir() {
		if (mApplicationDir == null && mAppContext != null) {
			setApplicationDirLocation(mAppContext, false);
		}
		return mApplicationDir;
	}
	

	public static String getDatabasePath(){
		return mDatabasePath;
	}
	/**
	 * Absolute paths are used as they are. Relative names go through Context.getDatabasePath,
	 * which needs setAppContext first. Parent directories are created so callers can write to the
	 * file directly.
	 */
	public static File getDatabaseFile(){
		File f;
		if(mDatabasePath.startsWith("/")){
			f = new File(mDatabasePath);
		}else{
			f = getAppContext().getDatabasePath(mDatabasePath);
		}
		if(f!=null) f.getParentFile().mkdirs();
		return f.getAbsoluteFile();  
	}
	protected abstract void initApplication(Context appContext);

	protected abstract void initApplicationBackground(Context appContext,
			ProgressListener progress);

	/**
	 * Test-and-set: the first call for a key returns true and commits false under
	 * "first_run_"+key. Later calls return false until resetFirstRun stores true again.
	 */
	public static boolean isFirstRun(final Context context, final String key) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		final String tag = "first_run_" + key;
		if (pref.getBoolean(tag, true)) {
			final SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(tag, false);
			editor.commit();
			return true;
		}
		return false;
	}

	public static void resetFirstRun(final Context context, final String key) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("first_run_" + key, true);
		editor.commit();
	}

	protected static void setSDCardIsRequreded(boolean isRequired) {
		isSDCardIsRequired = isRequired;
	}

	/**
	 * Rejects negative sizes, so a check against free space plus app size can never pass only
	 * because the requirement is below zero.
	 */
	protected static void setSDCardRequiredSpace(long size) {
		if (size < 0L) {
			throw new IllegalArgumentException(
					"SDCard required size cannot be negative");
		}
		mSDCardRequiredSpace = size;
	}

	public static long getSDCardRequiredSpace() {
		return mSDCardRequiredSpace;
	}

	/**
	 * Passes when no SD card is required or it is unmounted. Space already used by the app
	 * directory counts as available because it belongs to the app. Example: required 500, free 200
	 * and app dir 350 give 550 >= 500, so the result is true.
	 */
	public static boolean isAvaliableRequiredSpaceOnSDCard() {
		if (!isSDCardIsRequired()) {
			return true;
		}
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
			return true;
		}

		long applicationSize = 0;

		SLog.d("Calculing free space on SDCard (without application data)");
		if (isApplicationDirOnExternal()) {// if is on external
			if (getApplicationDir() != null) {
				applicationSize = MemUtils
						.calculateSizeOfDirectory(getApplicationDir());
			}
		}
		long freeSpace = MemUtils.getFreeSpaceOnSDCard();

		if (mSDCardRequiredSpace <= freeSpace + applicationSize) {
			SLog.d("Free space on SD Card (without application data): "
					+ (freeSpace + applicationSize));
			return true;
		}

		SLog.d("Not enough free space on SD Card (without application data): "
				+ (freeSpace + applicationSize));
		return false;
	}

	/**
	 * Returns the requirement minus the current size of the app directory, which goes below zero
	 * when the app data already exceeds it. Example: 500 - 350 = 150. It returns 0 when not
	 * required or not mounted.
	 */
	public static long getRequiredFreeSpaceOnSDCard() {
		if (!isSDCardIsRequired()) {
			return 0L;
		}
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
			return 0L;
		}

		long applicationSize = 0;

		SLog.d("Calculing size of application directory");
		if (isApplicationDirOnExternal()) {// if is on external
			if (getApplicationDir() != null) {
				applicationSize = MemUtils
						.calculateSizeOfDirectory(getApplicationDir());
			}
		}
		SLog.i("Size od application directory is: " + applicationSize
				+ " bytes");

		return mSDCardRequiredSpace - applicationSize;
	}

	public static boolean isSDCardIsRequired() {
		return isSDCardIsRequired;
	}

	/**
	 * Needs an openable database, because getDbHelper returns null when opening fails.
	 */
	public static DatabaseTriggerIfc getDatabaseTrigger() {
		return getDbHelper().getDatabaseTrigger();

	}

	private static Properties mProperties = null;

	private static void initProperty() {
		mProperties = SmopaVersion.loadTargetProperties();
	}

	/**
	 * A missing property set or key yields "" instead of null. Use getPropertyOrNull to tell an
	 * absent key from an empty value.
	 */
	public static String getProperty(String key) {
		if (mProperties == null) {
			return "";
		}
		String value = mProperties.getProperty(key);
		if (value == null) {
			return "";
		}
		return value;
	}

	/**
	 * Only "true" or "false", in any letter case, are parsed. Any other text, such as "1", returns
	 * defaultValue.
	 */
	public static boolean getPropertyBoolean(String key, boolean defaultValue) {
		if (mProperties == null) {
			return defaultValue;
		}
		String value = mProperties.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}

	public static String getPropertyOrNull(String key) {
		if (mProperties == null) {
			return null;
		}
		return mProperties.getProperty(key);
	}

	/**
	 * Creates an empty Properties object when none has been loaded. getProperty and the other
	 * readers then see that object.
	 */
	public static Properties getProperties() {
		if (mProperties == null) {
			mProperties = new Properties();
		}
		return mProperties;
	}

	private static Context mAppContext = null;

	public static Context getAppContext() {
		return mAppContext;
	}

	/**
	 * Keeps the application context, not the given one, so a short-lived context is not held. A
	 * null argument throws.
	 */
	public static void setAppContext(Context appContext) {
		mAppContext = appContext.getApplicationContext();
	}

	/**
	 * The class name is the base package plus ".SmopaAppConfiguration": a base package
	 * com.example.app gives com.example.app.SmopaAppConfiguration. It is created once with its
	 * no-argument constructor and then cached. A failure is logged as critical and null is
	 * returned, so the next call tries again.
	 */
	public static CASConf getInstance(Context c) {// should be singlelton
		String basePackage = SmopaVersion.getBuildProperty(c,"smopa.app.basepackage" );
		// A missing value, or one starting with '$', is replaced by the app's package name.
		if( basePackage == null || basePackage.startsWith("$") ) {
			basePackage = c.getPackageName();	
		}
		final String className = basePackage+".SmopaAppConfiguration";
		final ClassLoader loader = c.getClassLoader();
		if (mInstance == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<CASConf> cls = (Class<CASConf>) loader
						.loadClass(className);
				mInstance = cls.newInstance();
			} catch (Throwable t) {
				SLog.e("getInstance: ", t);
				SLog.c(
						"Cannot configure application, Did you forgot to create SmopaAppConfiguration class in your application package?",
						t);
			}
		}
		return mInstance;
	}

	/**
	 * return true if {@link #initAll(Context)} is called
	 * @see #initAll(Context)
	 * @return
	 */
	public static boolean isConfigured() {
		return isInternalInitCalled;
	}
	
	public static boolean isConfiguredAll() {
		return isInternalInitCalled && isBackgroundInitCalled;
	}

	public static void resetConfigured() {
		isInternalInitCalled = false;
		isBackgroundInitCalled = false;
	}
	
	/**
	 * @param appContext
	 */
	public void initAll(final Context appContext) {
		// The context is set first because internalInit and the location setters use
		// getAppContext. The flag is set only after initApplication returns, so an exception
		// leaves it false and a later call runs again.
		synchronized (mInitLock) {
			if (!isInternalInitCalled) {
				setAppContext(appContext);
				internalInit(appContext);
				initApplication(appContext);
				isInternalInitCalled = true;
			}
		}
	}

	/**
	 * Executed in {@link #initAll(Context)}
	 * 
	 * @param appContext
	 */
	private void internalInit(final Context appContext) {
		
		// Sends java.io temporary files to a private internal app directory.
		System.setProperty("java.io.tmpdir", appContext.getDir("files", Context.MODE_PRIVATE).getPath());
		// Logging starts on internal storage before the properties and the application dir are
		// known. It is re-pointed at the app dir further down.
		SLog.initContext(appContext, null); // set log on internal for first time
		SLog.setLogLevel(SLog.LOG_LEVEL_DEBUG);
		initProperty();

		if (getPropertyBoolean(CONFIG_TEST_ENVIROMENT_ENABLED, false)) {
			// The test environment logs critical messages only.
			SLog.setLogLevel(SLog.LOG_LEVEL_CRITICAL);
		}

		SmopaDate.resetStatic();

		// put location of database
		putDatabaseOnExternal(appContext, false);
		// put location of application
		setApplicationDirLocation(appContext, false);
		// Database and app dir default to internal storage here. initApplication, which runs after
		// internalInit, may move them by calling the protected setters.
		SLog.initContext(appContext, getApplicationDir());
		SLog.setLogCatEnabled(getPropertyBoolean(CONFIG_LOGCAT_ENABLED, false));
		// Every startup unregisters all scheduler jobs.
		SchedulerManager.unregiserAllJobs(appContext);
		
		// register actions for time change and SMS receiving
		InternalDataManager.registerInternalDataAction(
				"cas_timeprotection_key",
				new TimeHasChangedAction());
		// Actions are stored under string keys. InternalDataManager.loadDataAndRunActions runs
		// them at the end of initBackgroundAll.
		InternalDataManager.registerInternalDataAction(
				"cas_sms_reciever_key",
				new SmsRecieverAction());
		SLog.d("internalInit finished");
	}

	/**
	 * @param appContext
	 * @param progress
	 */
	public void initBackgroundAll(final Context appContext, ProgressListener progress) {
		
		synchronized (mInitLock) {
			if (!isBackgroundInitCalled) {

				// The native SQLCipher libraries are loaded first because later steps open the
				// encrypted database.
				tryLoadLibs();
				EncryptionManager.initBouncyCastleProvider();
				// Because of short-circuit order, the "deleting_files" first-run flag is not
				// consumed when cleaning is disabled. It is consumed in test mode, since
				// isFirstRun is evaluated before isTestMode.
				if( !getProperty(CASConf.CONFIG_DISABLE_CLEANING_DATA_AFTER_INSTALLING).equals("true") &&
						isFirstRun(appContext, "deleting_files") && !SmopaVersion.isTestMode() ) {
					SLog.i("First run. Removing application files if exists");
					SLog.close(); // the log file lies in it: the next line starts a new one
					// Recreated empty after deletion. The database file is removed separately
					// because a relative path resolves through getDatabasePath, outside this
					// directory.
					MemUtils.deleteDir(getApplicationDir());					
					getApplicationDir().mkdirs();
					if (getDatabaseFile().exists()) {
						getDatabaseFile().delete();
					}
				}

				printConfiguration();
				
				// Each call goes through getDbHelper, so ConfigManager reads through the shared,
				// lazily opened helper.
				ISQLiteDatabaseGetter helper = new ISQLiteDatabaseGetter() {
					
					@Override
					public net.sqlcipher.database.SQLiteDatabase getDatabase() {
						return CASConf.getDbHelper().getReadableDatabase();
					}
				};
				
				// init configuration
				if( mDefaultConfXMLResID == -1 ) {
					// -1 means setDefaultConfigurationResource was never called. This throw sits
					// outside the try blocks, so it leaves initBackgroundAll and
					// isBackgroundInitCalled stays false.
					throw new MissingImplementationException("Not default configuration xml metadata. Did you set it by setDefaultConfigurationResource() ?");
				}
				// ConfigManager failures are logged as critical but startup goes on. In debug mode
				// the metadata of SConf and of mAppConfClass is also validated.
				try {
					SLog.i("Initialising ConfigManager");
					ConfigManager.instance.init(appContext,helper, mDefaultConfXMLResID );
					ConfigManager.instance.setUserId(0);
					if( SmopaVersion.isDebugMode() ) {
						SConf.validateMetdataXml(SConf.class);
						SConf.validateMetdataXml(mAppConfClass);
					}
				} catch( Throwable e ) {
					SLog.c(e);
				}

				// The subclass hook runs after ConfigManager is initialised, so it can read
				// configuration values.
				initApplicationBackground(appContext, progress);
				

				RestHttpClient.initCertificates(appContext);

				DatabaseAccessManager.setContext(appContext);
				
				// The version and update time are written only when the database file exists. A
				// missing timestamp property gives 0, the epoch, and a non-numeric one throws into
				// the empty inner catch, skipping LAST_SOFTWARE_UPDATE.
				try {
					ConfigManager.instance.mergeMetadataWithDatabase();
					if( getDatabaseFile().exists() ) {
						try{ // only if database already exists
							SConf.set("APPLICATION_VERSION" , SmopaVersion.getVersionName() , SConf.ACCESS_INFO);
							String txt = SmopaVersion.getBuildProperty(appContext, "smopa.app.timestamp");
							long timestamp = txt==null ? 0 :  Long.valueOf(txt);
							SConf.set("LAST_SOFTWARE_UPDATE" , DbDateFormat.formatDateToDb( new Date(timestamp) ) , SConf.ACCESS_INFO);
						}catch(Throwable e){}
					}
				} catch( Throwable e ) {
					SLog.e(e);
				}
				
				// Runs the actions registered in internalInit, plus any registered since.
				InternalDataManager.loadDataAndRunActions(appContext);				

				// Set last, so any exception thrown earlier in this block leaves background init
				// marked as not done.
				isBackgroundInitCalled = true;
			}
		}
	}

	/**
	 * Logs each property as "key = value". Non-String keys are warned about and skipped.
	 */
	private void printConfiguration() {
		final StringBuilder builder = new StringBuilder(500);
		builder.append("Printing Configuration[smopa.properties]: \n");
		for( Object key_obj : getProperties().keySet() ) {
			if(key_obj instanceof String == false) {
				SLog.w("Configuration key: "+key_obj+" is not a string");
				continue;
			}
			final String key = (String)key_obj;
			builder.append("Configuration: ");
			builder.append(key);
			builder.append(" = ");
			builder.append(getProperty(key));
			builder.append('\n');
		}
		SLog.i(builder.toString());
	}

	/**
	 * @param appContext
	 * @return
	 */
	public static boolean initSmopaInBackground( final Context appContext ) {
		// Runs both phases, with an SD card mount check between them when the card is required.
		// Any Throwable clears both flags, so the next call restarts from initAll, and false is
		// returned.
		try {
			final CASConf conf = CASConf.getInstance(appContext);
			conf.initAll(appContext);
			
			if( CASConf.isSDCardIsRequired() && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				throw new TechnicalException("SD Card is not mouted!");
			}
			conf.initBackgroundAll(appContext , new ProgressListener() {
				
				@Override
				public void onProgressChanged(long pos, long max) {
					SLog.i("Progress: "+pos+"/"+max );
				}
			});
			return true;
		} catch (Throwable e) {
			resetConfigured();
			SLog.e(e);
		}
		return false;
	}

	/**
	 * The database release may be skipped when the database is in use or a sync runs. The log is
	 * closed either way.
	 */
	public static void releaseSmoopaResources() {
		releaseDatabaseHelper();
		SLog.close();
	}

	private static boolean isNativeLibrariesLoaded = false;
	/**
	 * Invoked in {@link #initBackgroundAll(Context, ProgressListener)}
	 */
	public static void tryLoadLibs() {
		// Without a context it returns without setting the flag, so a later call after
		// setAppContext retries the load.
		if( isNativeLibrariesLoaded ) return;
		
		if( mAppContext == null ) {
			SLog.w("Cannot load native libraries. App Context == null");
			return;
		}
		SQLiteDatabase.loadLibs(mAppContext);
		isNativeLibrariesLoaded = true;
	}

	/**
	 * Keeps the list reference it is given; null until setEncryptedTablesList runs.
	 */
	private static List<String> encryptedTables = null;

	/**
	 * @param encryptedTables
	 */
	protected static void setEncryptedTablesList(List<String> encryptedTables) {
		CASConf.encryptedTables = encryptedTables;
	}

	public static List<String> getListOfEncryptedTables() {
		return encryptedTables;
	}

	/**
	 * -1 sentinel checked in initBackgroundAll before ConfigManager is initialised.
	 */
	private static int mDefaultConfXMLResID = -1;
	
	
	public static void setDefaultConfigurationResource(int rawResource){
		mDefaultConfXMLResID = rawResource;
	}
	private static Class<?> mAppConfClass = null;

	public static void setAppConfClass(Class<?> clz) {
		mAppConfClass =  clz;
	}

}
