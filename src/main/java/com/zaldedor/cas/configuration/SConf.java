/*
 * Acts as a static front end to the config library's ConfigManager and declares the String keys of
 * the app's parameters. Reads go through one cached Admin-level accessor and turn a
 * ParameterException into a logged null or false. Writes fetch an accessor for an int access level
 * on each call and turn a ParameterException into an IllegalArgumentException. validateMetdataXml
 * uses reflection to check that every public String constant of a class names a parameter in the
 * loaded metadata. setUserID clears the cached accessor so that later reads build a new one.
 */
package com.zaldedor.cas.configuration;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.MissingImplementationException;
import com.zaldedor.cas.synchronization.MapperUtils;
import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.access.ConfigAccessor;
import com.zaldedor.configlib.manager.ConfigManager;
import com.zaldedor.configlib.metadata.Configuration;
import com.zaldedor.configlib.metadata.ParameterException;

import java.lang.reflect.Field;

public class SConf {

		/**
		 * Each constant's value equals its name. validateMetdataXml treats every public String
		 * field of the class it is given as a parameter key, so any String constant added here
		 * must also exist in the metadata, or that check throws.
		 */
		public static final String UPDATE_GRACE = "UPDATE_GRACE";
		public static final String LAST_SOFTWARE_UPDATE = "LAST_SOFTWARE_UPDATE";
		
		public static final String SYNC_USERS = "SYNC_USERS";
		public static final String SYNC_USE_SECONDARY_SERVER = "SYNC_USE_SECONDARY_SERVER";
		public static final String SYNC_SECONDARY_SERVER_IP = "SYNC_SECONDARY_SERVER_IP";
		public static final String SYNC_PRIMARY_SERVER_IP = "SYNC_PRIMARY_SERVER_IP";
		public static final String SYNC_FREQ_VALUE = "SYNC_FREQ_VALUE";
		
		// Synchronisation frequency option
		public static final String SYNC_FREQ_OPTION = "SYNC_FREQ_OPTION";
		public static final String SYNC_COPY_LOG = "SYNC_COPY_LOG";
		public static final String SYNC_BATCH_TRANS = "SYNC_BATCH_TRANS";
		public static final String SERVER_MOBILENUMBER = "SERVER_MOBILENUMBER";
		public static final String LOG_LEVEL = "LOG_LEVEL";

	
		/** Lock user account after the given amount of time after login */
		public static final String LOCK_USER_LOGIN_TIME = "LOCK_USER_LOGIN_TIME";
		
		/** Lock user account login after attempting failed for the given amount of times */
		public static final String LOCK_USER_LOGIN_AFTER_X_ATTEMPTS = "LOCK_USER_LOGIN_AFTER_X_ATTEMPTS";
		
		
		
		/** date from which the yellow license warning applies */
		public static final String LICENSE_WARNING_YELLOW = "LICENSE_WARNING_YELLOW";
		/** date from which the red license warning applies */
		public static final String LICENSE_WARNING_RED = "LICENSE_WARNING_RED";
		/** date from which the green license warning applies */
		public static final String LICENSE_WARNING_GREEN = "LICENSE_WARNING_GREEN";
		/** date of license experation */
		public static final String EXPIRATION_DATE = "EXPIRATION_DATE";
		
		
		/** Connection Timeout */
		public static final String SYNC_CONNECTION_TIMEOUT = "SYNC_CONNECTION_TIMEOUT";
		public static final String SYNC_PRIMARY_SERVER_SFTP_IP = "SYNC_PRIMARY_SERVER_SFTP_IP"; // primary server
		public static final String SYNC_ONLINE_PRIMARY_SERVER = "SYNC_ONLINE_PRIMARY_SERVER"; // config to switch between secondary/primary server
		public static final String SYNC_CONNECTION_RETRIES = "SYNC_CONNECTION_RETRIES";
		public static final String SYNC_HTTPS_ENABLED = "SYNC_HTTPS_ENABLED";
		
		/** the device serial number */
		public static final String DEVICE_SERIAL_NUMBER = "DEVICE_SERIAL_NUMBER";
		
