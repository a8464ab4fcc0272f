/*
 * Keeps one shared ConfigManager, and init must run before any other call. init parses the
 * metadata into a Configuration and keeps the database getter, which every read and write asks for
 * the database anew. Accessors made by getConfigAccessor do the access checks and then call
 * readValue and writeValue here. mergeMetadataWithDatabase fills missing rows with defaults, and
 * writes update an existing row or insert one, stamping the user id and the time.
 */
package com.zaldedor.configlib.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.access.ConfigAccessor;
import com.zaldedor.configlib.metadata.Configuration;
import com.zaldedor.configlib.metadata.Parameter;
import com.zaldedor.configlib.metadata.ParameterException;
import com.zaldedor.configlib.utils.ISQLiteDatabaseGetter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Configuration parameters: the xml metadata (a raw resource) names them with
 * their defaults and access levels, their values live in the table
 * cas_configuration (one row a key; serverid holds the key, as the server's
 * rows have it).
 */
public class ConfigManager {

	public static final ConfigManager instance = new ConfigManager();

	private static final String TABLE = "cas_configuration";

	private ISQLiteDatabaseGetter mDatabaseGetter = null;
	private Configuration mConfiguration = null;
	/**
	 * Stamped only on rows written by mergeMetadataWithDatabase, and copied into accessors when
	 * they are made; 0 until setUserId is called.
	 */
	private int mUserId = 0;

	private ConfigManager() {
	}

	/**
	 * Reads the xml metadata. The database is not touched here.
	 */
	public void init(Context context, ISQLiteDatabaseGetter databaseGetter, int metadataResId)
			throws ParameterException {
		InputStream xml = context.getResources().openRawResource(metadataResId);
		try {
			mConfiguration = new Configuration(xml);
		} finally {
			try {
				// Closing is tried even when parsing fails, and it is the parse error, not a close
				// error, that reaches the caller.
				xml.close();
			} catch (IOException e) {
				// nothing was written
			}
		}
		mDatabaseGetter = databaseGetter;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public Configuration getConfiguration() {
		return mConfiguration;
	}

	public ConfigAccessor getConfigAccessor(AccessLevel level) {
		return new ConfigAccessor(this, level, mUserId);
	}

	/**
	 * Stores the default value of each parameter of the xml metadata that has no row yet.
	 * Stored values and rows of other keys stay as they are.
	 */
	public synchronized void mergeMetadataWithDatabase() {
		// Gathers all stored keys in one query first, so each missing parameter costs one insert
		// and no extra lookup.
		SQLiteDatabase db = mDatabaseGetter.getDatabase();
		Set<String> stored = new HashSet<String>();
		Cursor cursor = db.rawQuery("SELECT key FROM " + TABLE, null);
		try {
			while (cursor.moveToNext()) {
				stored.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		for (Parameter parameter : mConfiguration.getParameters()) {
			if (!stored.contains(parameter.getKey())) {
				// A parameter without a value attribute gets a row with a null value.
				insertValue(db, parameter.getKey(), parameter.getDefaultValue(), mUserId);
			}
		}
	}

	/**
	 * The stored value of the parameter, or its default when it has no row.
	 */
	public String readValue(Parameter parameter) {
		Cursor cursor = mDatabaseGetter.getDatabase().rawQuery(
				"SELECT value FROM " + TABLE + " WHERE key = ?", new String[] { parameter.getKey() });
		try {
			// A stored row wins even when its value is null; only a missing row falls back to the
			// default.
			return cursor.moveToFirst() ? cursor.getString(0) : parameter.getDefaultValue();
		} finally {
			cursor.close();
		}
	}

	public synchronized void writeValue(String key, String value, int userId) {
		SQLiteDatabase db = mDatabaseGetter.getDatabase();
		// Updates first. If no rows changed, the key has no row, so one is inserted with key and
		// serverid set.
		if (db.update(TABLE, row(value, userId), "key = ?", new String[] { key }) == 0) {
			insertValue(db, key, value, userId);
		}
	}

	private static void insertValue(SQLiteDatabase db, String key, String value, int userId) {
		ContentValues row = row(value, userId);
		row.put("key", key);
		row.put("serverid", key);
		if (db.insert(TABLE, null, row) == -1) {
			throw new SQLException("Cannot store configuration parameter " + key);
		}
	}

	private static ContentValues row(String value, int userId) {
		ContentValues row = new ContentValues();
		row.put("value", value);
		// Seconds since the epoch as text; for example, 5500 ms gives "5".
		row.put("updated_at", Long.toString(System.currentTimeMillis() / 1000));
		row.put("user_id", userId);
		return row;
	}
}
