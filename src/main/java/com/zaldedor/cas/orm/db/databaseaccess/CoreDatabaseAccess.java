/*
 * Merges one server row into a device table keyed by the serverid column. It looks up existing
 * rows with that serverid, then either updates them or inserts a new row. The cas_user table is
 * handled apart: a new user is inserted whole, while for a known user only server_pin may be
 * refreshed, and only when the stored value allows it.
 */
package com.zaldedor.cas.orm.db.databaseaccess;

import android.database.Cursor;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Exposes all methods to add data into the database.
 */
public class CoreDatabaseAccess extends AbstractDatabaseAccess {

    /**
     * Constructor.
     */
    CoreDatabaseAccess() {

        // Nothing to do here.
    }

    @Override
    public void mergeRecordFromServerIntoDevice(Map<String, Object> aRow, String aTableName)
            throws TechnicalException {
        SQLiteDatabase db = DatabaseAccessManager.getSqLiteDatabase();
        Cursor lastRowCursor = null;
        try {
            // A row without serverid fails here with a NullPointerException, which the catch below
            // rethrows wrapped in a TechnicalException. The cursor is still closed in finally.
            String serverId = aRow.get("serverid").toString();
            String[] whereServerIdArg = new String[]{serverId};

            String sql = "SELECT * FROM " + aTableName + " WHERE " + "serverid" + "=?";
            lastRowCursor = db.rawQuery(sql, whereServerIdArg);

            if ("cas_user".equals(aTableName)) {

                int serverPinCI;

                if (lastRowCursor.moveToFirst() && lastRowCursor.getCount() > 0) {

                    // Only the server pin of an existing user is refreshed
                    serverPinCI = lastRowCursor.getColumnIndex("server_pin");
                    // The refresh happens only when no server_pin is stored yet or the stored
                    // server_pin equals the incoming pin value. Otherwise the existing user is
                    // left as it is.
                    if (lastRowCursor.isNull(serverPinCI) || lastRowCursor.getString(serverPinCI)
                            .equals(aRow.get("pin"))) {
                        // Cleared directly instead of through fillContentValues, so only
                        // server_pin is written and every other column keeps its device value.
                        sharedContentValues.clear();
                        sharedContentValues.put("server_pin",
                                (String) aRow.get("server_pin"));
                        db.update(aTableName, sharedContentValues, "serverid=?", whereServerIdArg);
                    }

                } else {
                    fillContentValues(aRow);
                    db.insert(aTableName, null, sharedContentValues);
                }

            } else {

                if (lastRowCursor.moveToFirst() && lastRowCursor.getCount() > 0) {
                    // An object with this server_id already exists. update
                    // datas from server

                    fillContentValues(aRow);
                    // Updates every row that shares this serverid, writing each column present in
                    // the map.
                    db.update(aTableName, sharedContentValues, "serverid=?", whereServerIdArg);
                } else {
                    // This server_id does not exists. create it.
                    fillContentValues(aRow);
                    db.insert(aTableName, null, sharedContentValues);
                }
            }
        } catch (Exception e) {
            throw new TechnicalException(e);
        } finally {
            if (lastRowCursor != null) {
                lastRowCursor.close();
            }
        }
    }
}