		/** Last synchronisation date */
		public static final String LAST_SYNCHRONISED_DATE = "LAST_SYNCHRONISED_DATE";
		
		/** User id of the logged in collector */
		public static final String LOGGEDIN_USERID = "LOGGEDIN_USERID";
		
		/** The name of the logged in collector. */
		public static final String LOGGEDIN_USERNAME = "LOGGEDIN_USERNAME";
		
		/** The current application version. */
		public static final String APPLICATION_VERSION = "APPLICATION_VERSION";
		
		/** last time the user logged in in the app */
		public static final String USER_LAST_LOGGEDIN_DATE = "USER_LAST_LOGGEDIN_DATE";
		
		/** SFTP server user */
		public static final String SYNC_SFTP_USER = "SYNC_SFTP_USER";
		
		/** SFTP server port */
		public static final String SYNC_PRIMARY_SERVER_SFTP_PORT = "SYNC_PRIMARY_SERVER_SFTP_PORT";

		/** Administrator Contact Number */
		public static final String ADMIN_CONTACT_NUMBER = "ADMIN_CONTACT_NUMBER";
		
		/** Device IMEI */
		public static final String IMEI = "IMEI";
		/** Device Phone number */
		public static final String DEVICE_PHONENUMBER = "DEVICE_PHONENUMBER";
		
		public static final String DEVICE_MODEL = "DEVICE_MODEL";
		/** This is the short identifier for the SMOPA. */
		public static final String DEVICE_SMOPA_ID = "DEVICE_SMOPA_ID";
		
		/** indicates if the device is locked or not */
		public static final String DEVICE_LOCK = "DEVICE_LOCK";
		
		/** indicates if the device is using an encrypted DB */
		public static final String DB_ENCRYPTION = "DB_ENCRYPTION";
		
		/** whether to print one or two receipts any time a receipt is to be printed */
		public static final String DUAL_RECEIPT_PRINTING = "DUAL_RECEIPT_PRINTING";
		
		/** delay between first and second receipt */
		public static final String DUAL_RECEIPT_PRINT_DELAY = "DUAL_RECEIPT_PRINT_DELAY";
		
		/** type of authentication */
		public static final String AUTH_TYPE = "AUTH_TYPE";
		
		/** the default country of the configuration app */
		public static final String DEFAULT_COUNTRY = "DEFAULT_COUNTRY";
		
		/**
		 * Lazily built accessor shared by getString and isHidden. It is null until the first read
		 * and again after setUserID clears it.
		 */
		private static ConfigAccessor readOnly = null;
		
		/**
		 * Each read calls this first, so the first read after setUserID fetches a fresh
		 * Admin-level accessor from ConfigManager.
		 */
		private static void checkAccessor() {
			if (readOnly != null) return;
			readOnly = ConfigManager.instance.getConfigAccessor(AccessLevel.Admin);
		}
				
		/**
		 * Methods checks if all constants defined in the class
		 * clz are mapped to xml config metada params
		 * @param clz
		 */
		public static void validateMetdataXml(Class<?> clz){
		   SLog.i("Started validating configuration for: " + clz);
		   // The flag collects failures so that every missing key is logged before the single
		   // exception at the end.
		   boolean good = true;
		   final Configuration conf = ConfigManager.instance.getConfiguration();
		   // getFields returns only public fields, inherited ones included. f.get(null) reads
		   // static values, so an instance String field throws there and the Throwable branch
		   // counts it as a failure.
		   for(Field f: clz.getFields()){
		       if(f.getType().equals(String.class)){
		           String key = null;
		           try{
		             // The key is read before the lookup so that the ParameterException branch can
		             // name it in its log line.
		             key = (String)f.get(null);
		             conf.getParameter((String)f.get(null));
		             if (SLog.serenityDebugEnabled) {
		            	 SLog.i("Found parameter: " + key);
		             }
		            }
		            catch(ParameterException e){
		               good = false;
		               SLog.e("Missing parameter " + key + " in xml metdata.");
		            }
		            catch(Throwable t){
		                good = false;
		                SLog.e(t);
		            }
		            
		       }
		   }
		   // Thrown only after the loop has checked every field, so one run reports all missing
		   // keys at once.
		   if(!good){
		      throw new MissingImplementationException("One or more configuration parameters are missing in xml metdata");
		   }
		}

