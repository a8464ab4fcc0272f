package com.zaldedor.cas.synchronization.mapping;

import android.database.Cursor;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Copy data from Server (as a Map) to the Device (Map to be used for SQL
 * INSERT/UPDATE).
 */
public abstract class AbstractServerToDeviceMapper {

	protected SQLiteDatabase db;

	public AbstractServerToDeviceMapper(SQLiteDatabase aDb) {
		db = aDb;
	}

	/**
	 *
	 * @return SQLite table name
	 */
	abstract public String getTableName();

	/**
	 * convert the server entry into a device entry
	 *
	 * @param to
	 *            device data
	 * @param from
	 *            server data
	 */
	abstract public void mapServerToDevice(Map<String, Object> to, Map<String, String> from) throws TechnicalException;

	abstract public Boolean allowGET();
	abstract public Boolean allowPUT();
	abstract public Boolean allowPOST();

	/**
	 * convert the server entries into device entries
	 *
	 * @param to
	 *            device data
	 * @param from
	 *            server data
	 */
	public void mapServerToDevice(List<Map<String, Object>> to, List<Map<String, String>> from) throws TechnicalException {
		// Each row is wrapped in a MapValidator so every key the subclass reads is recorded. check
		// runs only after mapping, so it sees all reads.
		for (Map<String, String> aRow : from) {
			MapValidator validator = new MapValidator(aRow, getTableName());
			HashMap<String, Object> map = new HashMap<String, Object>();
			mapServerToDevice(map, validator);
			// Only logs problems: unread server keys as warnings and absent keys as errors. The
			// row is still added.
			validator.check();
			to.add(map);
		}
	}

	/**
	 * Helper, search using the server id
	 * @param aTableName
	 *            to be searched
	 * @param aServerId
	 *            used to search in selected table
	 * @return Device id (null if not found)
	 */
	protected Long getIdForServerId(final String aTableName, final String aServerId) {
		Long result = null;
		// A null table or server id returns null without querying.
		if ((aServerId != null) && (aTableName != null)) {
			// The server id is bound as a parameter, but the table name is inserted into the SQL
			// as is.
			Cursor c = db.rawQuery("SELECT id FROM " + aTableName + " WHERE " + "serverid" + " = ?", new String[] { aServerId });
			// Only the first matching row is used, and a NULL id counts as not found.
			if (c.moveToFirst() && !c.isNull(c.getColumnIndex("id"))) {
				result = c.getLong(c.getColumnIndex("id"));
			}
			c.close();
		}
		return result;
	}

	/**
	 * Validate that all the imported REST map fields are used during STD
	 */
	private static class MapValidator extends HashMap<String, String> {
		private static final long serialVersionUID = 1227633026184240250L;
		private ArrayList<String> got = new ArrayList<String>(25);
		private ArrayList<String> missing = new ArrayList<String>(5);
		private String table;

		public MapValidator(Map<String, String> map, String tableName) {
			super(map);
			table = tableName;
		}

		@Override
		public String get(Object key) {
			// Uses containsKey rather than a null check, so a key sent with a null value counts as
			// found. Only get is tracked; other Map reads do not mark a key as used.
			if (containsKey(key)) {
				got.add(key.toString());
				return super.get(key);
			} else {
				missing.add(key.toString());
				return null;
			}
		}

		/**
		 * Check and report any discrepancy between received and used data
		 */
		public void check() {
			for (String key : keySet()) {
				if (!got.contains(key)) {
					SLog.w("STD Validator: field '" + key + "' from REST wasn't used! Table: " + table);
				}
			}

			for (String key : missing) {
				SLog.e("STD Validator: field '" + key + "' wasn't found in REST results. Table: " + table);
			}
		}
	}

}
