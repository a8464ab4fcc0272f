package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's SQLiteDatabase (its native libraries cannot load under Robolectric).
 * It hands every call on to an android.database.sqlite.SQLiteDatabase, so the database is NOT
 * encrypted here: a password given to the helper or in an ATTACH ... KEY is accepted and not
 * applied, and loadLibs does nothing. An android.database.SQLException comes out as
 * net.sqlcipher.SQLException. Only the members the project calls are here.
 */
public final class SQLiteDatabase {

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Nothing to load: the Android SQLite library is part of the platform. */
	public static void loadLibs(Context context) {
	}

	public static int releaseMemory() {
		return android.database.sqlite.SQLiteDatabase.releaseMemory();
	}

	public void beginTransaction() {
		try {
			db.beginTransaction();
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			db.endTransaction();
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return db.rawQuery(sql, selectionArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	/** Like Android's: returns -1 when the row cannot be inserted. */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(db.compileStatement(sql));
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}
}
