package com.zaldedor.cas.orm.db.databaseaccess;

import android.database.Cursor;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Exposes all methods to add data into the database.
 */
public class VersionDatabaseAccess extends AbstractDatabaseAccess {

	/**
     * Constructor.
     */
    VersionDatabaseAccess() {
        
        // Nothing to do here.
    }
    
    /**
     * A row whose "deleted_at" is present and non-null marks a deletion. A matching local row is
     * deleted, and an unknown one is skipped rather than inserted. Any other row is inserted or
     * updated by serverid.
     */
    @Override
		public void mergeRecordFromServerIntoDevice(Map<String, Object> aRow,
				String aTableName) throws TechnicalException {

			SQLiteDatabase db = DatabaseAccessManager.getSqLiteDatabase();
			Cursor lastRowCursor = null;
			try {

				boolean isDeletedAt = false;
				if (aRow.containsKey("deleted_at"))// Is the row deleted?
				{
					Object isDeletedAtObj = aRow.get("deleted_at");
					if (isDeletedAtObj != null)
						isDeletedAt = true;
				}

				String serverId = aRow.get("serverid").toString();
				String[] whereServerIdArg = new String[] { serverId };

				// Only serverid is selected, because only whether the row exists is checked.
				String sql = "SELECT " + "serverid" + " FROM " + aTableName + " WHERE "
						+ "serverid" + "=?";

				lastRowCursor = db.rawQuery(sql, whereServerIdArg);
				if (lastRowCursor.moveToFirst() && lastRowCursor.getCount() > 0) {
					// An object with this server_id already exists. update
					// datas from server
					if (isDeletedAt == true) {
						db.delete(aTableName, "serverid" + "=?", whereServerIdArg);
					} else {
						// A "deleted_at" key with a null value is written as a NULL column.
						fillContentValues(aRow);
						db.update(aTableName, sharedContentValues, "serverid" + "=?",
								whereServerIdArg);
					}
				} else {
					// This server_id does not exists. create it.
					if (isDeletedAt == false) {
						fillContentValues(aRow);
						db.insert(aTableName, null, sharedContentValues);
					}
				}

			} catch (Exception e) {
				// Any failure, including a row without "serverid", reaches callers as a
				// TechnicalException.
				throw new TechnicalException(e);
			} finally {
				if (lastRowCursor != null) {
					lastRowCursor.close();
				}
			}
		}
	/**
	 * Behaves like mergeRecordFromServerIntoDevice and writes to aTableName itself.
	 */
	public void mergeRecordFromServerIntoDevice2(Map<String, Object> aRow, String aTableName) throws TechnicalException
	{

		SQLiteDatabase db = DatabaseAccessManager.getSqLiteDatabase();
		Cursor lastRowCursor = null;
		try
		{

			boolean isDeletedAt = false;
			if(aRow.containsKey("deleted_at"))// Is the row deleted?
			{
				Object isDeletedAtObj = aRow.get("deleted_at");
				if(isDeletedAtObj != null)
					isDeletedAt = true;
			}

			String serverId = aRow.get("serverid").toString();
			String[] whereServerIdArg = new String[]{ serverId };

			String sql = "SELECT " + "serverid" + " FROM " + aTableName + " WHERE "
			                     + "serverid" + "=?";

			lastRowCursor = db.rawQuery(sql, whereServerIdArg);
			if(lastRowCursor.moveToFirst() && lastRowCursor.getCount() > 0)
			{
				// An object with this server_id already exists. update datas from server
				if(isDeletedAt == true)
				{
					db.delete(aTableName, "serverid" + "=?", whereServerIdArg);
				}
				else
				{
					fillContentValues(aRow);
					db.update(aTableName, sharedContentValues, "serverid" + "=?",
					          whereServerIdArg);
				}
			}
			else
			{
				// This server_id does not exists. create it.
				if(isDeletedAt == false)
				{
					fillContentValues(aRow);
					db.insert(aTableName, null, sharedContentValues);
				}
			}

		}
		catch(Exception e)
		{
			throw new TechnicalException(e);
		}
		finally
		{
			if(lastRowCursor != null)
			{
				lastRowCursor.close();
			}
		}
	}
}
