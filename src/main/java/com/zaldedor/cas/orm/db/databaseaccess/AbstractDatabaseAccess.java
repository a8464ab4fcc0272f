/*
 * Turns server rows, given as maps from column name to value, into writes on device tables.
 * Subclasses implement the per-row merge, and mergeRowsFromServerIntoDevice feeds it each row in
 * turn. fillContentValues converts one row into the single static ContentValues that subclasses
 * then pass to insert or update. Every instance and subclass shares that ContentValues, and each
 * fill clears what the previous one left, so it must be used before the next fill.
 */
package com.zaldedor.cas.orm.db.databaseaccess;

import android.content.ContentValues;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.date.DbDateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contient des methodes utilitaires utilisees par ses classes filles.
 *
 */
public abstract class AbstractDatabaseAccess {

    protected static final SimpleDateFormat sqlSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");

    protected static ContentValues sharedContentValues = new ContentValues();

    AbstractDatabaseAccess() {

        // Nothing to do here.
    }

    public abstract void mergeRecordFromServerIntoDevice(Map<String, Object> aRow, String aTableName)
            throws TechnicalException;

    /**
     * Merges rows one at a time in list order with no surrounding transaction, so the first
     * TechnicalException stops the loop and rows already merged stay written. An empty list writes
     * nothing.
     */
    public void mergeRowsFromServerIntoDevice(List<Map<String, Object>> aRows, String aTableName)
            throws TechnicalException {
        for (Map<String, Object> row : aRows) {
            mergeRecordFromServerIntoDevice(row, aTableName);
        }
    }

    /**
     * Joins the names with ", " in the set's iteration order, so {id, name} gives "id, name". An
     * empty set gives an empty string.
     */
    public String getSQLColumnsNamesSeparatedByComma(Set<String> aList) {

        String out = "";
        for (String col : aList) {
            if (!"".equals(out)) {
                out += ", ";
            }
            out += col;
        }
        return out;
    }

    protected void fillContentValues(Map<String, Object> aRow) {

        sharedContentValues.clear();

        for (String key : aRow.keySet()) {
            Object value = aRow.get(key);

            // if the value is null, put null to the database.
            if (value == null) {
                // A null still writes its column, as SQL NULL, unlike a value of an unmatched
                // type.
                sharedContentValues.putNull(key);
                continue;
            }

            // else, put formated it into the ContentValues.
            else if (value instanceof Boolean) {
                sharedContentValues.put(key, (Boolean) value);
            } else if (value instanceof Byte) {
                sharedContentValues.put(key, (Byte) value);
            } else if (value instanceof byte[]) {
                sharedContentValues.put(key, (byte[]) value);
            } else if (value instanceof Double) {
                sharedContentValues.put(key, (Double) value);
            } else if (value instanceof Float) {
                sharedContentValues.put(key, (Float) value);
            } else if (value instanceof Integer) {
                sharedContentValues.put(key, (Integer) value);
            } else if (value instanceof Long) {
                sharedContentValues.put(key, (Long) value);
            } else if (value instanceof Short) {
                sharedContentValues.put(key, (Short) value);
            } else if (value instanceof String) {
                sharedContentValues.put(key, (String) value);
            } else if (value instanceof Date || value instanceof java.sql.Date) {
                // A value whose type matches none of these branches is skipped, so its column is
                // neither set nor nulled in the insert or update that follows.
                sharedContentValues.put(key, DbDateFormat.formatDateToDb(value));
            }
        }
    }
}
