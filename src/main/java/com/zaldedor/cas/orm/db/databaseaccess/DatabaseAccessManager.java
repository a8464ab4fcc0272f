/*
 * Holds the process-wide database state in static fields: one helper, one open database, the two
 * accessor singletons and the lazily built table definitions. initDatabase stores the version,
 * creator and updater that setContext later hands to the helper, so it must run before the first
 * setContext with a non-null context. setContext with a context opens the database and gives it to
 * CASConf's DatabaseHelper, and with null it closes everything. getSqLiteDatabase is what the
 * accessors call, and it reopens the database on demand.
 */
package com.zaldedor.cas.orm.db.databaseaccess;

import android.content.Context;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.DbCreatorIfc;
import com.zaldedor.cas.orm.DbSmopaCreator;
import com.zaldedor.cas.orm.DbUpdaterIfc;
import com.zaldedor.cas.orm.creator.SQLiteDbCreator;
import com.zaldedor.cas.orm.creator.TableDefinition;
import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.synchronization.SyncWorker;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Contains the methods for accessing database and execute sqls
 */

public class DatabaseAccessManager {

    private static Context context;
    private static SQLiteOpenHelper sqLiteHelper;
    private static SQLiteDatabase sqLiteDatabase;

    private static CoreDatabaseAccess coreDatabaseAccessInstance;
    private static VersionDatabaseAccess versionDatabaseAccessInstance;

    private static int dbVersion;
    private static DbCreatorIfc creator;
    private static DbUpdaterIfc updater;

    private static HashMap<String, TableDefinition> tablesDefinitions = null;
    private static HashMap<Class<? extends EntityIdIfc>, TableDefinition> tablesDefinitionsClazz = null;

    /**
     * Only records the values. A helper that already exists keeps the ones it was given, because
     * setContext builds the helper only while sqLiteHelper is null.
     */
    public static void initDatabase(int version, DbCreatorIfc creatorIfc, DbUpdaterIfc updaterIfc) {
        dbVersion = version;
        creator = creatorIfc;
        updater = updaterIfc;
    }

    /**
     * Get the instance of {@link com.zaldedor.cas.orm.db.databaseaccess.CoreDatabaseAccess}.
     *
     * @return an instance of {@link com.zaldedor.cas.orm.db.databaseaccess.CoreDatabaseAccess}.
     */
    public static CoreDatabaseAccess getCoreDatabaseAccess() {

        // A missing context is only logged. The accessor is still created and returned, and
        // getSqLiteDatabase can open the database later from CASConf's app context.
        if (context == null) {
            SLog.e("Pass Context to DatabaseAccessManager to initialize this properly.");
        }
        if (coreDatabaseAccessInstance == null) {
            coreDatabaseAccessInstance = new CoreDatabaseAccess();
        }
        return coreDatabaseAccessInstance;
    }

    /**
     * Get the instance of {@link com.zaldedor.cas.orm.db.databaseaccess.VersionDatabaseAccess}.
     *
     * @return an instance of {@link com.zaldedor.cas.orm.db.databaseaccess.VersionDatabaseAccess}.
     */
    public static VersionDatabaseAccess getVersionDatabaseAccess() {

        if (context == null) {
            SLog.e("Pass Context to DatabaseAccessManager to initialize this properly.");
        }
        if (versionDatabaseAccessInstance == null) {
            versionDatabaseAccessInstance = new VersionDatabaseAccess();
        }
        return versionDatabaseAccessInstance;
    }

