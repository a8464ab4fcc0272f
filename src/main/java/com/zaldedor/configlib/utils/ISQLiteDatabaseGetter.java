/*
 * A single-method callback returning the SQLCipher database; the implementation decides which open
 * instance it hands out each time.
 */
package com.zaldedor.configlib.utils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Hands the configuration library the database that holds the table
 * cas_configuration. It is asked for each read or write, so the application
 * may close and reopen its database in between.
 */
public interface ISQLiteDatabaseGetter {

	SQLiteDatabase getDatabase();
}
