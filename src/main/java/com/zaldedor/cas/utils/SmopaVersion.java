/*
 * Reads build and version information from the asset files "app_version.properties",
 * "cas_version.properties" and "cac_version.properties" and serves it as version strings, merged
 * build properties and log output. Derived version strings are cached in static fields only after
 * their file loads, so a missing file is retried on the next call. loadTargetProperties picks the
 * target configuration file and, as side effects, sets versionName and the debug flag, so
 * getVersionName and isDebugMode reflect the file only after it has run. Loading needs the
 * application context in CASConf; getBuildProperty stores it before its first load.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Helper class which contains general information about SMOPA version. 
 * 
 * Version of framework, extension, version code etc.
 *
 */
public class SmopaVersion {

	private static String versionName = null;
	private static String casVersion = null;
	private static String cacVersion = null;
	private static String appVersion = null;
	private static String apkVersion = null;
	private static String appShortName = null;
	private static String apiVersion = null;
	private static boolean testModeEnabled = false;
	private static boolean isDebugMode = true;
	
	/**
	 * Cache filled once by getBuildProperty from all three version files; stays non-null after the
	 * first call even if every file failed to load.
	 */
	private static Properties buildProperties = null;

	public static String getBuildProperty(Context context, String key){
		if(buildProperties == null){
			buildProperties = new Properties();
			// loadVersionProperties reads the context from CASConf, so it must be set before the
			// first load; this only happens on the first call.
			CASConf.setAppContext(context.getApplicationContext());
			Properties p = loadVersionProperties("app");
			if(p != null){
				// Files are merged in the order app, cas, cac, so a key present in several files
				// takes the value from the last one loaded.
				for(Object k : p.keySet()){
					buildProperties.put(k, p.get(k));
				}
			}
			p = loadVersionProperties("cas");
			if(p != null){
				for(Object k : p.keySet()){
					buildProperties.put(k, p.get(k));
				}
			}
			p = loadVersionProperties("cac");
			if(p != null){
				for(Object k : p.keySet()){
					buildProperties.put(k, p.get(k));
				}
			}
		}
		if(buildProperties == null) return null;
		
		return buildProperties.getProperty(key);
	}

	/**
	 * The name is lower-cased, so "CAS" and "cas" both open "cas_version.properties"; any failure,
	 * including a missing context or asset, is logged and gives null.
	 */
	public static Properties loadVersionProperties(String extName) {
		try {
			return AssetProperties.loadProperty(CASConf.getAppContext(), extName.toLowerCase()+"_version.properties");
		} catch (Throwable e) {
			SLog.e("Loading smopa.properties: " + extName, e);
			return null;
		}
	}

	/**
	 * Builds one multi-line log entry: every property of the file, then summary lines for version,
	 * build number, build date and builder read from keys such as "smopa.cas.version".
	 */
	private static void printVersionToLog(String extName) {
		StringBuilder builder = new StringBuilder(200);
		String upper = "VERSION "+extName.toUpperCase();
		String lower = extName.toLowerCase();
		Properties p = loadVersionProperties(lower);
		if( p != null ){
			try {
				for(Object prop : p.keySet()){
					builder.append(upper);
					builder.append(" Property: ");
					builder.append(prop);
					builder.append(" = ");
					builder.append(p.getProperty(prop.toString()));
					builder.append('\n');
				}
			} catch (Throwable e) {
				SLog.e(e);
			}
			builder.append(upper);
			builder.append(": version = ");
			builder.append(p.getProperty("smopa."+lower+".version"));
			builder.append('\n');
			builder.append(upper);
			builder.append(": svn revision = ");
			builder.append(p.getProperty("smopa."+lower+".buildNumber"));
			builder.append('\n');
			try {
				// The timestamp is epoch milliseconds; a missing or non-numeric value throws and
				// only the build date line is dropped.
				Date d = new Date(Long.parseLong(p.getProperty("smopa."+lower+".timestamp")));
				builder.append(upper);
				builder.append(": build date = ");
				builder.append(d.toGMTString());
				builder.append('\n');
			} catch (Throwable e) {}
			builder.append(upper);
			builder.append(": build by = ");
			builder.append(p.getProperty("smopa."+lower+".user"));
			builder.append('\n');
		}
		else{
			// With no file the builder stays empty, and that empty text is still logged below.
			SLog.e(upper +": version inforamtion not avaliable");
		}
		

		SLog.n(builder.toString());

	}

	public static void printVersionToLog(){
		printVersionToLog("cas");
		printVersionToLog("cac");
		printVersionToLog("app");
	}

