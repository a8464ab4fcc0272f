/*
 * Hands ORMLite connections for reads and writes by the same path. A connection saved through
 * saveSpecial comes first; otherwise each call wraps the writable database fresh. Releasing a
 * connection does nothing, and close only marks the source closed without stopping further
 * connections.
 */
package com.zaldedor.cas.security.db.ormlite;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.zaldedor.cas.configuration.CASConf;

import java.sql.SQLException;

/**
 * ORMLite connection source on the SQLCipher database, after ormlite-android's
 * AndroidConnectionSource. It holds no database of its own: each connection is made on the one the
 * DatabaseHelper currently hands out, so DAOs keep working after the database is closed and
 * opened again. A connection saved for a transaction is handed out until it is cleared.
 */
public class LocalAndroidConnectionSource extends BaseConnectionSource implements ConnectionSource {

	private static final Logger logger = LoggerFactory.getLogger(LocalAndroidConnectionSource.class);

	private final DatabaseType databaseType = new SqliteAndroidDatabaseType();
	/**
	 * Volatile so that a close on one thread is seen by isOpen on another; no other method reads
	 * it.
	 */
	private volatile boolean isOpen = true;

	public DatabaseConnection getReadOnlyConnection() throws SQLException {
		// Reads share the read-write path, so a saved transaction connection also serves reads.
		return getReadWriteConnection();
	}

	public DatabaseConnection getReadWriteConnection() throws SQLException {
		DatabaseConnection conn = getSavedConnection();
		if (conn != null) {
			return conn;
		}
		// A new wrapper on every call; nothing caches it, and releaseConnection leaves it alone.
		return new LocalAndroidDatabaseConnection(CASConf.getHelper().getWritableDatabase());
	}

	public void releaseConnection(DatabaseConnection connection) {
		// the database stays open: the DatabaseAccessManager closes it
	}

	public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException {
		return saveSpecial(connection);
	}

	public void clearSpecialConnection(DatabaseConnection connection) {
		clearSpecial(connection, logger);
	}

	public void close() {
		isOpen = false;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	public boolean isOpen() {
		return isOpen;
	}
}
