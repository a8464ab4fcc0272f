/*
 * Lets ORMLite run one SQL statement on a SQLCipher database, either through a cursor or through
 * execSQL. setObject and setMaxRows gather the arguments and a row limit. The first call of
 * getColumnCount, getColumnName or runQuery runs the query through getCursor and keeps its cursor;
 * from then on isInPrep refuses new arguments. runUpdate runs the SQL with max appended and with
 * the gathered arguments, runExecute runs the bare SQL with none, and neither makes a cursor.
 */
package com.zaldedor.cas.security.db.ormlite;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * ORMLite compiled statement on a SQLCipher database, after ormlite-android's
 * AndroidCompiledStatement. Arguments are collected as strings and bound when the statement runs;
 * a query runs once, on first use of its cursor.
 */
public class LocalAndroidCompiledStatement implements CompiledStatement {

	private final String sql;
	private final SQLiteDatabase db;
	private final StatementType type;

	/**
	 * Null until getCursor runs the query. Once set, the cursor serves every later column or
	 * result call and blocks new arguments, even after close.
	 */
	private Cursor cursor;
	/**
	 * Holds only strings or nulls, because setObject converts each value with toString; getCursor
	 * passes them on as a String[] of bind values.
	 */
	private final List<Object> args = new ArrayList<Object>();
	/**
	 * Null means no limit. finalSql appends the number after one space, so max 10 adds " 10" to
	 * the end of sql.
	 */
	private Integer max;

	public LocalAndroidCompiledStatement(String sql, SQLiteDatabase db, StatementType type) {
		this.sql = sql;
		this.db = db;
		this.type = type;
	}

	public int getColumnCount() throws SQLException {
		return getCursor().getColumnCount();
	}

	public String getColumnName(int column) throws SQLException {
		return getCursor().getColumnName(column);
	}

	public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException {
		if (!type.isOkForQuery()) {
			throw new IllegalArgumentException("Cannot call query on a " + type + " statement");
		}
		return new AndroidDatabaseResults(getCursor(), objectCache);
	}

	public int runUpdate() throws SQLException {
		if (!type.isOkForUpdate()) {
			throw new IllegalArgumentException("Cannot call update on a " + type + " statement");
		}
		execute(finalSql(), args.toArray(new Object[args.size()]));
		// Reports 1 whatever the number of rows changed, because execSQL gives back no count.
		return 1;
	}

	public int runExecute() throws SQLException {
		if (!type.isOkForExecute()) {
			throw new IllegalArgumentException("Cannot call execute on a " + type + " statement");
		}
		execute(sql, new Object[0]);
		return 0;
	}

	public void close() throws SQLException {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (android.database.SQLException e) {
				throw SqlExceptionUtil.create("Problems closing cursor", e);
			}
		}
	}

	public void setObject(int parameterIndex, Object obj, SqlType sqlType) throws SQLException {
		isInPrep();
		// List.add(index, value) inserts rather than replaces, so indexes must arrive from 0
		// upward in order; an index past the current size throws IndexOutOfBoundsException.
		args.add(parameterIndex, obj == null ? null : obj.toString());
	}

	public void setMaxRows(int max) throws SQLException {
		isInPrep();
		this.max = max;
	}

	private Cursor getCursor() throws SQLException {
		if (cursor == null) {
			String finalSql = finalSql();
			try {
				cursor = db.rawQuery(finalSql, args.toArray(new String[args.size()]));
				// Moving to the first row makes the query run here, so its failures come out of
				// this method as SQLException.
				cursor.moveToFirst();
			} catch (net.sqlcipher.SQLException e) {
				throw SqlExceptionUtil.create("Problems executing query: " + finalSql, e);
			} catch (android.database.SQLException e) {
				// the cursor fills its rows on first move, outside the database's calls
				throw SqlExceptionUtil.create("Problems executing query: " + finalSql, e);
			}
		}
		return cursor;
	}

	private void execute(String statement, Object[] bindArgs) throws SQLException {
		try {
			db.execSQL(statement, bindArgs);
		} catch (net.sqlcipher.SQLException e) {
			throw SqlExceptionUtil.create("Problems executing statement: " + statement, e);
		}
	}

	private String finalSql() {
		return max == null ? sql : sql + " " + max;
	}

	private void isInPrep() throws SQLException {
		if (cursor != null) {
			throw new SQLException("Query already run. Cannot add argument values.");
		}
	}
}