    /**
     * Set the application context in order to prepare {@link AbstractDatabaseAccess}.
     *
     * @param context The application context.
     */
    public synchronized static void setContext(Context context) {
        if (context != null) {
            CASConf.tryLoadLibs();
        }

        DatabaseAccessManager.context = context;
        // Every call, whether opening or closing, drops both accessor singletons, so the getters
        // build fresh ones next time.
        coreDatabaseAccessInstance = null;
        versionDatabaseAccessInstance = null;
        if (context == null) {
            if (sqLiteDatabase != null) {
                // Closes the database before its helper and clears both references, so isOpen
                // reports false and the next getSqLiteDatabase reopens.
                sqLiteDatabase.close();
            }
            sqLiteDatabase = null;
            if (sqLiteHelper != null) {
                sqLiteHelper.close();
            }
            sqLiteHelper = null;
            DatabaseHelper dbHelper = CASConf.getDbHelper();
            if (dbHelper != null) {
                dbHelper.setSqliteDatabase(null);
            }

            if (SLog.serenityInfoEnabled) {
                SLog.i("Database closed by: ", new Throwable("stacktrace"));
            }
        } else {
            if (sqLiteHelper == null) {
                File plaintext = CASConf.getDatabaseFile();
                // The encrypted file sits in the same directory as the plaintext file returned by
                // CASConf, and the helper attaches both of them when the database opens.
                File encrypted = new File(plaintext.getParentFile(), "smopa_encrypted.db");
                sqLiteHelper = new DatabaseAccessSQLiteHelper(context, plaintext, encrypted, dbVersion, creator,
                        updater);
            }

            if (sqLiteDatabase == null) {
                // Opening runs the helper's onOpen, which attaches both files and creates,
                // upgrades or downgrades the schema.
                sqLiteDatabase = sqLiteHelper.getWritableDatabase("");
            }
            CASConf.getDbHelper().setSqliteDatabase(sqLiteDatabase);
        }
    }

    /**
     * Close the opening connection to database.
     */
    public synchronized static void closeConnection() {

        // While SyncWorker reports a synchronization in progress, the request is ignored and the
        // connection stays open.
        if (!SyncWorker.getIsSynronizing()) {
            setContext(null);
        }
    }

    public static boolean isOpen() {
        // Checks only that both references are set. A database closed elsewhere still counts as
        // open here, and it is getSqLiteDatabase that reopens it.
        return sqLiteHelper != null && sqLiteDatabase != null;
    }

    static SQLiteOpenHelper getSqLiteHelper() {
        return sqLiteHelper;
    }

    /**
     * Provide SQLiteDatabase to use from this class to avoid reference of context from this static class.
     *
     * @return A SQLiteDatabase object.
     */
    public synchronized static SQLiteDatabase getSqLiteDatabase() {
        // With no database yet, opens one through setContext using CASConf's application context.
        if (sqLiteDatabase == null) {
            setContext(CASConf.getAppContext());
        }

        // Reuses the existing helper to reopen a database that was closed under this reference.
        if (!sqLiteDatabase.isOpen()) {
            SLog.i("SQLiteDatabase is closed. Reopening.");
            sqLiteDatabase = sqLiteHelper.getWritableDatabase("");
        }
        CASConf.getDbHelper().setSqliteDatabase(sqLiteDatabase);
        return sqLiteDatabase;
    }

    public synchronized static HashMap<String, TableDefinition> getAllTables() throws TechnicalException {
        // Built once and then cached. Nothing in this class resets it, so later setContext calls
        // reuse the same definitions.
        if (tablesDefinitions == null) {
            tablesDefinitions = new HashMap<String, TableDefinition>();
            tablesDefinitionsClazz = new HashMap<Class<? extends EntityIdIfc>, TableDefinition>();
            // Resets SQLiteDbCreator's static registry, then declares the core structure and then
            // the application's, so getTableClasses returns the classes of both. Each class
            // becomes a TableDefinition stored by table name and by entity class.
            SQLiteDbCreator.resetStatic();
            DbSmopaCreator dbCreator = new DbSmopaCreator();
            dbCreator.delcareStructure();
            if (creator != null) {
                creator.delcareStructure();
            }
            for (Class<? extends EntityIdIfc> clzz : SQLiteDbCreator.getTableClasses()) {
                TableDefinition table = new TableDefinition(clzz);
                tablesDefinitions.put(table.getName(), table);
                tablesDefinitionsClazz.put(table.getTableClass(), table);
            }
        }

        return tablesDefinitions;
    }

    public synchronized static HashMap<Class<? extends EntityIdIfc>, TableDefinition> getAllTableClass()
            throws TechnicalException {
        // Called so that both maps are filled on first use.
        getAllTables();
        return tablesDefinitionsClazz;
    }

}
