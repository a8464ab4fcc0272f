package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's SQLiteStatement: hands every call on to an
 * android.database.sqlite.SQLiteStatement (see SQLiteDatabase here: NOT encrypted). An
 * android.database.SQLException comes out as net.sqlcipher.SQLException.
 */
public final class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindNull(int index) {
		statement.bindNull(index);
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindDouble(int index, double value) {
		statement.bindDouble(index, value);
	}

	public void bindBlob(int index, byte[] value) {
		statement.bindBlob(index, value);
	}

	public void execute() {
		try {
			statement.execute();
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public long executeInsert() {
		try {
			return statement.executeInsert();
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public long simpleQueryForLong() {
		try {
			return statement.simpleQueryForLong();
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	public void close() {
		statement.close();
	}
}
