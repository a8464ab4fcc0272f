/*
 * Derives the database password from app and device identity, and keeps each table in the right
 * one of two schemas named "encrypted" and "plaintext". normalizeEncryptedTables compares the
 * tables that configuration says must be encrypted with those actually in the encrypted schema. In
 * one transaction it moves each mismatch across with moveTable, which drops the target copy,
 * recreates it from its definition, copies the rows and drops the source. getDatabaseNameForTable
 * and verifyThatTableExists let callers pick or check a table's schema.
 */
package com.zaldedor.cas.security.db;

import android.database.Cursor;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.creator.SQLiteDbCreator;
import com.zaldedor.cas.orm.creator.TableDefinition;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaVersion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseEncryptionManager {

    //generates password for ecnryption of the database
    public static String getPassword() {
        try {
            String stringSaltBytes = "mavi";

            // The password source is the app short name, device serial and a fixed suffix as
            // ISO-8859-2 bytes; a source of 4 bytes or fewer skips the mixing below and is
            // returned as plain hex.
            String pwd = SmopaVersion.getApplicationShortName() + DeviceInfo.getDeviceSerialNumber() + "smopa";
            int saltSize = 4;
            byte[] pwdSource = pwd.getBytes("ISO-8859-2");

            if (pwdSource.length > saltSize) {
                byte[] zKey = new byte[pwdSource.length];
                byte[] oKey = new byte[pwdSource.length + saltSize];
                byte[] saltBytes = stringSaltBytes.getBytes("ISO-8859-2");

                int salt = 0;
                salt += saltBytes[0] & 0xff;
                salt += saltBytes[1] & 0xff;
                salt += saltBytes[2] & 0xff;
                salt += saltBytes[3] & 0xff;

                int pid = 298654;
                long hash;

                hash = salt ^ pid;
                // Every step reduces hash modulo 1017, so it stays in 0..1016, and only its low 8
                // bits become a key byte.
                hash = ((hash * 17) / 7) % 1017;

                for (int i = 0; i < pwdSource.length; i++) {
                    // The mask keeps the value non-negative before the modulo; each key byte
                    // depends on the previous hash and the position.
                    hash = (((i + 4 + hash + 18) * (i + 4) + hash) & (0x00000000FFFFFFFFl)) % 1017;
                    zKey[i] = (byte) (hash & (0x00000000000000FFl));
                }

                for (int i = 0; i < saltSize; i++) {
                    oKey[i] = saltBytes[i];
                }

                for (int i = 0; i < pwdSource.length; i++) {
                    oKey[i + saltSize] = (byte) (zKey[i] ^ pwdSource[i]);
                }
                // The result is the 4 salt bytes followed by the XORed password, so a 10-byte
                // source gives 14 bytes and 28 hex characters.
                pwdSource = oKey;
            }

            String ret = asHex(pwdSource);
            return ret;
        } catch (Throwable t) {
            SLog.e(t);
            // Any failure is logged and yields an empty password instead of throwing.
            return "";
        }
    }

    final private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public static String asHex(byte[] buf) {
        // Writes two lowercase hex digits per byte, high nibble first; masking handles negative
        // bytes, so -1 gives "ff".
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i) {
            chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
        }
        return new String(chars);
    }


    public static void normalizeEncryptedTables() throws TechnicalException {
        SLog.i("STARTED normalizing tables");
        long start = System.nanoTime();

        // a) check if there are any tables that are not encrypted, move it over
        // b) move all non encrypted tables to plaintext db

        SQLiteDatabase db = DatabaseAccessManager.getSqLiteDatabase();

        // Expected names come from configuration as given, while actual names are lowercased, and
        // both sets are compared as exact strings.
        HashSet<String> tablesEncryptedExecpted = getEncryptedTablesName();

        HashSet<String> tablesEncryptedActual = getTablesListFromDatabase(db, getEncryptedDbName());

        try {
            // All moves share one transaction; if any of them throws, endTransaction runs without
            // setTransactionSuccessful and every move is rolled back.
            db.beginTransaction();

            //move the EXISTING tables from the plaintext to the encrypted database
            for (String table : tablesEncryptedExecpted) {
                // Configured tables not yet in the encrypted schema are moved in from plaintext;
                // the sqlite_sequence bookkeeping table is never moved.
                if (tablesEncryptedActual.contains(table)) continue;
                if(isSqLiteTable(table))continue;

                moveTable(db, getPlaintextDbName(), getEncryptedDbName(), table);
            }

            //move the EXISTING tables from the encrypted to the plaintext database
            for (String table : tablesEncryptedActual) {
                // Tables in the encrypted schema that configuration no longer lists go back to
                // plaintext.
                if (tablesEncryptedExecpted.contains(table)) continue;
                if(isSqLiteTable(table))continue;


                moveTable(db, getEncryptedDbName(), getPlaintextDbName(), table);
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (SLog.serenityInfoEnabled) {
            double time = (System.nanoTime() - start) / 1e6;
            SLog.i("FINISHED normalizing tables in " + time + " ms");
        }

    }

    private static boolean isSqLiteTable(String table) {
        return table.equalsIgnoreCase("sqlite_sequence");
    }

    //moves tables between databases
    public static void moveTable(SQLiteDatabase db, String fromDb, String toDb, String tableName) throws TechnicalException {
        if (db == null || fromDb == null || toDb == null || tableName == null)
            throw new IllegalArgumentException("Arguemnets cannot be null");

        if (fromDb.equalsIgnoreCase(toDb))
            throw new IllegalArgumentException("Source and Destination databases cannot be the same.");

        long start = System.nanoTime();

        // Dropping the destination first lets createTable start from an empty table. If no
        // definition exists, the method returns with the destination already dropped and the
        // source left in place.
        deleteTable(db, toDb, tableName);

        TableDefinition table = DatabaseAccessManager.getAllTables().get(tableName);
        if (table == null) {
            SLog.e("Table: " + tableName + " cannto be found in definitions!");
            return;
        }
        SQLiteDbCreator.createTable(db, toDb, table);

        copyTable(db, fromDb, toDb, tableName);

        deleteTable(db, fromDb, tableName);

        if (SLog.serenityInfoEnabled) {
            double time = (System.nanoTime() - start) / 1e6;
            SLog.i("Moved table '" + tableName + "' from '" + fromDb + "' to '" + toDb + "' in " + time + " ms");
        }
    }

    private static void deleteTable(SQLiteDatabase db, String database, String table) {
        db.execSQL("DROP TABLE IF EXISTS  " + database + "." + table + ";");
    }

    private static void copyTable(SQLiteDatabase db, String fromDb, String toDb, String tableName) {
        if (SLog.serenityInfoEnabled) {
            SLog.i("START Coping table '" + tableName + "' from '" + fromDb + "' to '" + toDb + "'");
        }

        // SELECT * copies by column position, so the recreated table must have the same columns in
        // the same order as the source.
        String sql = "INSERT INTO " + toDb + "."+tableName+" SELECT * FROM  " + fromDb + "."+tableName+";";
        db.execSQL(sql);

        if (SLog.serenityInfoEnabled) {
            SLog.i("FINISHED Coping table '" + tableName + "' from '" + fromDb + "' to '" + toDb + "'");
        }
    }

    private static HashSet<String> getTablesListFromDatabase(SQLiteDatabase db, String database) throws TechnicalException {
        HashSet<String> list = new HashSet<String>();

        // Querying the schema's own sqlite_master lists only that schema's tables, so the schema
        // name must be known to this connection.
        String sql =  "SELECT name " +
                 " FROM "+database+".sqlite_master where type='table'";

        Cursor ret = db.rawQuery(sql, null);
        if (ret == null) {
            throw new TechnicalException("Cannot get list of tables for: " + database);
        }
        try {
            if (ret.moveToFirst()) {
                do {
                    // Names are lowercased so that lookups such as verifyThatTableExists can match
                    // regardless of case.
                    list.add(ret.getString(0).toLowerCase());
                    if (SLog.serenityInfoEnabled) {
                        SLog.i("Database: " + database + " table: " + ret.getString(0));
                    }
                }
                while (ret.moveToNext());
            }
        } finally {
            ret.close();
        }
        return list;
    }

    private static HashSet<String> getEncryptedTablesName() {
        HashSet<String> list = new HashSet<String>();
        try {
            Boolean encrypted = SConf.getBoolean("DB_ENCRYPTION");
            // Returns an empty set when encryption is off or unset, when no list is configured, or
            // when reading configuration fails; in the last case the error is logged.
            if (encrypted == null || !encrypted) {
                return list;
            }

            List<String> tables = CASConf.getListOfEncryptedTables();
            if (tables == null) return list;

            for (String table : tables) {
                list.add(table);
            }
        } catch (Throwable e) {
            SLog.e(e);
        }
        return list;
    }

    public static String getPlaintextDbName() {
        return "plaintext";
    }

    public static String getEncryptedDbName() {
        return "encrypted";
    }


    public static String getDatabaseNameForTable(String tableName) {
        // Rebuilds the set from configuration on every call; a name matches only with the exact
        // case used there.
        HashSet<String> tables = getEncryptedTablesName();
        if (tables.contains(tableName)) {
            return getEncryptedDbName();
        } else {
            return getPlaintextDbName();
        }
    }

     public static boolean verifyThatTableExists (SQLiteDatabase db, String database, String tablename) throws TechnicalException{
         boolean result = false;

         HashSet<String> tablesEncryptedActual = getTablesListFromDatabase(db, database);
         // The given name is lowercased to match the lowercased set.
         if (tablesEncryptedActual.contains(tablename.toLowerCase())) {
             result = true;
         } else result = false;

         return result;

     }
}