		/**
		 * Returns null when the accessor rejects the key, so a caller can't tell an unknown key
		 * from a null value without the error log.
		 */
		public static String getString(String key) {
			checkAccessor();
			try {
				return readOnly.getString(key);
			} catch (ParameterException e) {
				SLog.e(e);
				return null;
			}
		}
		
		/**
		 * A null from getString is passed straight to MapperUtils, so what a missing key yields
		 * depends on that parser.
		 */
		public static Boolean getBoolean(String key) {
			return MapperUtils.parseBoolean(getString(key));
		}
		
		public static Integer getInteger(String key) {
			return MapperUtils.parseInteger(getString(key));
		}

		/**
		 * A key the accessor rejects is reported as not hidden.
		 */
		public static boolean isHidden(String key) {
			checkAccessor();
			try {
				return readOnly.isHidden(key);
			} catch (ParameterException e) {
				SLog.e(e);
				return false;
			}
		}
		
		/**
		 * Unlike the reads, writes ignore the cached accessor and fetch one at the requested level
		 * on each call. An unknown level fails in getAccessLevel before any accessor is fetched.
		 */
		public static void set(String key, String value, int accessLevel) {
			try {
				ConfigManager.instance.getConfigAccessor(getAccessLevel(accessLevel)).set(key, value);
			} catch (ParameterException e) {
				throw new IllegalArgumentException("Error during setting a setting: " + key + " = " + value + " access:" + accessLevel , e);
			}
		}
		
		/**
		 * Same as the String overload, but it passes the Boolean to the library's Boolean setter.
		 */
		public static void set(String key, Boolean value, int accessLevel) {
			try {
				ConfigManager.instance.getConfigAccessor(getAccessLevel(accessLevel)).set(key, value);
			} catch (ParameterException e) {
				throw new IllegalArgumentException("Error during setting a setting: " + key + " = " + value + " access:" + accessLevel , e);
			}
		}
		
		/**
		 * Same as the String overload, but it passes the Integer to the library's Integer setter.
		 */
		public static void set(String key, Integer value, int accessLevel) {
			try {
				ConfigManager.instance.getConfigAccessor(getAccessLevel(accessLevel)).set(key, value);
			} catch (ParameterException e) {
				throw new IllegalArgumentException("Error during setting a setting: " + key + " = " + value + " access:" + accessLevel , e);
			}
		}

		/**
		 * Int codes accepted by set. They map one to one onto AccessLevel values, so
		 * ACCESS_LICENSE (2) gives AccessLevel.License.
		 */
		public static final int ACCESS_SERVER = 0;
		public static final int ACCESS_INFO = 1;
		public static final int ACCESS_LICENSE = 2;
		public static final int ACCESS_ADMIN = 3;
		public static final int ACCESS_USER = 4;
		
		/**
		 * Any code outside 0 to 4, such as 5 or -1, throws IllegalArgumentException.
		 */
		private static AccessLevel getAccessLevel(int level) {
			switch (level) {
				case ACCESS_SERVER:
					return AccessLevel.Server;
				case ACCESS_INFO:
					return AccessLevel.Info;
				case ACCESS_LICENSE:
					return AccessLevel.License;
				case ACCESS_ADMIN:
					return AccessLevel.Admin;
				case ACCESS_USER:
					return AccessLevel.User;
					default:
						throw new IllegalArgumentException("Wrong Access Level: " + level);
			}
		}
		
		/**
		 * Clearing the cache makes checkAccessor fetch a new accessor on the next read instead of
		 * reusing the one obtained before the user id changed.
		 */
		public static void setUserID(int userID){
			ConfigManager.instance.setUserId(userID);
			readOnly = null;
		}
	
}
