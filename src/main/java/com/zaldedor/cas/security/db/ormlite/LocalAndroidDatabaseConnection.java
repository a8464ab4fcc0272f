/*
 * Adapts a SQLCipher database to ORMLite's connection interface. compileStatement hands out
 * LocalAndroidCompiledStatement objects on the same database. insert, update, delete and the query
 * methods each compile or query, bind, run and close their own statement or cursor within one
 * call. Writes bind typed values through bindArgs, while reads pass their arguments as strings
 * through toStrings. Every SQLCipher failure is rethrown as java.sql.SQLException with the
 * statement text in the message.
 */
package com.zaldedor.cas.security.db.ormlite;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.SQLException;
import java.sql.Savepoint;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * ORMLite database connection on a SQLCipher database, after ormlite-android's
 * AndroidDatabaseConnection (which takes an android.database.sqlite database). Save points are
 * the database's transactions.
 */
public class LocalAndroidDatabaseConnection implements DatabaseConnection {

	private final SQLiteDatabase db;

	public LocalAndroidDatabaseConnection(SQLiteDatabase db) {
		this.db = db;
	}

	public boolean isAutoCommitSupported() {
		// False tells ORMLite not to switch auto-commit; transactions go through setSavePoint,
		// commit and rollback instead.
		return false;
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			// outside a transaction every statement commits by itself
			return !db.inTransaction();
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("problems getting auto-commit from database", e);
		}
	}

	public void setAutoCommit(boolean autoCommit) {
		// always in auto-commit mode
	}

	public Savepoint setSavePoint(final String name) throws SQLException {
		try {
			// The name only labels the returned Savepoint and error messages. commit and rollback
			// always end the innermost open transaction, whatever savepoint they are given.
			db.beginTransaction();
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("problems beginning transaction " + name, e);
		}
		return new Savepoint() {
			public int getSavepointId() {
				// Every savepoint has id 0, so nothing here tells them apart by id.
				return 0;
			}

			public String getSavepointName() {
				return name;
			}
		};
	}

	public void commit(Savepoint savepoint) throws SQLException {
		try {
			// Must come before endTransaction, because ending without it rolls the work back.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("problems commiting transaction " + nameOf(savepoint), e);
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			// ending without setTransactionSuccessful rolls back
			db.endTransaction();
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("problems rolling back transaction " + nameOf(savepoint), e);
		}
	}

	public CompiledStatement compileStatement(String statement, StatementType type, FieldType[] argFieldTypes) {
		// argFieldTypes is not kept; the compiled statement binds every argument as a string.
		return new LocalAndroidCompiledStatement(statement, db, type);
	}

	public int insert(String statement, Object[] args, FieldType[] argFieldTypes, GeneratedKeyHolder keyHolder)
			throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			bindArgs(stmt, args, argFieldTypes);
			// executeInsert returns the new row id, which the key holder receives as the generated
			// key.
			long rowId = stmt.executeInsert();
			if (keyHolder != null) {
				keyHolder.addKey(rowId);
			}
			// Always reports one row inserted.
			return 1;
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("inserting to database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public int update(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		return update(statement, args, argFieldTypes, "updating");
	}

	public int delete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		return update(statement, args, argFieldTypes, "deleting");
	}

	public <T> Object queryForOne(String statement, Object[] args, FieldType[] argFieldTypes,
			GenericRowMapper<T> rowMapper, ObjectCache objectCache) throws SQLException {
		Cursor cursor = null;
		try {
			// A null args array passes null to rawQuery, meaning no bind values.
			cursor = db.rawQuery(statement, toStrings(args));
			AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, objectCache);
			if (!results.next()) {
				return null;
			}
			T first = rowMapper.mapRow(results);
			// Only the first row is mapped. No rows give null, one row gives the mapped object,
			// and two or more give the MORE_THAN_ONE marker.
			return results.next() ? MORE_THAN_ONE : first;
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("queryForOne from database failed: " + statement, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public long queryForLong(String statement) throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			// Reads the first column of the first row.
			return stmt.simpleQueryForLong();
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("queryForLong from database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	public long queryForLong(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(statement, toStrings(args));
			AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, null);
			// No rows give 0, not an error. For example, a count query that returns 42 gives 42L
			// from column 0.
			return results.next() ? results.getLong(0) : 0L;
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("queryForLong from database failed: " + statement, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void close() {
		// Closes the SQLCipher database this wraps, not just the wrapper, so every other wrapper
		// on the same database object is closed with it.
		db.close();
	}

	public boolean isClosed() {
		// Follows the database's own state, so this turns true when the database is closed
		// elsewhere too.
		return !db.isOpen();
	}

	public boolean isTableExists(String tableName) {
		// the tables are created by the project's own creator, not by ORMLite
		return true;
	}

	private int update(String statement, Object[] args, FieldType[] argFieldTypes, String label)
			throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			bindArgs(stmt, args, argFieldTypes);
			stmt.execute();
			// Reports 1 whatever the statement changed, for updates and deletes alike.
			return 1;
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create(label + " database failed: " + statement, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	private void bindArgs(SQLiteStatement stmt, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		// Null args bind nothing, so every placeholder keeps SQLite's NULL.
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg == null) {
				// SQLite positions start at 1, so args[0] binds to the first placeholder. A null
				// binds NULL whatever its field type.
				stmt.bindNull(i + 1);
				continue;
			}
			// argFieldTypes needs an entry at the same index for each non-null argument.
			switch (argFieldTypes[i].getSqlType()) {
				case CHAR :
				case STRING :
				case LONG_STRING :
					stmt.bindString(i + 1, arg.toString());
					break;
				case BOOLEAN :
				case BYTE :
				case SHORT :
				case INTEGER :
				case LONG :
					// Integer-like values are bound as a long; for example, an Integer 7 binds as
					// 7L.
					stmt.bindLong(i + 1, ((Number) arg).longValue());
					break;
				case FLOAT :
				case DOUBLE :
					stmt.bindDouble(i + 1, ((Number) arg).doubleValue());
					break;
				case BYTE_ARRAY :
				case SERIALIZABLE :
					// The value must already be a byte array, because nothing serializes it here.
					stmt.bindBlob(i + 1, (byte[]) arg);
					break;
				default :
					throw new SQLException("Unknown sql argument type " + argFieldTypes[i].getSqlType());
			}
		}
	}

	private static String[] toStrings(Object[] args) {
		if (args == null) {
			return null;
		}
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// Nulls stay null, so they reach the query as NULL rather than as the text "null".
			strings[i] = (args[i] == null ? null : args[i].toString());
		}
		return strings;
	}

	private static String nameOf(Savepoint savepoint) throws SQLException {
		// A null savepoint puts null in the error message.
		return savepoint == null ? null : savepoint.getSavepointName();
	}
}
