/*
 * Opens the application database as two attached files, one plaintext and one keyed and encrypted,
 * and keeps its schema at the version the application asks for. The work is done in onOpen, which
 * first attaches both files and reads the plaintext database's user_version. Inside one
 * transaction it then builds the schema when that version is 0, applies PATCHES and the updater
 * when it is lower, and reverts patches when it is higher, before storing the new version.
 * SQLiteOpenHelper's own onCreate and onUpgrade are empty, so the helper's version number,
 * PATCHES.length, drives none of these steps.
 */
package com.zaldedor.cas.orm.db.databaseaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DbCreatorIfc;
import com.zaldedor.cas.orm.DbSmopaCreator;
import com.zaldedor.cas.orm.DbUpdaterIfc;
import com.zaldedor.cas.orm.creator.SQLiteDbCreator;
import com.zaldedor.cas.orm.creator.TableDefinition;
import com.zaldedor.cas.security.db.DatabaseEncryptionManager;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseAccessSQLiteHelper extends SQLiteOpenHelper {
    private int dbVersion;
    private DbCreatorIfc creator;
    private DbUpdaterIfc updater;
	private File plaintext;
	private File encrypted;

    public DatabaseAccessSQLiteHelper(Context context, File plaintext, File encrypted, int dbVersion, DbCreatorIfc creator, DbUpdaterIfc updater) {
        super(context, null, null, PATCHES.length);
        this.dbVersion = dbVersion;
        this.creator = creator;
        this.updater = updater;
        this.plaintext = plaintext;
        this.encrypted = encrypted;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Does nothing, creation is handled by onSmopaCreate from onOpen
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Does nothing, upgrades are handled by onSmopaUpgrade from onOpen
    }

	public void onSmopaCreate(SQLiteDatabase db) {
		SLog.i("onSmopaCreate at DatabaseAccessSQLiteHelper");

		try {
			// Create tables structure
			SLog.i("dbversion:" + dbVersion);
			SLog.i("inside dbversion:" + dbVersion);
			// Clears the static table registry, so the core and application declarations below are
			// each registered once before createStructure builds them.
			SQLiteDbCreator.resetStatic();
			DbSmopaCreator dbCreator = new DbSmopaCreator();
			dbCreator.delcareStructure();
			if (creator != null) {
				creator.delcareStructure();
			}
			// These transactions nest inside the one onOpen begins, so their work is kept only
			// when that outer transaction succeeds.
			try {
				db.beginTransaction();
				SQLiteDbCreator.createStructure(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Insert default datas
			try {
				db.beginTransaction();
				dbCreator.fillDatabase(db);
				if (creator != null) {
					creator.fillDatabase(db);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (TechnicalException e) {
			// The exception is logged and not rethrown, so onOpen still goes on to record the new
			// version.
			SLog.e(e);
		}
	}

	public void onSmopaDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reverts from the highest patch at or below oldVersion - 1 down to newVersion. For
		// example, going from 3 to 1 with one patch starts at min(2, 1) = 1 and reverts PATCHES[0]
		// only, which undoes the upgrade from 1 to 2.
		for (int i = Math.min(oldVersion - 1, PATCHES.length); i >= newVersion && i >= 1; i--) {
			PATCHES[i - 1].revert(db);
		}
	}

	/**
	 * PATCHES[i - 1] moves version i to i + 1. For example, going from 1 to 3 applies PATCHES[0]
	 * and PATCHES[1] where they exist. Then the application's updater changes its own tables. A
	 * TechnicalException from the updater is only logged, as in onSmopaCreate.
	 */
	public void onSmopaUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion && i <= PATCHES.length; i++) {
			PATCHES[i - 1].apply(db);
		}
		try {
			if (updater != null) {
				updater.updateStructure(db, oldVersion, newVersion);
				updater.updateContent(db, oldVersion, newVersion);
			}
		} catch (TechnicalException e) {
			SLog.e(e);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		SLog.i("onOpen at DatabaseAccessSQLiteHelper",new Throwable("STACKTRACE"));
		attachDatabaseFile(db, this.plaintext, DatabaseEncryptionManager.getPlaintextDbName(), "");
		try {
			// Check if password is correct
			attachDatabaseFile(db, this.encrypted, DatabaseEncryptionManager.getEncryptedDbName(),
					DatabaseEncryptionManager.getPassword());
		} catch (RuntimeException t) {

			// If attaching the encrypted file fails and that file is exactly 1024 bytes long, it
			// is deleted and attached again as a new empty file. Any other failure is logged and
			// ends the process.
			if (this.encrypted.length() == 1024) {
				this.encrypted.delete();
				attachDatabaseFile(db, this.encrypted, DatabaseEncryptionManager.getEncryptedDbName(),
						DatabaseEncryptionManager.getPassword());
			} else {
				SLog.e("Password to database is incorrect");
				System.exit(0);
			}
		}
		CASConf.getDbHelper().setSqliteDatabase(db);

		//
		// Create or upgrade database if needed.
		//

		int version = getDatabaseVersion(db, DatabaseEncryptionManager.getPlaintextDbName());
		SLog.i("database version:"+version);
		SLog.i("current version"+dbVersion);
        // A new file has user_version 0. For example, version 0 with a dbVersion of 3 runs
        // onSmopaCreate and then stores 3. An exception thrown out of these steps skips
        // setTransactionSuccessful, so all of it rolls back and the old version stays in place.
        if (version != dbVersion) {

			db.beginTransaction();
			try {
				if (version == 0) {
					onSmopaCreate(db);
				} else if (version < dbVersion) {
					onSmopaUpgrade(db, version, dbVersion);
				} else if (version > dbVersion) {
					onSmopaDowngrade(db, version, dbVersion);
				}
				setDatabaseVersion(db, DatabaseEncryptionManager.getPlaintextDbName(), dbVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private int getDatabaseVersion(SQLiteDatabase db, String database) {
		String sql = "PRAGMA " + database + ".user_version;";
		Cursor ret = db.rawQuery(sql, null);
		ret.moveToFirst();
		try {
			return ret.getInt(0);
		} finally {
			ret.close();
		}
	}

	private void setDatabaseVersion(SQLiteDatabase db, String database, int version) {
		String sql = "PRAGMA " + database + ".user_version = " + version;
		db.execSQL(sql);
	}

	private void attachDatabaseFile(SQLiteDatabase db, File file, String name, String password) {
		// A missing file is created empty, along with its parent directories, before it is
		// attached. An IOException here is only logged, and the ATTACH is still tried.
		if (!file.exists()) {
			try {
				SLog.i("Creating file: " + file.getAbsolutePath());
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				SLog.e(e);
			}
		}
		// A KEY clause is added only for a non-empty password, so the plaintext file is attached
		// without one.
		db.execSQL("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS " + name
				+ (TextUtils.isEmpty(password) ? "" : (" KEY '" + password + "';")));
	}

	@Override
	synchronized public SQLiteDatabase getWritableDatabase(String password) {
		return super.getWritableDatabase(password);
	}

	@Override
	synchronized public SQLiteDatabase getReadableDatabase(String password) {
		return super.getReadableDatabase(password);
	}

	/**
	 * Represents a patch (a change) to the layout of the DB.
	 */
	private static class Patch {
		/**
		 * Both defaults do nothing, so a patch overrides only the direction it needs.
		 */
		public void apply(SQLiteDatabase db) {
			// Does nothing to apply by default.
		}

		public void revert(SQLiteDatabase db) {
			// Does nothing to revert by default.
		}
	}

	/**
	 * All patches.
	 */
	private static final Patch[] PATCHES = {
			new Patch() {
				@Override
				public void apply(SQLiteDatabase db) {
					String srcdb = DatabaseEncryptionManager.getEncryptedDbName();
					String destdb = DatabaseEncryptionManager.getPlaintextDbName();
					String tableName = "cas_user";
					try {
						boolean isUserTableEncrypted = DatabaseEncryptionManager.verifyThatTableExists(db,
								DatabaseEncryptionManager.getEncryptedDbName(), "cas_user");
						if (isUserTableEncrypted) {
							db.beginTransaction();
							try {
								// When cas_user exists in the encrypted database, the table is
								// rebuilt. The plaintext copy is dropped and recreated from the
								// current definition, and the listed columns are copied in from
								// the encrypted table. The encrypted table is then dropped, and
								// moveTable carries the rebuilt table back into the encrypted
								// database.
								db.execSQL("DROP TABLE IF EXISTS  " + destdb + "." + tableName + ";");
								// The definition comes from DatabaseAccessManager's cached table
								// map, which is built on first use.
								TableDefinition table = DatabaseAccessManager.getAllTables().get(tableName);
								SQLiteDbCreator.createTable(db, destdb, table);
								String sql = "INSERT INTO " + destdb + "." + tableName + " " + "(branch_name,"
										+ "date_of_birth," + "failed_login_attemts," + "failed_login_lock_time,"
										+ "firstname," + "isadmin," + "isblacklisted," + "isvisible," + "last_login_date,"
										+ "lastname," + "last_sync_date," + "max_cash_limit," + "pattern," + "pin,"
										+ "server_pin," + "token," + "username," + "batch_id," + "sentnumber,"
										+ "transactionstatus_id," + "transactionid," + "synctype_id," + "updated,"
										+ "user_id," + "serverid," + "id)" + " " + "SELECT branch_name," + "date_of_birth,"
										+ "failed_login_attemts," + "failed_login_lock_time," + "firstname," + "isadmin,"
										+ "isblacklisted," + "isvisible," + "last_login_date," + "lastname,"
										+ "last_sync_date," + "max_cash_limit," + "pattern," + "pin," + "server_pin,"
										+ "token," + "username," + "batch_id," + "sentnumber," + "transactionstatus_id,"
										+ "transactionid," + "synctype_id," + "updated," + "user_id," + "serverid,"
										+ "id" + " FROM  " + srcdb + "." + tableName + ";";
								db.execSQL(sql);
								db.execSQL("DROP TABLE IF EXISTS  " + srcdb + "." + tableName + ";");
								SLog.i("moving table to encrypted db");
								// A failed move leaves this transaction unsuccessful, so the whole
								// upgrade rolls back and the users stay in the encrypted database.
								DatabaseEncryptionManager.moveTable(db, DatabaseEncryptionManager.getPlaintextDbName(),
										DatabaseEncryptionManager.getEncryptedDbName(), "cas_user");
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
							SLog.i("moved to encrypted table");
						} else {
							// A table created from the current definition has the column already.
							Cursor columns = db.rawQuery("SELECT * FROM " + destdb + "." + tableName + " LIMIT 0", null);
							// A query with LIMIT 0 returns no rows but still exposes the column
							// names, and getColumnIndex gives -1 for a column that is absent.
							boolean hasRegions = columns.getColumnIndex("regions") != -1;
							columns.close();
							if (!hasRegions) {
								// Adds regions with no declared type, and only when the plaintext
								// cas_user table lacks it.
								db.execSQL("ALTER TABLE " + destdb + "." + tableName + " ADD COLUMN regions;");
							}
						}
					} catch (TechnicalException e) {
						// Thrown on, so onOpen records no new version for a patch that did not apply.
						throw new SQLException("Cannot patch table " + tableName, e);
					}
				}

				@Override
				public void revert(SQLiteDatabase db) {
				}
			},

	};
}
