/*
 * Keeps a static registry of entity classes keyed by class name, so adding a class twice keeps one
 * entry, and creates a table with its indexes for each. Classes must be added with addTable before
 * createStructure runs, and resetStatic empties the registry. Tables go into the database named by
 * DatabaseEncryptionManager.getPlaintextDbName, in HashMap iteration order rather than
 * registration order.
 */
package com.zaldedor.cas.orm.creator;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.security.db.DatabaseEncryptionManager;

import java.util.Collection;
import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class SQLiteDbCreator {

	/**
	 * Register all Classes ad table in this database. Call before create this database. 
	 */
	private static HashMap<String, Class<? extends EntityIdIfc>> tableClsses = new HashMap<String, Class<? extends EntityIdIfc>>();
	
	private SQLiteDbCreator(){};
	
	/**
	 * Add class wich will be table in SQLiteDB.
	 * @param tableClzz
	 */
	public static void addTable(final Class<? extends EntityIdIfc> tableClzz) {
		if(tableClzz == null) {
			throw new IllegalArgumentException("Arguement cannot be null");
		}
		
		tableClsses.put(tableClzz.getName(), tableClzz);
		SLog.i("Added table declaration: " + tableClzz.getName());
	}

	public static void resetStatic() {
		tableClsses = new HashMap<String, Class<? extends EntityIdIfc>>();
	}
	
	/**
	 * Returns the live values view of the registry, so later addTable calls show through it.
	 */
	public static Collection<Class<? extends EntityIdIfc>> getTableClasses() {
		return tableClsses.values();
	}
	
	/**
	 * Create SQLite structure: tables, indexes etc.
	 * @param database
	 * @throws TechnicalException
	 */
	public static void createStructure(final SQLiteDatabase database) throws TechnicalException {
		SLog.i("Create Database Structure start #######################");
		
		try{
			for(String key : tableClsses.keySet()) {
				SLog.d("Reading DAO: " + key);
				TableDefinition table = new TableDefinition(tableClsses.get(key));
				createTable(database, DatabaseEncryptionManager.getPlaintextDbName(), table);
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		
		SLog.i("Create Database Structure end #######################");
		
	}

	/**
	 * Executes the table statement first and then each index statement, since an index needs its
	 * table. It stops at the first failing statement with no rollback of earlier ones, and
	 * createStructure wraps that SQLException in TechnicalException.
	 */
	public static void createTable(final SQLiteDatabase database,
			final String databaseName, 
			final TableDefinition table) {
		
		SLog.i("Creating table: " + table.getName() + " in database: " + databaseName);
		String[] sqls = table.getSQLCreateStatements(databaseName);
		for (String sql : sqls) {
			SLog.d("SQL: " + sql);
			database.execSQL(sql);
		}
	}
	
}