	/**
	 * Returns null when no context is set or the asset cannot be opened or read; the stream is
	 * closed even if parsing fails.
	 */
	private static Properties loadProperties(String resourceName){
		if (CASConf.getAppContext() == null)
			return null;

		try {
			Properties properties = new Properties();

			AssetManager assetManager = CASConf.getAppContext().getResources().getAssets();
			InputStream inputStream = assetManager.open(resourceName);

			try {
				properties.load(inputStream);
			} finally {
				inputStream.close();
			}
			SLog.i("Loaded: " + resourceName);

			try{
				for(Object prop : properties.keySet())
					SLog.i("Property: " + prop + " = " + properties.getProperty((String)prop));
			} catch (Throwable e) {
				SLog.e(e);
			}

			return properties;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Tries "target.<smopa.app.target>.properties", then "smopa.properties", then
	 * "target.debug.properties", and finally returns an empty Properties, so the result is never
	 * null.
	 */
	public static Properties loadTargetProperties(){
		Properties properties = null;

		Properties values = loadVersionProperties("app");

		// PRINT properties
		try {
			// If the app version file is missing, values is null and the exception is caught and
			// logged here, so the lookups below are skipped.
			for(Object prop : values.keySet())
				SLog.i("APP Property: " + prop + " = " + values.getProperty((String) prop));
		} catch (Throwable e) {
			SLog.e(e);
		}

		// Set versionName
		if (values != null && values.containsKey("smopa.app.versionName")){
			versionName = values.getProperty("smopa.app.versionName");
		}

		// Target specific properties; any target other than "release" runs in debug mode
		if (values != null && values.containsKey("smopa.app.target")){

			properties = loadProperties("target."+values.getProperty("smopa.app.target")+".properties");
			// Without a target key the flag keeps its initial value, true.
			isDebugMode = ( !"release".equals(values.getProperty("smopa.app.target"))  ) ;

			if (properties != null)
				return properties;
		}

		// Priority: smopa.properties
		properties = loadProperties("smopa.properties");
		if (properties != null)
			return properties;

		// Priority: target.debug.properties
		properties = loadProperties("target.debug.properties");
		if (properties != null)
			return properties;

		// No property file found
		properties = new Properties();
		return properties;

	}

	public static String getVersionName() {
		return versionName;
	}

	public static String getCASVersion() {
		if (casVersion == null) {
			Properties values = loadVersionProperties("cas");
			if (values == null)
				return "0.0.0.0";
			casVersion = values.getProperty("smopa.cas.version", "0.0.0") + "." + values.getProperty("smopa.cas.buildNumber", "0");
		}
		return casVersion;
	}

	public static String getCACVersion() {
		if (cacVersion == null) {
			Properties values = loadVersionProperties("cac");
			if (values == null)
				return "0.0.0.0";
			cacVersion = values.getProperty("smopa.cac.version", "0.0.0") + "." + values.getProperty("smopa.cac.buildNumber", "0");
		}
		return cacVersion;
	}

	/**
	 * Returns the stored APK version string as is, without appending a build number.
	 */
	public static String getAPKVersion() {
		if (apkVersion == null) {
			Properties values = loadVersionProperties("app");
			if (values == null)
				return "0.0.0.cac0.0.0.0.cas0.0.0.0";
			apkVersion = values.getProperty("smopa.app.apk.version", "0.0.0.cac0.0.0.0.cas0.0.0.0");
		}
		return apkVersion;
	}

	public static String getAppVersion() {
		if (appVersion == null) {
			Properties values = loadVersionProperties("app");
			if (values == null)
				return "0.0.0.0";
			appVersion = values.getProperty("smopa.app.version", "0.0.0") + "." + values.getProperty("smopa.app.buildNumber", "0");
		}
		return appVersion;
	}

	/**
	 * Not cached: the app version file is reloaded on every call.
	 */
	public static String getBuildDate(){
		Properties values = loadVersionProperties("app");
		if (values == null)
			return "invalid";
		return values.getProperty("smopa.app.timestamp", "invalid");
	}
	
	/**
	 * Without a context the fallback is returned uncached; otherwise the package name is cached
	 * unless setApplicationShortName stored a value first.
	 */
	public static String getApplicationShortName() {
		if (CASConf.getAppContext() == null){
			return "smopa";
		}
		
		if (appShortName == null) {
			appShortName = CASConf.getAppContext().getPackageName();
		}
		return appShortName;
	}

	public static void setApplicationShortName(String shortName) {
		appShortName = shortName;
	}

	public static String getApiVersion() {
		return apiVersion == null ? "API VERSION NOT PROVIDED" : apiVersion;
	}

	public static void setApiVersion(String apiVersion) {
		SmopaVersion.apiVersion = apiVersion;
	}

	public static void setTestMode(boolean mode) {
		testModeEnabled = mode;
	}

	public static boolean isTestMode() {
		return testModeEnabled;
	}

	public static boolean isDebugMode() {
		// Logs on every call while debug mode is on.
		if (isDebugMode) SLog.i("Smopa is in debug mode");
		return isDebugMode;
	}

	/**
	 * Method can recognize if apk is running obfuscated code
	 * @return true if the source file name of this frame contains "Zaldedor"
	 */
	public static boolean isObfuscated() {
		// Frame zero of a new exception is this method, so the check reads the source file name
		// recorded for this class.
		StackTraceElement elem = new Exception().getStackTrace()[0];
		String filename = "null";
		if( elem != null ) {
			filename = elem.getFileName();
		}
		return filename.contains("Zaldedor");
	}
}
